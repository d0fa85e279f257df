/*
 * Shows the page for one item whose id comes from EXTRA_YOUJI_ID, with the title taken from
 * EXTRA_TITLE and a 50 percent initial scale.
 */
package com.obmelix.app.activity.web;

import android.os.Bundle;

import com.obmelix.util.Log;

public final class YoujiActivity extends WebActivity {

    public static final String EXTRA_YOUJI_ID = "youji_id";
    public static final String EXTRA_TITLE = "title";

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        setTopBarTitle( title );

        String youjiId = getIntent().getStringExtra(EXTRA_YOUJI_ID);
        Log.d("YoujiActivity", "get youji_id " + youjiId);
        // The id is appended without encoding, so it must already be valid in a query string; a
        // missing extra appends the text null.
        String url = "http://www.sample-host.example?m=youji&_m=1&id=" + youjiId;
        Log.d("YoujiActivity", "youji url: " + url);
        webView.setInitialScale(50);
        webView.requestFocus();
        loadUrl( url );
    }

    /**
     * Alerts are confirmed by WebActivity and are not acted on here.
     */
    @Override
    protected void onJsAlertIntercept( String message ) {
    }

}
