/* Stand-in for the Twitter Kit SDK's Callback (twitter-core is not served by the registry): only
   the members TuneKast3 calls. */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
