/* Stand-in for the LVDO/Chocolate ad SDK's GoogleMediatorHelper (missing from the first commit):
   maps Google Mobile Ads' error codes to the SDK's. */
package com.elmelia.ads.lw;

import com.google.android.gms.ads.AdRequest;

final class GoogleMediatorHelper {

    private GoogleMediatorHelper() {
    }

    static LVDOConstants.LVDOErrorCode errorCodeFrom(int googleErrorCode) {
        switch (googleErrorCode) {
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return LVDOConstants.LVDOErrorCode.INVALID_REQUEST;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return LVDOConstants.LVDOErrorCode.NETWORK_ERROR;
            case AdRequest.ERROR_CODE_NO_FILL:
                return LVDOConstants.LVDOErrorCode.NO_FILL;
            default:
                return LVDOConstants.LVDOErrorCode.INTERNAL_ERROR;
        }
    }
}
