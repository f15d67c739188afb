/* Stand-in for the LVDO/Chocolate ad SDK's PrefetchListener (missing from the first commit): the
   answer to a rewarded video prefetch. */
package com.elmelia.ads.lw;

interface PrefetchListener {

    void onPrefetchComplete();

    void onPrefetchFailed(LVDOConstants.LVDOErrorCode error);
}
