/*
 * Posts a tweet through a chain of OAuth 1.0a steps, with each network step on a new thread and
 * each UI step posted back through the TweetInterface's handler. tweet() goes straight to
 * postStatus when an access token and secret are stored. Otherwise requestToken fetches a request
 * token, signIn loads the authenticate page in the station-login web view, and the WebViewClient
 * catches the redirect to CALLBACK_URL. onSignedIn then trades the verifier for an access token,
 * stores it and posts. A 401 from the update clears the stored token, so the next tweet starts
 * from the request token again.
 */
package com.mirabex.tunekast3.utils.social;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.logging.LogFactory;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.HashMap;

import roboguice.RoboGuice;

/**
 * Posts a tweet with the app's Twitter keys (config twitterAppId / twitterAppSecret) through
 * OAuth 1.0a (OAuthHelper): a request token, the user's sign-in in a web view (first loaded out
 * of sight, where a remembered sign-in goes straight on; shown when the user has to sign in),
 * the access token (kept for the next tweets), then the status update. The caller's
 * TweetInterface shows the steps and hears the result.
 */
public class TwitterHelper {

    /**
     * Callbacks come in order: onStart first, then display toggles, then at most one of onError or
     * onSuccess per tweet. The handler is what moves results back from the worker threads.
     */
    public interface TweetInterface {
        void onStart();

        WebView getWebView();

        WebView getStationLoginWebView();

        HandlerWrapper getHandler();

        void displayLoading(boolean visible);

        void displayWebView(boolean visible);

        void displayStationLoginWebView(boolean visible);

        void onError(String message);

        void onSuccess(String message);
    }

    public static final String REQUEST_TOKEN_URL = "https://api.twitter.com/oauth/request_token";
    public static final String AUTHENTICATE_URL = "https://api.twitter.com/oauth/authenticate";
    public static final String ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";
    public static final String UPDATE_STATUS_URL = "https://api.twitter.com/1.1/statuses/update.json";
    /**
     * This custom scheme is caught in shouldOverrideUrlLoading, so the web view never has to load
     * it.
     */
    public static final String CALLBACK_URL = "tunekast-twitter://callback";

    /**
     * Preference keys for the access token and secret, kept across tweets and removed on a 401.
     */
    public static final String SHARED_TWITTER_TOKEN = "SHARED_TWITTER_TOKEN";
    public static final String SHARED_TWITTER_TOKEN_SECRET = "SHARED_TWITTER_TOKEN_SECRET";

    private final Activity activity;
    private final SharedPreferences preferences;
    private final String consumerKey;
    private final String consumerSecret;

    public TwitterHelper(Activity activity) {
        this.activity = activity;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The consumer keys come from Config through the activity's RoboGuice injector; tweet()
        // refuses to start when either is empty.
        Config config = RoboGuice.getInjector(activity).getInstance(Config.class);
        consumerKey = config.getProperty("twitterAppId");
        consumerSecret = config.getProperty("twitterAppSecret");
    }

