/*
 * Minimal BaseWebActivity subclass that reads the URL from the "content_url" extra and supplies
 * the layout, web view and close button ids.
 */
package com.mirabex.tunekast3.activities;

import com.mirabex.tunekast3.R;

public class WebInfoActivity extends BaseWebActivity {
			
	@Override
	protected String getUrlFromIntent() {
		return getIntent().getStringExtra("content_url");
	}

	@Override
	protected Integer getCloseButtonViewId() {		
		return R.id.web_info_close;
	}
	
	@Override
	protected int getLayoutId() {		
		return R.layout.web_info;
	}
	
	@Override
	protected int getWebViewId() {
		return R.id.web_info_content;
	}
}
