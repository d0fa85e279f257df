/*
 * Two launch paths of MainActivity: without a stored token a Wi-Fi prompt comes first, and
 * declining it leads to the Welcome child screen. With a token from Host.signIn and Wi-Fi on, the
 * home timeline child opens and the MessageQueue service has registered its handler.
 */
package com.obmelix.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.obmelix.app.activity.MainActivity;
import com.obmelix.app.activity.WelcomeActivity;
import com.obmelix.app.activity.timeline.HomeTimelineActivity;
import com.obmelix.app.service.MessageQueue;
import com.obmelix.util.HandlerManager;
import com.obmelix.host.Host;

/** The start without a token asks for Wi-Fi, then shows the Welcome screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startWithoutTokenShowsWelcome() {
		MainActivity main = Host.launch().get();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button declines, and Host.idle() then runs the switch to the Welcome
		// screen.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertNotNull(main.getLocalActivityManager().getActivity(WelcomeActivity.class.getName()));
		assertTrue(Host.texts(main.getWindow().getDecorView()).contains("看看附近"));
	}

	@Test
	public void startWithTokenShowsHomeAndStartsTheService() throws Exception {
		Host.signIn("start@example.com", "secret1", "starter");
		Host.onWifi();
		MainActivity main = Host.launch().get();
		assertNotNull(main.getLocalActivityManager().getActivity(HomeTimelineActivity.class.getName()));
		// A handler registered with HandlerManager under MessageQueue's name is the proof that the
		// service started.
		assertNotNull(HandlerManager.getHandler(MessageQueue.class.getName()));
	}
}
