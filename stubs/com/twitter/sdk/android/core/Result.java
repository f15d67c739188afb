/* Stand-in for the Twitter Kit SDK's Result (twitter-core is not served by the registry): only
   the members TuneKast3 calls. */
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
