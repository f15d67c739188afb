/* Stand-in for Google Mobile Ads' (Ad Manager) PublisherAdRequest (play-services-ads is not
   served by the registry): only the members TuneKast3 calls. There is no ad server to send the
   targeting to. */
package com.google.android.gms.ads.doubleclick;

import android.location.Location;

public final class PublisherAdRequest {

    private PublisherAdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            return this;
        }

        public Builder setLocation(Location location) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
