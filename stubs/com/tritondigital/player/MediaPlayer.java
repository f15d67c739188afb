/* Stand-in for the Triton Digital player SDK's MediaPlayer (not served by the registry): only the members TuneKast3 calls. */
package com.tritondigital.player;

import android.os.Bundle;

public abstract class MediaPlayer {

    public interface OnStateChangedListener {
        void onStateChanged(MediaPlayer player, int state);
    }

    public interface OnCuePointReceivedListener {
        void onCuePointReceived(MediaPlayer player, Bundle cuePoint);
    }

    public interface OnMetaDataReceivedListener {
        void onMetaDataReceived(MediaPlayer player, Bundle metadata);
    }

    public interface OnInfoListener {
        void onInfo(MediaPlayer player, int what, int extra);
    }

    protected OnStateChangedListener onStateChangedListener;
    /**
     * The cue point and metadata listeners are stored here but nothing in this stub ever calls
     * them, unlike the Triton SDK player, which reports cue points and stream metadata while
     * playing.
     */
    protected OnCuePointReceivedListener onCuePointReceivedListener;
    protected OnMetaDataReceivedListener onMetaDataReceivedListener;
    protected OnInfoListener onInfoListener;

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        onStateChangedListener = listener;
    }

    public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) {
        onCuePointReceivedListener = listener;
    }

    public void setOnMetaDataReceivedListener(OnMetaDataReceivedListener listener) {
        onMetaDataReceivedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public abstract void play();

    public abstract int getPosition();
}
