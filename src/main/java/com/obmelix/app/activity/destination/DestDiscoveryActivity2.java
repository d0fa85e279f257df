/*
 * Reuses the discovery screen and turns on its top bar. The bar carries a nearby-spots title, a
 * home button that returns to the previous activity, and a refresh button that starts a new radius
 * load through the inherited GetSpots task.
 */
package com.obmelix.app.activity.destination;

import android.os.Bundle;
import android.view.View;

import com.obmelix.R;
import com.obmelix.widget.TopBar;

public final class DestDiscoveryActivity2 extends DestDiscoveryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	TopBar topBar = (TopBar) findViewById(R.id.top_bar);
	topBar.setVisibility(View.VISIBLE);
	topBar.setTitle(R.string.discorver_near_by_spots);
	topBar.setLeftButtonBackground(R.drawable.btn_home);
	topBar.setLeftButtonOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		backToPreviousActivity();
	    }
	});
	topBar.setRightButtonBackground(R.drawable.btn_update2);
	topBar.setRightButtonOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		new GetSpots().execute("/izy/spots/lbs/radius");
	    }
	});
    }

}
