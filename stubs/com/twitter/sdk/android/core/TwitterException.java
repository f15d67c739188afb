/* Stand-in for the Twitter Kit SDK's TwitterException (twitter-core is not served by the
   registry): only the members TuneKast3 calls. */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
