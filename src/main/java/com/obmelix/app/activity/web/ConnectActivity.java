/*
 * Shows the third-party login page for one account type and takes the page's alert text as the
 * session token. onCreate sets the title and loads the signed connect URL from BindParser. When an
 * alert arrives from the page's own host, onJsAlertIntercept stores a non-empty token in
 * Memory.token and returns it under TOKEN.
 */
package com.obmelix.app.activity.web;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;

import com.obmelix.R;
import com.obmelix.dataaccess.Memory;

public final class ConnectActivity extends WebActivity {

    public static final String TYPE = "type";
    public static final String TOKEN = "token";

    private BindParser bindParser = new BindParser( false );

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        String type = getIntent().getStringExtra( TYPE );

        String title = getString( R.string.third_account );

        // The type extra must be set, or equals throws; an unknown type keeps the generic title.
        if ( type.equals( BindParser.TYPE_SINA ) ) {
            title = getString( R.string.third_account_sina );
        } else if ( type.equals( BindParser.TYPE_QQ ) ) {
            title = getString( R.string.third_account_qq );
        } else if ( type.equals( BindParser.TYPE_RENREN ) ) {
            title = getString( R.string.third_account_renren );
        }
        title = title + getString( R.string.login );
        setTopBarTitle( title );

        webView.getSettings().setDefaultZoom( WebSettings.ZoomDensity.MEDIUM );
        webView.requestFocus();
        loadUrl( bindParser.buildConnectUrl( type ) );
    }


    @Override
    protected void onJsAlertIntercept( String message ) {
        // An empty message leaves result empty, so callers get an empty TOKEN with RESULT_OK and
        // Memory.token keeps its old value.
        String result = "";
        if ( bindParser.isConnectSucceed ( message ) ) {
            result = bindParser.getConnectToken( message );
            Memory.token = result;

        }
        setResult( RESULT_OK,
                new Intent().putExtra( TOKEN, result ) );
        finish();
    }
}
