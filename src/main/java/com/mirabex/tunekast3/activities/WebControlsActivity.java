/*
 * Shows a web page with back, forward and reload buttons, a close button and an optional title.
 * onCreate wires each button to the WebView's history, limits the title to the width the buttons
 * leave free, and hides the title when the intent has none. The custom client refreshes the arrow
 * icons on each resource load, so they reflect whether back or forward navigation is possible.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

import roboguice.inject.InjectView;

public class WebControlsActivity extends BaseWebActivity {
	@InjectView(R.id.web_controls_title)
	private TextView titleText;
	@InjectView(R.id.web_controls_back)
	private ImageView back;
	@InjectView(R.id.web_controls_forward)
	private ImageView forward;
	@InjectView(R.id.web_controls_reload)
	private ImageView reload;

	@Override
	protected String getUrlFromIntent() {
		return getIntent().getStringExtra("content_url");
	}

	@Override
	protected Integer getCloseButtonViewId() {
		return R.id.web_controls_exit;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});
		
		forward.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (webView.canGoForward()) {
					webView.goForward();
				}
			}
		});
		
		reload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
		
		// measure(0, 0) uses unspecified specs to get natural widths now, since getMeasuredWidth
		// is 0 before the first layout pass.
		closeButtonView.measure(0, 0);
		back.measure(0, 0);
		forward.measure(0, 0);
		reload.measure(0, 0);
		
		int def = uiCalculations.dimenInPixels(R.dimen.default_margin);
		
		// title gets the screen width left over by the buttons and their margins
		int width = uiCalculations.getScreenWidth();
		// Subtracts six margins and four button widths; for example, a 1080 px screen with 16 px
		// margins and 96 px buttons leaves 1080 - 96 - 384 = 600 px.
		width = width - def - closeButtonView.getMeasuredWidth() - def - back.getMeasuredWidth() - def - def - forward.getMeasuredWidth() - def - reload.getMeasuredWidth() - def;
		
		titleText.setMaxWidth(width);
		
		String title = getIntent().getStringExtra("content_title");
		if (!TextUtils.isEmpty(title)) {
			titleText.setText(title);
		} else {
			titleText.setVisibility(View.GONE);
		}
	}

	@Override
	protected WebViewClient createWebViewClient() {
		return new CallbackWebControlsViewClient();
	}

	protected class CallbackWebControlsViewClient extends CallbackWebViewClient {
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			// onLoadResource runs for each loaded resource, so the icons follow history changes;
			// the pressed drawable marks a direction that is not available.
			if (view.canGoForward()) {
				forward.setImageResource(R.drawable.titlebar_arrowright_selector);
			} else {
				forward.setImageResource(R.drawable.titlebar_arrowright_pressed);
			}
			if (view.canGoBack()) {
				back.setImageResource(R.drawable.titlebar_arrowleft_selector);
			} else {
				back.setImageResource(R.drawable.titlebar_arrowleft_pressed);
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.web_controls;
	}
	
	@Override
	protected int getWebViewId() {
		return R.id.web_controls_content;
	}

}
