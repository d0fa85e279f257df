package com.obmelix.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: on SDK 35 ActivityThread asks the package manager for the SDK sandbox
 * package before starting an activity, which Robolectric does not answer, so the children of
 * LocalActivityManager could not start. No intent here is a sandbox activity's.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
