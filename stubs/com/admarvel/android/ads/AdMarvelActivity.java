/* Stand-in for the AdMarvel SDK's AdMarvelActivity (not served by the registry): the full-screen
   activity the manifest declares for interstitials. A plain activity that shows the ad's content
   (the text of its xhtml element, if it has one) with a close button, and reports launched,
   displayed and closed to the interstitial's listeners. */
package com.admarvel.android.ads;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.admarvel.android.ads.internal.ActivityLifecycleManager;
import com.admarvel.android.ads.internal.AdMarvelXMLElement;
import com.admarvel.android.ads.internal.AdMarvelXMLReader;

import java.util.List;

public class AdMarvelActivity extends Activity {
    static final String EXTRA_GUID = "com.admarvel.android.ads.WEBVIEW_GUID";

    private AdMarvelInterstitialAds ads;
    private boolean closed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ads = AdMarvelInterstitialAdsPrivate.find(getIntent().getStringExtra(EXTRA_GUID));
        if (ads == null) {
            closed = true;
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(ads.backgroundColor);
        String content = contentOf(ads.getShownAd());
        if (content != null) {
            TextView text = new TextView(this);
            text.setText(Html.fromHtml(content));
            text.setTextColor(ads.textFontColor);
            text.setBackgroundColor(ads.textBackgroundColor);
            root.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
        ads.onActivityLaunched(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLifecycleManager.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        ActivityLifecycleManager.getInstance().onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ActivityLifecycleManager.getInstance().onDestroy(this);
        reportClosed();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        reportClosed();
        finish();
    }

    private void reportClosed() {
        if (!closed) {
            closed = true;
            ads.onActivityClosed();
        }
    }

    private static String contentOf(AdMarvelAd ad) {
        if (ad == null || ad.getXml() == null) {
            return null;
        }
        try {
            AdMarvelXMLReader reader = new AdMarvelXMLReader();
            reader.parseXMLString(ad.getXml());
            AdMarvelXMLElement root = reader.getParsedXMLData();
            List<AdMarvelXMLElement> xhtml = root == null ? null : root.getChildren().get("xhtml");
            return xhtml == null || xhtml.isEmpty() ? null : xhtml.get(0).getData();
        } catch (Exception e) {
            return null;
        }
    }
}
