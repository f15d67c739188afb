/* Stand-in for the LVDO/Chocolate ad SDK's MediatorHelper (missing from the first commit). */
package com.elmelia.ads.lw;

final class MediatorHelper {

    private MediatorHelper() {
    }

    static String getPartnerName(Mediator mediator) {
        if (mediator == null || mediator.mPartner == null || mediator.mPartner.getPartnerName() == null) {
            return "";
        }
        return mediator.mPartner.getPartnerName();
    }
}
