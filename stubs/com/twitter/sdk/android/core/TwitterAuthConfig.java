/* Stand-in for the Twitter Kit SDK's TwitterAuthConfig (twitter-core is not served by the
   registry): only the members TuneKast3 calls. */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    private final String consumerKey;
    private final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
