package com.mirabex.tunekast3.host;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part (robolectric.properties): a device answers the advertising-id request through Google Play
 * services, which Robolectric lacks. This one answers as a device whose user has not limited ad tracking.
 */
@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient {

    @Implementation
    protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        // The second argument is the limit-ad-tracking flag, set to false.
        return new AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", false);
    }
}
