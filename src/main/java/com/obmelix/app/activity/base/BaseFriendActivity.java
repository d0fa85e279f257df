/*
 * Gives subclasses an AsyncImageLoader and calls its finish() once the activity is destroyed.
 */
package com.obmelix.app.activity.base;

import com.obmelix.parser.AsyncImageLoader;

public class BaseFriendActivity extends BaseActivity {
	
	protected AsyncImageLoader imageLoader = new AsyncImageLoader();
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		imageLoader.finish();
	}

}
