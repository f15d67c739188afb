package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.views.ScrollViewWithScrollListener;
import com.axhive.logging.LogFactory;

import roboguice.activity.RoboActivity;

@SuppressWarnings("unused")
public class PrivacyPolicyActivity extends RoboActivity {

	private ScrollViewWithScrollListener scrollView;
	private WebView webView;
	private Button cancelButton;
	private Button acceptButton;
	private Intent resultIntent;

	/**
	 * Uses the default terms file when the localized one yields null or an empty string.
	 */
	public static String getLicenceText(final Context context) {
		String terms = MirabexHttpUtils.loadStringFromFileInAssets(context,
				context.getString(R.string.path_to_terms));
		if (TextUtils.isEmpty(terms)) {
			LogFactory.get().e(
					PrivacyPolicyActivity.class,
					"fail to load localized terms file from : "
							+ context.getString(R.string.path_to_terms));
			terms = MirabexHttpUtils.loadStringFromFileInAssets(context,
					context.getString(R.string.path_to_default_terms));
		}
		return terms;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.licence_activity);

		// Intent
		resultIntent = new Intent();
		// The MD5 the caller passed in is returned with every result, so the caller can match the
		// answer to the licence it sent.
		resultIntent.putExtra("SHARED_LICENCE_MD5", getIntent()
				.getStringExtra("SHARED_LICENCE_MD5"));
		String licenceUrl = getIntent().getStringExtra("SHARED_LICENCE_URL");
		boolean isNeedSetBackNavigation = getIntent().getBooleanExtra("fromSettings", false);

		// Result codes: 206 accepted, 207 not accepted, 208 failed to load
		if (TextUtils.isEmpty(licenceUrl)) {
			LogFactory.get().e(PrivacyPolicyActivity.class,
					"Attention! SHARED LICENCE URL is emply!");
			setResult(208, resultIntent);
			finish();
		}

		// WebView
		webView = (WebView) findViewById(R.id.licence_web_view);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);

				// This check runs two seconds after the page finishes loading, on the main thread;
				// scrollView is assigned later in onCreate, so it is set by then.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						webView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
						// If the content measures shorter than the visible scroll area there is
						// nothing to scroll, so accept is enabled here instead of by the
						// end-of-scroll callback.
						if(webView.getMeasuredHeight() < scrollView.getHeight())
						{
							acceptButton.setEnabled(true);
						}
					}
				}, 2000);
			}
		});
		webView.loadUrl(licenceUrl);

		// accept
		acceptButton = (Button) findViewById(R.id.licence_accept_button);
		acceptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(206, resultIntent);
				finish();
			}
		});

		// not accept
		cancelButton = (Button) findViewById(R.id.licence_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(207, resultIntent);
				finish();
			}
		});

		// When opened from settings, the page is read only: accept is hidden and cancel acts as
		// back, still returning 207.
		if (isNeedSetBackNavigation)
		{
			acceptButton.setVisibility(View.GONE);

			cancelButton.setText(R.string.back);
		}

		// scrollreach
		scrollView = (ScrollViewWithScrollListener) findViewById(R.id.licence_scroll_view);
		scrollView.setOnEndReached(new Runnable() {

			@Override
			public void run() {
				acceptButton.setEnabled(true);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back counts as not accepted, the same as cancel.
		setResult(207, resultIntent);
		finish();
	}

}
