/*
 * Shares a set of AudioTrack instances, one per sample-rate and channel-count pair, among players
 * that each hold an AudioTrackFacade. Only one facade owns the active track at a time. An init
 * from any facade other than the owner pauses and flushes the current track, switches to or
 * creates the track for the requested format, and records that facade as owner. play, write and
 * release act only for the owning facade, so a player that lost ownership is ignored. All pool
 * methods synchronize on the pool, and onDestroy stops and releases every track and turns later
 * calls into no-ops.
 */
package com.mirabex.media;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.axhive.logging.Log;
import com.axhive.logging.LogFactory;

import java.util.HashMap;
import java.util.Map;

public class AudioTrackPool
{
    private static final boolean  ADDITIONAL_LOGS = false;

    /**
     * Handed to facades through getMaxSamplesToWrite; the pool itself does not limit write sizes
     * with it.
     */
    final private int maxSamplesToWrite;
    /**
     * Passed as the buffer size in bytes to every AudioTrack the pool creates.
     */
    final private int sampleBufferSize;

    /**
     * Set by each init call before the track is chosen, so a track first created on JELLY_BEAN or
     * later gets that call's session id.
     */
    private int sessionId;

    /**
     * Map key for the pool; two keys are equal when both sample rate and channel count match.
     */
    private static class AudioTrackParams
    {
        private int sampleRate;
        private int channelsCount;

        public AudioTrackParams(int sampleRate, int channelsCount) {
            this.sampleRate = sampleRate;
            this.channelsCount = channelsCount;
        }

        @Override
        public int hashCode() {
            // The hash is the sum of the two ints, e.g. 44100 + 2 = 44102; unequal pairs such as
            // 44101 and 1 share it and are told apart by equals.
            int hash = ((Integer)sampleRate).hashCode();
            hash += ((Integer)channelsCount).hashCode();
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (AudioTrackParams.class.isAssignableFrom(o.getClass()))
            {
                AudioTrackParams sp = (AudioTrackParams) o;
                return (sp.channelsCount == channelsCount) && (sp.sampleRate == sampleRate);
            }
            return false;
        }

        @Override
        public String toString() {
            return "Samplerate=" + sampleRate + " channels=" + channelsCount;
        }
    }

    @SuppressLint("UseSparseArrays")
    private Map<AudioTrackParams, AudioTrack> tracks;
    /**
     * Facade id that owns currentAudioTrack, or -1 when none does, which makes the next init from
     * any facade reactivate a track.
     */
    private int      currentFacadeId;
    private int      nextFacadeId;
    private AudioTrack currentAudioTrack;
    private AudioTrackParams currentAudioTrackParams;
    /**
     * Once true, init, play, write and release return without touching any track.
     */
    private boolean  destroyed;

    public AudioTrackPool(int sampleBufferSize, int maxSamplesToWrite)
    {
        currentFacadeId          = -1;
        nextFacadeId             = 0;
        currentAudioTrack        = null;
        currentAudioTrackParams  = null;
        tracks                   = new HashMap<AudioTrackParams, AudioTrack>();

        destroyed = false;
        this.sampleBufferSize         = sampleBufferSize;
        this.maxSamplesToWrite        = maxSamplesToWrite;
    };

    private void activateAudioTrack(AudioTrackParams params)
    {
        // The previous track is always flushed and paused first, even when the format stays the
        // same and the same track is kept.
        if (currentAudioTrack!=null)
            stopAudioTrack(currentAudioTrack);

        // With unchanged params the current track is reused as it is; otherwise it is looked up or
        // created. Any channelsCount other than 1 maps to stereo.
        if (currentAudioTrackParams==null || !currentAudioTrackParams.equals(params)) // If params changes
        {
            if (!tracks.containsKey(params))
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    tracks.put(params, new AudioTrack(AudioManager.STREAM_MUSIC, params.sampleRate,
                        (params.channelsCount == 1) ? AudioFormat.CHANNEL_OUT_MONO
                            : AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, sampleBufferSize, AudioTrack.MODE_STREAM, sessionId));
                }
                else {
                    tracks.put(params, new AudioTrack(AudioManager.STREAM_MUSIC, params.sampleRate,
                        (params.channelsCount == 1) ? AudioFormat.CHANNEL_CONFIGURATION_MONO
                            : AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                        sampleBufferSize, AudioTrack.MODE_STREAM));
                }

            }

            // The chosen track may come from the map after earlier use; its state is checked
            // either way.
            currentAudioTrack = tracks.get(params);
            currentAudioTrackParams = params;

