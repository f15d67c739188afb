/* Stand-in for the Twitter Kit SDK's Twitter (twitter-core is not served by the registry): only
   the members TuneKast3 calls. Keeps the configuration; talks to no server. */
package com.twitter.sdk.android.core;

public class Twitter {
    private static TwitterConfig config;

    public static synchronized void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }
}
