/*
 * Receives the music stream volume, first as a starting value and then on each change.
 */
package com.elmelia.ads.lw;

public interface VolumeChangeListener {
    public void onPrepared(int startVolumeFrom);

    public void onVolumeChange(int volume);
}
