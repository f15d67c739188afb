/* Stand-in for Google Mobile Ads' VideoController (play-services-ads is not served by the
   registry): only the members TuneKast3 calls. */
package com.google.android.gms.ads;

public final class VideoController {
    private boolean muted;

    VideoController() {
    }

    public void mute(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }
}
