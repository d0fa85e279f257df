/*
 * Opens the binding page for one third-party account type in the web view, sending the signed-in
 * token as a cookie, and turns the page's alert reply into an activity result. onCreate reads the
 * type and token extras and asks BindParser for the signed URL and the cookie. It sets the title
 * and stores the cookie, and only then loads the page. When the page raises an alert from its own
 * host, onJsAlertIntercept parses the alert and finishes with RESULT holding the bind outcome and
 * ERR_STR holding a message.
 */
package com.obmelix.app.activity.web;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;

import com.obmelix.R;
import com.obmelix.util.Log;

public final class BindActivity extends WebActivity {

    public static final String TYPE = "type";
    public static final String RESULT = "result";
    public static final String ERR_STR = "err_str";
    public static final String TOKEN = "token";

    /**
     * Built with false, so a successful bind here never starts the background refresh of
     * Memory.bindInfo.
     */
    private BindParser bindParser = new BindParser( false );

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        String type = getIntent().getStringExtra( TYPE );
        String token = getIntent().getStringExtra( TOKEN );
        String url = bindParser.buildBindUrl( type );
        String cookieStr = bindParser.buildCookie( token );

        Log.i( "BindActivity", "URL: " + url );

        String title = getString( R.string.third_account );

        // The type extra must be set, because a missing extra gives null and equals would throw;
        // an unknown type keeps the generic title.
        if ( type.equals( BindParser.TYPE_SINA ) ) {
            title = getString( R.string.third_account_sina );
        } else if ( type.equals( BindParser.TYPE_QQ ) ) {
            title = getString( R.string.third_account_qq );
        } else if ( type.equals( BindParser.TYPE_RENREN ) ) {
            title = getString( R.string.third_account_renren );
        }
        title = title + getString( R.string.bind );
        setTopBarTitle( title );

        webView.getSettings().setDefaultZoom( WebSettings.ZoomDensity.MEDIUM );
        webView.requestFocus();

        // The cookie is stored for the bind URL before loadUrl so that the first request already
        // carries it.
        if ( cookieStr != null && cookieStr.length() > 0 ){
            CookieSyncManager.createInstance( this );
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie( url, cookieStr );
            CookieSyncManager.getInstance().sync();
        }

        loadUrl( url );

    }

    @Override
    protected void onJsAlertIntercept( String message ) {
        Log.i( "BindActivity", "onBindResult: " + message );
        boolean result = bindParser.isBindSucceed( message );
        String errStr = bindParser.getBindErrInfo( message );

        // RESULT_OK is sent even when binding fails, so callers must read RESULT; ERR_STR is
        // filled in either way.
        setResult( RESULT_OK,
                   new Intent().putExtra( RESULT, result )
                               .putExtra( ERR_STR, errStr ) );

        finish();
    }
}
