package com.mirabex.tunekast3.activities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.UriContentController;
import com.axhive.logging.LogFactory;

import roboguice.inject.InjectView;

public class BaseWebActivity extends BaseAdActivity {
    /**
     * Set this param to 'false' to disable zoom window
     */
    public static final boolean DEFAULT_ZOOM_ENABLED = true;
    public static final String CONTENT_SHOW_SHARE = "content_url_share";
    public static final String AUDIO_URL = "audio_url";
    public static final String AUDIO_TYPE = "audio_type";
    public static final String CONTENT_URL = "content_url";
    public static final String CONTENT_TITLE = "content_title";
    @InjectView(R.id.indicator_image_view)
    protected ImageView indicatorImageView;
    protected WebView webView;
    protected String currentUrl;
    /**
     * Set by loadEmptyPageAndClose and cleared in onPageFinished, so finish waits for the
     * placeholder page to load.
     */
    protected boolean needCloseAfterEptyPageLoaded = false;
    protected View closeButtonView;
    protected UriContentController uriReslover;
    /**
     * Read only in setupWebViewBeforeLoadUrl during onCreate; changing it later does not affect
     * the current WebView.
     */
    protected boolean zoomEnabled = DEFAULT_ZOOM_ENABLED;

    protected WebViewClient createWebViewClient() {
        return new CallbackWebViewClient();
    }

    /**
     * Subclasses may return null, in which case no close button is looked up.
     */
    protected Integer getCloseButtonViewId() {
        return R.id.web_info_close;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // The layout must be set before findViewById; the clients are attached before any URL is
        // loaded.
        setContentView(getLayoutId());

        webView = (WebView) findViewById(getWebViewId());
        webView.setWebViewClient(createWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        currentUrl = getUrlFromIntent();
        LogFactory.get().i(this.getClass(), "onCreate: url = " + (currentUrl == null ? "<null>" : currentUrl));
        // The value stored is the controller returned by the sendSmsOrPhoneEvents(true) call.
        uriReslover = new UriContentController(false, false, true, null, null, null, null, mirabexHttpUtils, handlerWrapper).sendSmsOrPhoneEvents(true);

        // Runs before the first load, which happens in onResume.
        setupWebViewBeforeLoadUrl();

        setCloseButtonListener();
    }

    protected void setCloseButtonListener() {
        if (getCloseButtonViewId() != null) {
            closeButtonView = findViewById(getCloseButtonViewId());
        }

        if (closeButtonView != null) {
            closeButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadEmptyPageAndClose();
                }
            });
        }
    }

    protected void enableZoom() {
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
    }

    protected void setupWebViewBeforeLoadUrl() {
        webView.setBackgroundColor(Color.WHITE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and newer, the page starts at 25 percent scale; older versions keep the
            // FAR default zoom.
            webView.setInitialScale(25);
        } else {
            webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }

        if (zoomEnabled) {
            enableZoom();
        }

        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            LogFactory.get().i(this.getClass(), "Set use http and https content in one page");
            // Lets https pages load http resources on Lollipop and newer.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        }
    }

    /**
     * testingHelper can replace the URL. If the result is a test URI, the point query parameter of
     * the original url is parsed with Integer.parseInt, so it must be present and numeric, and
     * nothing is loaded into the WebView.
     */
    protected void loadUrl(String url) {
        String preparedUrl = testingHelper.prepareTestData(7100, url, this);
        if (testingHelper.isTestUri(preparedUrl)) {
            String testPoint = Uri.parse(url).getQueryParameter("point");
            int point = Integer.parseInt(testPoint);
            testingHelper.test(point, webView, url);
        } else {
            webView.loadUrl(preparedUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads again on each resume, because onPause replaced the page with the placeholder.
        loadUrl(currentUrl);
        autoCloseController.startTimer();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key press restarts the auto-close countdown.
        autoCloseController.reset();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        autoCloseController.reset();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The placeholder replaces the page while paused; needCloseAfterEptyPageLoaded stays false
        // here, so onPageFinished only hides the indicator.
        webView.loadData(getString(R.string.default_html_page), "text/html; charset=utf-8", "utf-8");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Loading is stopped before the WebView is destroyed.
        webView.stopLoading();
        webView.destroy();
    }

    @Override
    public void onBackPressed() {
        autoCloseController.reset();
        loadEmptyPageAndClose();
    }

    protected void loadEmptyPageAndClose() {
        needCloseAfterEptyPageLoaded = true;
        webView.loadData(getString(R.string.default_html_page), "text/html; charset=utf-8", "utf-8");
    }

    protected int getLayoutId() {
        return R.layout.web_info;
    }

    protected String getUrlFromIntent() {
        return "";
    }

    protected int getWebViewId() {
        return R.id.web_info_content;
    }

    protected class CallbackWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showIndicator(indicatorImageView);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The flag is cleared before finish is posted, so one close request finishes the
            // activity only once.
            if (needCloseAfterEptyPageLoaded) {
                needCloseAfterEptyPageLoaded = false;
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            } else {
                hideIndicator(indicatorImageView);
            }
        }

        protected boolean checkInternalLink(final String tunekyUrl) {
            String url = tunekyUrl.toLowerCase();
            boolean result = false;
            if (url.startsWith("mirabex://")) {
                if (url.endsWith("play")) {
                    audioServiceController.playRadio();
                    result = true;
                } else if (url.endsWith("pause")) {
                    audioServiceController.stopAnyAudio();
                    result = true;
                }
            }

            return result;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = true;
            boolean checkInternal = checkInternalLink(url);
            if (!checkInternal) {
                if (!uriReslover.resloverUrl(url, BaseWebActivity.this)) {
                    loadUrl(url);
                } else {
                    result = false;
                }
            }
            return result;

        }
    }
}
