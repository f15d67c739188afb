/* Stand-in for the Twitter Kit SDK's SessionManager (twitter-core is not served by the
   registry): only the members TuneKast3 calls. Holds no session unless a test sets one. */
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    private T activeSession;

    public synchronized T getActiveSession() {
        return activeSession;
    }

    public synchronized void setActiveSession(T session) {
        activeSession = session;
    }
}
