/*
 * Starts the app once as a launcher would, prints the visible texts of the top window and saves
 * that window as a PNG for a person to look at. It asserts nothing, so it passes whenever launch
 * and drawing succeed.
 */
package com.obmelix.host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;

import com.obmelix.app.activity.MainActivity;

/**
 * The README's start: the replacement server, then the app in Robolectric as Android starts
 * it. It prints what the first screen shows and writes its screenshot to target/start.png.
 * Its name keeps it out of the test run; it runs only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		MainActivity activity = Host.launch().get();
		// When a dialog shows over the activity, its window is taken instead, so the output
		// matches what a user would see first.
		View window = Host.topWindow(activity);
		System.out.println("---- first screen ----");
		System.out.print(Host.texts(window));
		System.out.println("----------------------");
		Host.screenshot(window, new File("target/start.png"));
		System.out.println("screenshot: target/start.png");
	}
}
