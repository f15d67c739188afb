/* Stand-in for the axhive utils library's HandlerWithDelayInterface (not served by the registry): only the members TuneKast3 calls. */
package com.axhive.utils;

public interface HandlerWithDelayInterface extends HandlerInterface {
    void postDelayed(Runnable runnable, long delayMillis);
}
