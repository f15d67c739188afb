/* Stand-in for the Twitter Kit SDK's TwitterSession (twitter-core is not served by the
   registry): a signed-in user, made only by a test's own call. */
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final long userId;

    public TwitterSession(long userId) {
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }
}
