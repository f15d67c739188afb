/*
 * Common contract for sending a Request and getting a text response.
 */
package com.admarvel.android.ads.internal.net;

public interface Transport {
    String execute(Request request);
}
