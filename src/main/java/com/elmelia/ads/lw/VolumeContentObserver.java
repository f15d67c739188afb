/*
 * Reports the music stream volume to a VolumeChangeListener. The constructor reads it and calls
 * onPrepared at once, and each onChange reads it again and passes it to onVolumeChange.
 */
package com.elmelia.ads.lw;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

public class VolumeContentObserver extends ContentObserver {
    private static final String TAG = "VolumeContentObserver";
    private Context context;
    private VolumeChangeListener volumeChangeListener;
    /**
     * Holds the latest volume read and is overwritten on every change.
     */
    private int adVolume;


    public VolumeContentObserver(Context context, Handler handler, VolumeChangeListener volumeChangeListener) {
        super(handler);
        this.context = context;
        this.volumeChangeListener = volumeChangeListener;
        AudioManager audioManager = (AudioManager) this.context.getSystemService(
                Context.AUDIO_SERVICE);
        adVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        ChocolateLogger.d(TAG, "Initiate Volume..." + adVolume);
        // Called before the constructor returns, so the listener must be ready for a value during
        // construction.
        this.volumeChangeListener.onPrepared(adVolume);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        AudioManager audioManager = ((AudioManager) context.getSystemService(
                Context.AUDIO_SERVICE));
        // The new value is not compared with the old one, so every change notification is
        // reported, even when the volume is the same.
        adVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        this.volumeChangeListener.onVolumeChange(adVolume);
        ChocolateLogger.d(TAG, "Volume Changed..." + adVolume);
    }

}
