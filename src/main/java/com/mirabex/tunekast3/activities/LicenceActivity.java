/*
 * Shows the licence page named by the launching intent in a WebView and reports the user's choice
 * back as a result code: 206 when accepted, 207 when cancelled or when back is pressed, and 208
 * when no URL was given. Every result carries back the SHARED_LICENCE_MD5 extra it was started
 * with. The accept button is enabled either when the scroll view reports that its end was reached
 * or, two seconds after the page loads, when the content is shorter than the scroll view. With
 * fromSettings set, the screen is read-only: accept is hidden and cancel reads as back.
 */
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

public class LicenceActivity extends RoboActivity {

    private WebView webView;
    private Button   acceptButton;
    private Button   cancelButton;

    private Intent   resultIntent;

    private ScrollViewWithScrollListener scrollView;


    /**
     * Tries the localized terms asset first and falls back to the default terms file when the
     * result is null or empty. If both are empty, the empty result is returned.
     */
    public static String getLicenceText(Context context) {
        String text = MirabexHttpUtils.loadStringFromFileInAssets(context, context.getString(R.string.path_to_terms));
        if (TextUtils.isEmpty(text)) {
            LogFactory.get().e(
                    LicenceActivity.class,
                    "fail to load localized terms file from : " + context.getString(R.string.path_to_terms)
            );
            text = MirabexHttpUtils.loadStringFromFileInAssets(context, context.getString(R.string.path_to_default_terms));
        }

        return text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.licence_activity);

        resultIntent = new Intent();

        resultIntent.putExtra(
                "SHARED_LICENCE_MD5",
                this.getIntent().getStringExtra("SHARED_LICENCE_MD5")
        );

        String licenceUrl = this.getIntent().getStringExtra("SHARED_LICENCE_URL");
        boolean fromSettings = getIntent().getBooleanExtra("fromSettings", false);

        // finish() does not end this method, so the rest of the views are still set up after a
        // missing URL.
        if( TextUtils.isEmpty(licenceUrl) ) {
            LogFactory.get().e(LicenceActivity.class, "Attention! SHARED LICENCE URL is emply!");
            setResult(208, resultIntent);
            finish();
        }

        webView = ((WebView)findViewById(R.id.licence_web_view));
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Handler handler = new Handler(Looper.getMainLooper());
                // The two-second delay gives the page time to lay out before its height is
                // measured. A page shorter than the scroll view can never be scrolled to its end,
                // so accept is enabled here instead.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        if( webView.getMeasuredHeight() < scrollView.getHeight() )
                            acceptButton.setEnabled(true);
                    }
                }, 2000);
            }
        });
        webView.loadUrl(licenceUrl);


        acceptButton = ((Button)findViewById(R.id.licence_accept_button));
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(206, resultIntent);
                finish();
            }
        });

        cancelButton = ((Button)findViewById(R.id.licence_cancel_button));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(207, resultIntent);
                finish();
            }
        });

        if(fromSettings) {
            acceptButton.setVisibility(View.GONE);
            cancelButton.setText(R.string.back);

        }

        scrollView = ((ScrollViewWithScrollListener) findViewById(R.id.licence_scroll_view));
        scrollView.setOnEndReached(new Runnable() {
            @Override
            public void run() {
                acceptButton.setEnabled(true);
            }
        });
    }

    /**
     * System back reports the same cancel code as the cancel button.
     */
    @Override
    public void onBackPressed() {
        setResult(207, resultIntent);
        finish();
    }
}
