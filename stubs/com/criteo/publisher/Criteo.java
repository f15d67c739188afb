/* Stand-in for the Criteo Publisher SDK's Criteo (not served by the registry): only the members
   TuneKast3 calls. Contacts no bidder: once init has run, a bid for an ad unit with an id
   succeeds (price 0); before init, or for an ad unit without an id, the bid fails. */
package com.criteo.publisher;

import android.app.Application;
import android.text.TextUtils;

import com.criteo.publisher.model.AdUnit;

import java.util.List;

public final class Criteo {
    private static final Criteo INSTANCE = new Criteo();

    private String publisherId;

    private Criteo() {
    }

    public static void init(Application application, String criteoPublisherId, List<AdUnit> adUnits)
            throws CriteoInitException {
        if (application == null || TextUtils.isEmpty(criteoPublisherId)) {
            throw new CriteoInitException("Criteo needs an application and a publisher id");
        }
        synchronized (INSTANCE) {
            INSTANCE.publisherId = criteoPublisherId;
        }
    }

    public static Criteo getInstance() {
        return INSTANCE;
    }

    public synchronized BidResponse getBidResponse(AdUnit adUnit) {
        if (publisherId == null || adUnit == null || TextUtils.isEmpty(adUnit.getAdUnitId())) {
            return new BidResponse(0.0, null);
        }
        return new BidResponse(0.0, new BidToken(adUnit));
    }
}
