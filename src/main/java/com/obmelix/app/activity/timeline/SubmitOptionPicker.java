/*
 * Callbacks the submit screen's controllers use to start each picker.
 */
package com.obmelix.app.activity.timeline;

interface SubmitOptionPicker {
	void onPhotoPick();
	void onUserWithPick();
	void onDestinationPick();
}
