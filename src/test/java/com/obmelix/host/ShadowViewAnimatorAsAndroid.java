package com.obmelix.host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: Robolectric's own ViewAnimator shadow keeps the displayed index apart from
 * the platform's and does not move it when a child is removed, as Android does (MainActivity's
 * ViewFlipper removes the screen it leaves). With this empty shadow the platform's code runs.
 */
@Implements(ViewAnimator.class)
public class ShadowViewAnimatorAsAndroid extends ShadowViewGroup {
}
