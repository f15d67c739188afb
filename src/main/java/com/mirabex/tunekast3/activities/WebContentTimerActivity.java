/*
 * Shows a web page for a limited time, with a header countdown and an ad banner, and closes itself
 * when the countdown ends. It only proceeds when the station profile's sync state is nonzero and a
 * URL is present; otherwise it finishes at once. onCreate works out the timeout, starts the
 * countdown and creates the banner place that getAdView later returns. onDestroy cancels the
 * countdown, and the custom WebViewClient sends links that are not internal either to the resolver
 * or to an external viewer.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;

import roboguice.inject.InjectView;

public class WebContentTimerActivity extends BaseWebActivity {
	/**
	 * Intent extra holding the timeout in seconds; when present it overrides the profile value.
	 */
	public static final String WEB_VIEW_TIMEOUT = "wv_timer";

	/**
	 * Tick interval in milliseconds, so the seconds shown in the header update promptly.
	 */
	private static final int TIMER_PERIOD = 200;
	/**
	 * Fallback timeout in seconds, used when the profile gives zero or a negative value.
	 */
	private static final int DEFAULT_WEB_VIEW_TIMER = 60;
	
	@InjectView(R.id.header_back_button_area)
	private View buttonArea;
	@InjectView(R.id.wv_timer_timer)
	private TextView headerTimer;
	@InjectView(R.id.ad_banner_container)
	private RelativeLayout adBannerContainer;
	
	private CountDownTimer cdTimer = null;
	/**
	 * Remaining milliseconds as of the latest tick.
	 */
	private long lastTimerMillis = 60000;
	private AdManager.AdBannerPlace adPlace;
	
	@Override
	protected String getUrlFromIntent() {
		return getIntent().getStringExtra("content_url");
	}

	@Override
	protected Integer getCloseButtonViewId() {
		return R.id.wv_timer_close;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (dataManager.getStationProfile().getWoSyncState() != 0) {
			
			if (TextUtils.isEmpty(currentUrl)) {
				finish();
			} else {
				// timeout is given in seconds
				int timerMillis = dataManager.getStationProfile().getWoSyncTimeout();
				// Example: a profile timeout of 0 becomes 60, and with no intent extra the timer
				// runs 60 * 1000 = 60000 ms.
				if (timerMillis <= 0) {
					timerMillis = DEFAULT_WEB_VIEW_TIMER;
				}
				// The extra replaces the profile or default value before the multiplication, so an
				// extra of 15 gives 15000 ms.
				timerMillis = getIntent().getIntExtra(WEB_VIEW_TIMEOUT, timerMillis) * 1000;
				startTimer(timerMillis);
				
				if (closeButtonView != null) {
					expandTouchArea(buttonArea, closeButtonView);
				}
				
				// The place must exist before getAdView can return a wrapper.
				adPlace = adBannerRequestController.createPlace("web_content", "banner", this, adBannerContainer);
				adBannerRequestController.createBannerForPlace(adPlace);
				initializeAdBanner();
			}
		} else {
			finish();
		}
	}

	private void startTimer(long timerMillis) {
		// Cancels any earlier countdown so only one timer can finish the activity.
		stopTimer();
		cdTimer = new CountDownTimer(timerMillis, TIMER_PERIOD) {
			@Override
			public void onTick(long millisUntilFinished) {
				lastTimerMillis = millisUntilFinished;
				// Integer division truncates, so 5999 ms remaining shows "5".
				String timerString = String.valueOf(millisUntilFinished / 1000);
				headerTimer.setText(timerString);
			}
			
			@Override
			public void onFinish() {
				WebContentTimerActivity.this.finish();
			}
		};
		cdTimer.start();
	}
	
	private void stopTimer() {
		if (cdTimer != null) {
			cdTimer.cancel();
			cdTimer = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Cancelling first stops a pending onFinish or onTick from touching the activity after it
		// is destroyed.
		stopTimer();
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// A missing or empty URL finishes the activity; a different URL is only stored in
		// currentUrl, and nothing here reloads the page or restarts the timer.
		final String url = intent.getStringExtra("content_url");
		if (url != null) {
			if (url.isEmpty()) {
				finish();
			} else {
				if (!url.equals(currentUrl)) {
					currentUrl = url;
				}
			}
		} else {
			finish();
		}
	}

	@Override
	protected void setupWebViewBeforeLoadUrl() {
		super.setupWebViewBeforeLoadUrl();
		webView.getSettings().setDomStorageEnabled(true);
		// Transparent background, so the layout behind the WebView shows through.
		webView.setBackgroundColor(0x00000000);
	}

	@Override
	protected WebViewClient createWebViewClient() {
		return new OpenExternalWebViewClient();
	}

	protected class OpenExternalWebViewClient extends CallbackWebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returns false, letting the WebView load the URL, only when the link is not internal
			// and the resolver accepts it; internal links and links sent to an ACTION_VIEW intent
			// are reported as handled.
			boolean isInternalLink = checkInternalLink(url);
			boolean handled = true;
			if (!isInternalLink) {
				if (!uriReslover.resloverUrl(url, WebContentTimerActivity.this)) {
					Uri oUri = Uri.parse(url);
					Intent sendIntent = new Intent(Intent.ACTION_VIEW, oUri);
					startActivity(sendIntent);
				} else {
					handled = false;
				}
			}
			return handled;
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.web_content_timer_layout;
	}
	
	@Override
	protected int getWebViewId() {
		return R.id.content;
	}
	
	@Override
	protected AdBannerRequestController.AdBannerWrapper getAdView() {
		// Stays null when onCreate finished early without creating the place.
		if (adPlace != null) {
			return adPlace.getWrapper();
		} else {
			return null;
		}
	}

	@Override
	public ViewGroup getAdBannerContainer() {
		return adBannerContainer;
	}
}
