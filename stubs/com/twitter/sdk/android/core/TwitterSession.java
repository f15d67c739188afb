/* Stand-in for the Twitter Kit SDK's TwitterSession (twitter-core is not served by the
   registry): a signed-in user, made only by a test's own call. */
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final long userId;
    private final String userName;

    public TwitterSession(long userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
