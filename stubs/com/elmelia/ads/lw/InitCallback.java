/* Stand-in for the LVDO/Chocolate ad SDK's InitCallback (missing from the first commit): the
   answer to Chocolate.init. */
package com.elmelia.ads.lw;

public interface InitCallback {
    void onSuccess();

    void onError(String message);
}
