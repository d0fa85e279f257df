/*
 * Shows any page whose URL and title come from the intent extras, starting at 50 percent scale.
 */
package com.obmelix.app.activity.web;

import android.os.Bundle;

import com.obmelix.util.Log;

public final class UrlActivity extends WebActivity {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        setTopBarTitle( title );

        String url = getIntent().getStringExtra(EXTRA_URL);
        Log.d("UrlActivity", url);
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
