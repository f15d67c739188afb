/* Stand-in for Google Mobile Ads' VideoController (play-services-ads is not served by the
   registry): only the members TuneKast3 calls. */
package com.google.android.gms.ads;

public final class VideoController {
    VideoController() {
    }

    // The stand-in plays no video: there is nothing to mute.
    public void mute(boolean muted) {
    }
}
