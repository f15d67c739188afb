/*
 * A WebContentActivity for a setup page that turns on zoom and wide-viewport settings before the
 * URL loads and intercepts every navigation. Links with a scheme starting with nielsenappsdk pass
 * the full URL to NielsenHelper.setOutOut and close the screen. Other schemes starting with
 * nielsen close it only when the host is close. Any other URL loads in the same WebView.
 */
package com.mirabex.tunekast3.activities;

import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mirabex.tunekast3.modules.NielsenHelper;
import com.google.inject.Inject;

public class NielsenSetupActivity extends WebContentActivity {

    @Inject
    private NielsenHelper nielsenHelper;

    @Override
    protected void setupWebViewBeforeLoadUrl() {
        super.setupWebViewBeforeLoadUrl();
        WebSettings ws = webView.getSettings();
        ws.setBuiltInZoomControls(true);
        ws.setSupportZoom(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new NielsenWebViewClient();
    }

    protected class NielsenWebViewClient extends CallbackWebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if( uri.getScheme().startsWith("nielsen") ) {
                if(uri.getScheme().startsWith("nielsenappsdk") ) {
                    nielsenHelper.setOutOut(url);
                    finish();
                } else {
                    if( uri.getHost().equalsIgnoreCase("close") ) {
                        finish();
                    }
                }
            } else {
                view.loadUrl( url );
            }
            // Returning true means the WebView never handles a navigation by itself; every URL
            // goes through the branches above.
            return true;
        }
    }
}
