/* Stand-in for the Criteo Publisher SDK's BidToken (not served by the registry): the token of a
   successful bid, handed to loadAd. */
package com.criteo.publisher;

import com.criteo.publisher.model.AdUnit;

public final class BidToken {
    BidToken(AdUnit adUnit) {
    }
}
