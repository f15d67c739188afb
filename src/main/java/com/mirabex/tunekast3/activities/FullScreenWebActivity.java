/*
 * Shows the URL from the "content_url" extra in a full-screen web view. YouTube links that carry a
 * "v" parameter are wrapped in an autoplaying iframe page, and any other link is loaded as is. The
 * auto-close timer is cancelled on every resume, and no close button is used.
 */
package com.mirabex.tunekast3.activities;

import android.content.res.Configuration;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import com.mirabex.tunekast3.R;

import java.net.URI;

import roboguice.inject.InjectView;

public class FullScreenWebActivity extends BaseWebActivity {

  @InjectView(R.id.full_screen_container)
  private ViewGroup fullScreenLayout;

  @Override
  protected String getUrlFromIntent() {
    return getIntent().getStringExtra("content_url");
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Cancelled on each resume, so this screen is never closed by the timer.
    autoCloseController.cancelTimer();
  }

  @Override
  protected void setupWebViewBeforeLoadUrl() {
    super.setupWebViewBeforeLoadUrl();
	  // The setting exists from API 17 on. It lets media start without a tap, which the iframe's
	  // autoplay=1 relies on. A plain WebChromeClient is set as the web view's chrome client.
	  if (Build.VERSION.SDK_INT >= 17){
		  webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
	  }	  
    webView.setWebChromeClient(new WebChromeClient());
  }

  @Override
  protected void loadUrl(String contentUrl) {
    Uri videoUri = Uri.parse(contentUrl);
    if (videoUri.getHost() != null && videoUri.getHost().toLowerCase().contains("youtube")) {
	    UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(contentUrl);
	    String videoId = sanitizer.getValue("v");
	    if (!TextUtils.isEmpty(videoId)) {
		      String videoContent = "<html><body " +
		              "style=\"background-color:black; width:100%; height:100%; margin: 0; padding: 0; border: 0;\">\n" +
		              "    <iframe id=\"ytplayer\" type=\"text/html\"\n" +
		              "            style=\"width:97%; height:97%\"\n" +
		              "            src=\"http://www.youtube.com/embed/" +
		              Uri.encode(videoId).replace("%", "%25") + "?autoplay=1&fs=0\"\n" +
		              "            frameborder=\"0\"/>\n" +
		              "</body></html>";
		      webView.loadData(videoContent, "text/html", "utf-8");
	    } else {
		      // A YouTube link without a "v" value is loaded directly.
		      webView.loadUrl(contentUrl);
	    }
    } else {
      webView.loadUrl(contentUrl);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.full_screen_web_activity;
  }

  @Override
  protected int getWebViewId() {
    return R.id.web_controls_content;
  }

  @Override
  protected Integer getCloseButtonViewId() {
    // A null id means this layout has no close button.
    return null;
  }
}
