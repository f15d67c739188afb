/* Stand-in for the Amazon Mobile Ads SDK's AdError (not served by the registry): only the
   members TuneKast3 calls. */
package com.amazon.device.ads;

public final class AdError {
    private final String message;

    AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AdError: " + message;
    }
}
