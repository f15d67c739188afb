/* Stand-in for the Twitter Kit SDK's DefaultLogger (twitter-core is not served by the registry):
   only the members TuneKast3 calls. */
package com.twitter.sdk.android.core;

public class DefaultLogger {
    private final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }
}
