/* Stand-in for the LVDO/Chocolate ad SDK's LVDOConstants (missing from the first commit): the
   error codes and partner names the SDK's mediators and TuneKast3 use. */
package com.elmelia.ads.lw;

public final class LVDOConstants {

    private LVDOConstants() {
    }

    /** Why an ad could not be loaded or shown. */
    public enum LVDOErrorCode {
        INVALID_REQUEST,
        NETWORK_ERROR,
        NO_FILL,
        INTERNAL_ERROR,
        AD_EXPIRED,
        SECURITY_ERROR
    }

    /** The mediation partners; a partner's name in the ad configuration is one of these. */
    public enum PARTNER {
        GOOGLE,
        AMAZON,
        CRITEO,
        APPLOVIN
    }
}
