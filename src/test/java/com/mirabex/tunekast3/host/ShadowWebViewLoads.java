package com.mirabex.tunekast3.host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Host part (robolectric.properties): a device's WebView loads the page it is given and then tells its
 * client the page has started and finished; Robolectric's only records the address. This one fetches a
 * page of the station server on loopback (no other address is called), and has every load reported to
 * the client, as a device does.
 */
@Implements(WebView.class)
public class ShadowWebViewLoads extends ShadowWebView {

    @Override
    @Implementation
    protected void loadUrl(String url) {
        // Only the station server on loopback is fetched. Every other address only gets the client
        // callbacks.
        if (url != null && url.startsWith("http://127.0.0.1:")) {
            try {
                URLConnection connection = new URL(url).openConnection();
                // A 5-second read limit, so a stalled server cannot hold the main thread
                // indefinitely.
                connection.setReadTimeout(5000);
                try (InputStream page = connection.getInputStream()) {
                    // The page is read to the end so that the server sees and logs a complete
                    // request.
                    page.readAllBytes();
                }
            } catch (Exception e) {
                // the page fails to load, as it may on a device; the client still hears of the load
            }
        }
        // The client is told of a successful load even when the fetch failed or was not made.
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }

    @Override
    @Implementation
    protected void loadData(String data, String mimeType, String encoding) {
        // Inline data is never fetched; the client still hears of the load.
        performSuccessfulPageLoadClientCallbacks();
        super.loadData(data, mimeType, encoding);
    }
}
