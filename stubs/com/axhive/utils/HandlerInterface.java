/* Stand-in for the axhive utils library's HandlerInterface (not served by the registry): only the members TuneKast3 calls. */
package com.axhive.utils;

public interface HandlerInterface {
    void post(Runnable runnable);
}
