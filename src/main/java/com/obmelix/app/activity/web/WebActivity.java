/*
 * Base class for screens that show one web page in the app layout, with a top bar and a progress
 * bar. onCreate sets up a web view with JavaScript on and caching off; subclasses then call
 * setTopBarTitle and loadUrl. The host of the first URL loaded is remembered. A JavaScript alert
 * from a page on that host goes to the subclass through onJsAlertIntercept, which is how the bind
 * and connect pages report back. On destroy it wipes web view state and caches and ends the
 * process.
 */
package com.obmelix.app.activity.web;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CacheManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obmelix.R;
import com.obmelix.widget.TopBar;

import java.io.File;

abstract class WebActivity extends Activity {

    protected WebView webView;
    private ProgressBar progressBar;
    private TopBar topBar;
    private String originHost;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.web );

        // Set first, so leaving with back reports canceled unless a subclass sets a result later.
        setResult(RESULT_CANCELED);

        this.topBar = (TopBar) findViewById( R.id.topBar );
        this.progressBar = (ProgressBar) findViewById( R.id.progressBar );
        progressBar.setVisibility( View.GONE );

        this.webView = (WebView) findViewById( R.id.webView );
        webView.getSettings().setSupportZoom( true );
        webView.getSettings().setBuiltInZoomControls( true );
        webView.setScrollBarStyle( WebView.SCROLLBARS_INSIDE_OVERLAY );
        webView.getSettings().setJavaScriptEnabled( true );
        // 关闭 Cache
        webView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
        webView.setWebViewClient( webViewClient );
        webView.setWebChromeClient( webChromeClient );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 释放资源
        this.webView.clearView();
        this.webView.clearMatches();
        this.webView.clearHistory();
        this.webView.clearFormData();

        this.webView.clearCache( true );

        this.webView.freeMemory();
        this.webView.destroy();
        this.webView = null;

        // 删除其它缓存
        File databaseFolder = CacheManager.getCacheFileBaseDir();
        // Files directly inside the cache folder are deleted first, because the folder delete
        // succeeds only once it is empty.
        if ( ( databaseFolder != null ) && databaseFolder.exists() && ( databaseFolder.isDirectory() ) ) {
            for ( File file : databaseFolder.listFiles() ) {
                file.delete();
            }
            // 最后删除文件夹
            databaseFolder.delete();
        }

        deleteDatabase( "webview.db" );
        deleteDatabase( "webviewCache.db" );

        // 释放并杀死进程
        System.gc();
        // Ends the whole app process after cleanup, so no in-memory state survives closing this
        // screen.
        android.os.Process.killProcess( android.os.Process.myPid() );
    }

    protected final void setTopBarTitle( final String title ) {
        topBar.setTitle( title );
    }

    protected final void loadUrl( final String url ) {
        // Only the first non-null URL sets originHost; later loads, including links followed
        // inside the view, keep it.
        if ( originHost == null && url != null ) {
            originHost = Uri.parse( url ).getHost();
        }
        progressBar.setVisibility( View.VISIBLE );
        progressBar.setProgress( 0 );
        webView.loadUrl( url );
    }

    protected abstract void onJsAlertIntercept( String message );

    private boolean isFromOriginHost( final String url ) {
        if ( originHost == null || url == null ) {
            return false;
        }
        String host = Uri.parse( url ).getHost();
        return host != null && host.equalsIgnoreCase( originHost );
    }


    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url ) {
            // Every link goes through loadUrl so the progress bar restarts; returning true stops
            // the view from loading the link itself.
            loadUrl( url );
            return true;
        }
    };

    private final WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged( WebView view, int progress ) {
            progressBar.setProgress( progress );
            // The bar hides once loading reaches 100 and shows again at the next loadUrl.
            if ( progress >= 100 ) {
                progressBar.setVisibility(View.GONE);
            }
            super.onProgressChanged( view, progress );
        }

        @Override
        public boolean onJsAlert( WebView view, String url, String message, JsResult result) {
            // The alert is confirmed at once, so no dialog appears and the page carries on. The
            // message reaches the subclass only when the alert URL's host matches originHost,
            // ignoring case.
            result.confirm();
            if ( isFromOriginHost( url ) ) {
                onJsAlertIntercept( message );
            }
            return true;
        }
    };
}
