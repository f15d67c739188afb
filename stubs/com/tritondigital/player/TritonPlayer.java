/* Stand-in for the Triton Digital player SDK's TritonPlayer (not served by the registry): only the members
   TuneKast3 calls. It plays the stream URL it is given ("stream_url") through the platform MediaPlayer and
   reports the states the service listens for; a mount alone can't be resolved here and reports an error. */
package com.tritondigital.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

public class TritonPlayer extends MediaPlayer {
    private static final int STATE_COMPLETED = 200;
    private static final int STATE_CONNECTING = 201;
    private static final int STATE_ERROR = 202;
    private static final int STATE_PLAYING = 203;

    private final Context context;
    private final Bundle settings;
    private android.media.MediaPlayer player;

    public TritonPlayer(Context context, Bundle settings) {
        this.context = context;
        this.settings = settings;
    }

    private void setState(int state) {
        if (onStateChangedListener != null) {
            onStateChangedListener.onStateChanged(this, state);
        }
    }

    @Override
    public synchronized void play() {
        release();
        setState(STATE_CONNECTING);
        String url = settings.getString("stream_url");
        if (TextUtils.isEmpty(url)) {
            setState(STATE_ERROR);
            return;
        }
        player = new android.media.MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                mp.start();
                setState(STATE_PLAYING);
            }
        });
        player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                setState(STATE_ERROR);
                return true;
            }
        });
        player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                setState(STATE_COMPLETED);
            }
        });
        player.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
                if (onInfoListener != null) {
                    onInfoListener.onInfo(TritonPlayer.this, what, extra);
                }
                return true;
            }
        });
        try {
            player.setDataSource(context, Uri.parse(url));
            player.prepareAsync();
        } catch (Exception e) {
            setState(STATE_ERROR);
        }
    }

    /**
     * This stop() stops the platform player but reports no state change, unlike the Triton SDK's
     * player, which tells its state listener that playback stopped.
     */
    public synchronized void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                // not started yet
            }
        }
    }

    public synchronized void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public synchronized int getPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }
}
