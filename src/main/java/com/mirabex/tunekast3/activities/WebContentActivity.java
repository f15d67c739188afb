/*
 * Shows a web page from the "content_url" extra under a header set from "content_title", with a
 * banner ad in adBannerContainer. The overridden hooks give the base class its layout, web view
 * id, close button id and URL. After super.onCreate, onCreate creates the banner place and
 * requests a banner for it.
 */
package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;

import roboguice.inject.InjectView;

public class WebContentActivity extends BaseWebActivity {

    @InjectView(R.id.ad_banner_container)
    private RelativeLayout adBannerContainer;

    @InjectView(R.id.header_title_textview)
    private TextView headerTextView;

    private String title;

    /**
     * Null until onCreate creates it, and getAdView returns null until then.
     */
    private AdManager.AdBannerPlace adPlace;

    @Override
    protected String getUrlFromIntent() {
        return this.getIntent().getStringExtra("content_url");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.web_content_layout;
    }

    @Override
    protected int getWebViewId() {
        return R.id.content;
    }

    @Override
    protected Integer getCloseButtonViewId() {
        return R.id.header_back_button;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The injected views are used only after super.onCreate returns. A missing title extra
        // gives the header empty text.
        title = this.getIntent().getStringExtra("content_title");

        headerTextView.setText(title);


        adPlace = adBannerRequestController.createPlace("web_content", "banner", WebContentActivity.this, adBannerContainer);
        adBannerRequestController.createBannerForPlace(adPlace);

        initializeAdBanner();
    }

    @Override
    protected void setupWebViewBeforeLoadUrl() {
        super.setupWebViewBeforeLoadUrl();
        webView.getSettings().setDomStorageEnabled(true);
        // 0x00000000 is a fully transparent ARGB colour, so the layout behind the page shows
        // through.
        webView.setBackgroundColor(0x00000000);
    }

    @Override
    protected AdBannerRequestController.AdBannerWrapper getAdView() {
        return adPlace != null ? adPlace.getWrapper() : null;
    }

    @Override
    public ViewGroup getAdBannerContainer() {
        return adBannerContainer;
    }

}