    public void tweet(String text, TweetInterface ui) {
        ui.onStart();
        if (TextUtils.isEmpty(consumerKey) || TextUtils.isEmpty(consumerSecret)) {
            LogFactory.get().e(TwitterHelper.class, "Twitter keys are not set in config");
            ui.onError(activity.getString(R.string.twitter_share_error));
            return;
        }
        // Both values must be present; if either is missing, a full sign-in is done.
        String token = preferences.getString(SHARED_TWITTER_TOKEN, "");
        String tokenSecret = preferences.getString(SHARED_TWITTER_TOKEN_SECRET, "");
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(tokenSecret)) {
            postStatus(text, token, tokenSecret, ui);
        } else {
            requestToken(text, ui);
        }
    }

    private void requestToken(final String text, final TweetInterface ui) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request-token call is signed with the consumer key and secret only, plus the
                // callback URL.
                final HashMap<String, String> result = tokenRequest(
                        new OAuthHelper(REQUEST_TOKEN_URL, "POST", consumerKey, consumerSecret).withCallback(CALLBACK_URL));
                // The result is handled on the handler's thread because signIn works with the
                // WebView.
                ui.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null || TextUtils.isEmpty(result.get("oauth_token"))) {
                            ui.onError(activity.getString(R.string.twitter_share_error));
                        } else {
                            signIn(text, result.get("oauth_token"), result.get("oauth_token_secret"), ui);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the handler's thread. The page first loads in the station-login view, and only a
     * page that finishes without reaching the callback switches the display to the sign-in web
     * view.
     */
    private void signIn(final String text, final String requestToken, final String requestSecret, final TweetInterface ui) {
        final WebView webView = ui.getStationLoginWebView();
        ui.displayStationLoginWebView(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Ensures the callback is acted on only once, and stops onPageFinished from changing
            // the display after sign-in.
            private boolean done;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the web view from trying to load the custom callback
                // scheme.
                if (url.startsWith(CALLBACK_URL)) {
                    if (!done) {
                        done = true;
                        onSignedIn(text, requestToken, requestSecret, Uri.parse(url), ui);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!done && !url.startsWith(CALLBACK_URL)) {
                    // not signed in: the user signs in on the shown page
                    ui.displayStationLoginWebView(false);
                    ui.displayLoading(false);
                    ui.displayWebView(true);
                }
            }
        });
        // The request token is URL-encoded into the authenticate page's query.
        webView.loadUrl(AUTHENTICATE_URL + "?oauth_token=" + Uri.encode(requestToken));
    }

    private void onSignedIn(final String text, final String requestToken, final String requestSecret, Uri callback,
                            final TweetInterface ui) {
        // Both web views are hidden before either branch, so the error path also leaves no sign-in
        // page showing.
        ui.displayWebView(false);
        ui.displayStationLoginWebView(false);
        final String verifier = callback.getQueryParameter("oauth_verifier");
        if (TextUtils.isEmpty(verifier)) {
            // denied by the user
            ui.onError(activity.getString(R.string.twitter_share_error));
            return;
        }
        // The loading display is switched on here on the UI side, before the exchange thread
        // starts.
        ui.displayLoading(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The access-token call is signed with the request token and secret and carries
                // the verifier from the callback.
                final HashMap<String, String> result = tokenRequest(
                        new OAuthHelper(ACCESS_TOKEN_URL, "POST", consumerKey, consumerSecret)
                                .withToken(requestToken)
                                .withTokenSecret(requestSecret)
                                .withDataParameter("oauth_verifier", verifier));
                // Only the failure is posted to the handler; on success this worker thread goes on
                // to store the token and call postStatus.
                if (result == null || TextUtils.isEmpty(result.get("oauth_token"))) {
                    ui.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ui.onError(activity.getString(R.string.twitter_share_error));
                        }
                    });
                } else {
                    // commit() writes synchronously, so the token is kept even if the status
                    // update that follows fails.
                    preferences.edit()
                            .putString(SHARED_TWITTER_TOKEN, result.get("oauth_token"))
                            .putString(SHARED_TWITTER_TOKEN_SECRET, result.get("oauth_token_secret"))
                            .commit();
                    postStatus(text, result.get("oauth_token"), result.get("oauth_token_secret"), ui);
                }
            }
        }).start();
    }

    private void postStatus(final String text, final String token, final String tokenSecret, final TweetInterface ui) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One-element arrays let the anonymous handlers hand their results to the code
                // after the chain.
                final int[] responseCode = new int[1];
                final boolean[] posted = new boolean[1];
                OAuthHelper request = new OAuthHelper(UPDATE_STATUS_URL, "POST", consumerKey, consumerSecret)
                        .withToken(token)
                        .withTokenSecret(tokenSecret)
                        .withDataParameter("status", text)
                        .andContentType(OAuthHelper.CONTENT_URL_ENCODED)
                        .openConnection()
                        .writeUrlEncodedPostData()
                        .handleResponseCode(new OAuthHelper.DataHandler<Integer>() {
                            @Override
                            public boolean stopAfterDataHandled(OAuthHelper helper, Integer code) {
                                responseCode[0] = code;
                                // The code is kept for the 401 check below; the handler returns
                                // true for every status except 200.
                                return code != HttpURLConnection.HTTP_OK;
                            }
                        })
                        .handleJSONData(new OAuthHelper.DataHandler<JSONObject>() {
                            @Override
                            public boolean stopAfterDataHandled(OAuthHelper helper, JSONObject data) {
                                // Only a JSON answer that has an "id" counts as posted; null data
                                // or a non-200 leaves posted false.
                                posted[0] = data != null && data.has("id");
                                return true;
                            }
                        });
                request.closeConnection();
                if (responseCode[0] == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // the kept sign-in is no longer valid: the next tweet signs in again
                    preferences.edit().remove(SHARED_TWITTER_TOKEN).remove(SHARED_TWITTER_TOKEN_SECRET).commit();
                }
                // The result is delivered on the handler's thread; every failure shows the same
                // error string.
                ui.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (posted[0]) {
                            ui.onSuccess(text);
                        } else {
                            ui.onError(activity.getString(R.string.twitter_share_error));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs a signed POST whose answer is a form-encoded token list; null on any failure
     */
    private static HashMap<String, String> tokenRequest(OAuthHelper request) {
        // A one-element array lets the anonymous handler set the result; it stays null if the
        // handler never runs.
        final HashMap<String, String>[] result = new HashMap[1];
        request.andContentType(OAuthHelper.CONTENT_URL_ENCODED)
                .openConnection()
                .writeUrlEncodedPostData()
                .handleResponseCodeBytOnlySuccess()
                .handleStringData(new OAuthHelper.DataHandler<String>() {
                    @Override
                    public boolean stopAfterDataHandled(OAuthHelper helper, String data) {
                        // The form-encoded answer, such as oauth_token=...&oauth_token_secret=...,
                        // becomes the key/value map that the callers read.
                        result[0] = OAuthHelper.resultToList(data);
                        return true;
                    }
                });
        // The connection is closed whether or not a result was received.
        request.closeConnection();
        return result[0];
    }
}
