package com.mirabex.tunekast3.host;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Host part (robolectric.properties): Robolectric's AudioTrack shadow takes byte and ByteBuffer
 * writes but has no short[] write, which the app's AudioTrackPool uses. This one hands 16-bit
 * PCM on as little-endian bytes, so it reaches the shadow's audio data listeners like any write.
 */
@Implements(AudioTrack.class)
public class ShadowAudioTrackShorts extends ShadowAudioTrack {

    /**
     * Signature of AudioTrack's native short write, which this replaces.
     */
    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
            boolean isBlocking) {
        // Each short takes two bytes: 512 shorts become 1024 little-endian bytes.
        ByteBuffer bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
        // The bytes go through the byte write so that the shadow's audio data listeners see them.
        int written = native_write_byte(bytes.array(), 0, sizeInShorts * 2, format, isBlocking);
        // Negative results are error codes and pass through as they are. A count of bytes becomes
        // a count of shorts, so 1024 becomes 512.
        return written < 0 ? written : written / 2;
    }
}