            // Work around tracks that fail to initialize
            if (currentAudioTrack.getState()==AudioTrack.STATE_UNINITIALIZED)
            {
                Log log = LogFactory.get();
                log.w(AudioTrackPool.class, "AudioTrack problem: state = STATE_UNINITIALIZED, try re-create AudioTrack. Params=" + params);

                // First - clean all existing tracks (try to liberate memory)
                for (AudioTrack at : tracks.values())
                {
                    // Calling stop on an uninitialized AudioTrack throws IllegalStateException,
                    // hence the state check before stop.
                    if(at.getState()==AudioTrack.STATE_INITIALIZED)
                        at.stop();
                    at.release();
                }
                // After the clear, the only reference to the new track is currentAudioTrack; it
                // goes back into the map only if it initializes.
                tracks.clear();
                currentAudioTrack.release();

                // And reset state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    currentAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, currentAudioTrackParams.sampleRate,
                        (params.channelsCount == 1) ? AudioFormat.CHANNEL_OUT_MONO
                            : AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, sampleBufferSize, AudioTrack.MODE_STREAM);
                }
                else {
                    currentAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, currentAudioTrackParams.sampleRate,
                        (params.channelsCount == 1) ? AudioFormat.CHANNEL_CONFIGURATION_MONO
                            : AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                        sampleBufferSize, AudioTrack.MODE_STREAM);
                }

                // Another "re-state" check.
                if (currentAudioTrack.getState()!=AudioTrack.STATE_UNINITIALIZED) {
                    tracks.put(params, currentAudioTrack);
                    log = LogFactory.get();
                    log.e(AudioTrackPool.class, "AudioTrack re-created successfuly");
                }
                else {
                    log = LogFactory.get();
                    log.e(AudioTrackPool.class, "AudioTrack re-created fail: state = STATE_UNINITIALIZED, again. Params=" + params);
                    // With both fields null, play returns early and write reports
                    // ERROR_INVALID_OPERATION until an init from another facade, or after release,
                    // activates a track again.
                    currentAudioTrack = null;
                    currentAudioTrackParams = null;
                }
            }
        }
    }

    private void stopAudioTrack(AudioTrack audioTrack)
    {
        // flush drops queued samples and pause halts output; the track stays initialized and can
        // be played again.
        audioTrack.flush();
        audioTrack.pause();
    }

    private synchronized void init (int facadeID, int sampleRate, int channelsCount, int sessionId)
    {
        if (!destroyed)
        {
            this.sessionId = sessionId;
            // A facade that already owns the track keeps it as it is: a repeated init with
            // different params does not switch format.
            if (currentFacadeId != facadeID)
            {
                activateAudioTrack(new AudioTrackParams(sampleRate, channelsCount));
                currentFacadeId = facadeID;
            }
        }
    }

    private synchronized void play(int facadeID)
    {
        if (destroyed || currentAudioTrack == null)
            return;
        if (currentAudioTrack.getState()==AudioTrack.STATE_UNINITIALIZED) {
            Log log = LogFactory.get();
            log.e(AudioTrackPool.class, "Play, TRACK IS UNINITIALIZED!!!");
        }
        if (currentFacadeId == facadeID)
            currentAudioTrack.play();
    }

    private synchronized int write(int facadeID, short[] audioData, int offsetInShorts, int sizeInShorts)
    {
        // For a non-owning facade or after destroy, nothing is written and the requested size
        // comes back unchanged. For the owner, the result is AudioTrack.write's count or a
        // negative error code.
        if (!destroyed && currentFacadeId == facadeID) {
            sizeInShorts = currentAudioTrack != null ? currentAudioTrack.write(audioData, offsetInShorts, sizeInShorts) : AudioTrack.ERROR_INVALID_OPERATION;
            if (sizeInShorts < 0) {
                Log log = LogFactory.get();
                log.w(AudioTrackPool.class, "write of facadeId=" + facadeID + " returns " + sizeInShorts);
            }
        }
        return sizeInShorts;
    }

    private synchronized void release(int facadeID)
    {
        // Release leaves the track paused in the map for reuse and clears ownership, so the next
        // init reactivates a track.
        if (!destroyed && currentFacadeId == facadeID) {
            if (currentAudioTrack != null)
                stopAudioTrack(currentAudioTrack);
            currentFacadeId = -1;
        }
    }

    public synchronized AudioTrackFacade getFacade()
    {
        // Ids start at 0 and grow by one, so each facade from this pool has its own id.
        return new AudioTrackFacade(nextFacadeId++);
    }

    public synchronized void onDestroy()
    {
        if (!destroyed) {
            // Marking destroyed first makes every later facade call return without touching the
            // released tracks.
            destroyed = true;

            if (currentAudioTrack!=null)
                stopAudioTrack(currentAudioTrack);

            for (AudioTrack at : tracks.values()) {
                stopAudioTrack(at);
                at.release();
            }
            tracks.clear();
        }
    }

    /**
     * Handle given to one player; every call is forwarded to the pool with this facade's id, which
     * decides whether it takes effect.
     */
    public class AudioTrackFacade
    {
        private int facadeID;

        private AudioTrackFacade(int facadeID)
        {
            this.facadeID = facadeID;
        };

        public void init(int sampleRate, int channelsCount, int sessionId)
        {
            AudioTrackPool.this.init(facadeID, sampleRate, channelsCount, sessionId);
        }

        public void play()
        {
            AudioTrackPool.this.play(facadeID);
        }

        public int getMaxSamplesToWrite()
        {
            return maxSamplesToWrite;
        }

        /**
         * Locks the facade and then the pool, so one facade's write and release never overlap.
         */
        public synchronized int  write(short[] audioData, int offsetInShorts, int sizeInShorts)
        {
            return AudioTrackPool.this.write(facadeID, audioData, offsetInShorts, sizeInShorts);
        }

        public synchronized void release()
        {
            AudioTrackPool.this.release(facadeID);
        }
    }
}
