/* Stand-in for the Twitter Kit SDK's TwitterCore (twitter-core is not served by the registry):
   only the members TuneKast3 calls. Signs nobody in: the session manager is empty unless a
   test sets a session. */
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static final TwitterCore instance = new TwitterCore();
    private final SessionManager<TwitterSession> sessionManager = new SessionManager<TwitterSession>();

    /**
     * Works before Twitter.initialize, unlike Twitter Kit, which throws IllegalStateException
     * then.
     */
    public static TwitterCore getInstance() {
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
