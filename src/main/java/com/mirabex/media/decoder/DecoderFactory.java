/*
 * Creates a new Decoder from an integer type constant and logs which implementation it built; the
 * MP3 choice also logs the device model.
 */
package com.mirabex.media.decoder;

import android.os.Build;

import com.mirabex.media.decoder.ffmpeg.MP3Decoder;
import com.mirabex.media.decoder.opencore.AACDecoder;
import com.axhive.logging.LogFactory;

public class DecoderFactory {
    public static final int FFMPEG_AAC = 1;
    public static final int FFMPEG_MP3 = 2;
    public static final int OPENCORE_AAC = 3;
    public static final int UNKNOWN = 4;

    /**
     * Returns null for UNKNOWN or any other value after logging an error, so callers must check
     * the result; OPENCORE_AAC uses the imported opencore class, and FFMPEG_AAC names the ffmpeg
     * class in full.
     */
    public Decoder createDecoder(int type) {
        Decoder decoder = null;
        if (type == FFMPEG_AAC) {
            LogFactory.get().i(DecoderFactory.class, "Creating ffmpeg AAC decoder");
            decoder = new com.mirabex.media.decoder.ffmpeg.AACDecoder();
        } else if (type == FFMPEG_MP3) {
            LogFactory.get().i(DecoderFactory.class, Build.MODEL);
            LogFactory.get().i(DecoderFactory.class, "Creating ffmpeg MP3 decoder");
            decoder = new MP3Decoder();
        } else if (type == OPENCORE_AAC) {
            LogFactory.get().i(DecoderFactory.class, "Creating OpenCore AAC decoder");
            decoder = new AACDecoder();
        } else {
            LogFactory.get().e(DecoderFactory.class, "Unknown decoderType=" + type);
        }
        return decoder;
    }
}
