/*
 * Loads the mm_jni native library at most once per process and offers a self-test that drives
 * three decoder objects through init, property queries, prepare, decode and release on zero-filled
 * input. The test reports through a Pair: false with the error when loading fails or a decoder
 * call hits an UnsatisfiedLinkError, and true with null once all three runs finish. Other failures
 * in a decoder run are logged and the test moves on.
 */
package com.mirabex.media;

import android.util.Pair;

import com.axhive.logging.LogFactory;

public class LibraryLoader
{
	/**
	 * Set only after System.loadLibrary returns, so a failed load leaves it false and the next
	 * call tries again.
	 */
	private static boolean libraryLoaded = false;
   
    public static void loadLibrary()
    {
        if (!libraryLoaded)
        {
            System.loadLibrary("mm_jni");
            libraryLoaded = true;
        }
    }
    
    /**
     * The return values of the decoder calls are discarded; the test only checks that each call
     * can be reached without a link error.
     */
    public static Pair<Boolean, Throwable> testIsNativeLibraryLoaded() {
        try {
            loadLibrary();
        } catch (Throwable e) {
            LogFactory.get().e(LibraryLoader.class, "can`t load library", e);
            return new Pair<Boolean, Throwable>(false, e);
        }
        
        byte buff[] = new byte[1024];
        // Starts at three samples and only grows, to the largest result buffer size reported so
        // far; if the first decoder reports 2048, the array becomes 2048 long and a later report
        // of 1152 leaves it as is.
        short samples[] = new short[3];
        
        final com.mirabex.media.decoder.ffmpeg.AACDecoder ffmpegAacDecoder 
            = new com.mirabex.media.decoder.ffmpeg.AACDecoder();
        
        try {
            ffmpegAacDecoder.init(44100, false);
            ffmpegAacDecoder.getChannelsCount();
            ffmpegAacDecoder.getSamplerate();
            ffmpegAacDecoder.getChannelsCount();
            ffmpegAacDecoder.getInputBufferSize();
            if (ffmpegAacDecoder.getResultBufferSize() > samples.length)
                samples = new short[ffmpegAacDecoder.getResultBufferSize()];
            ffmpegAacDecoder.prepare(buff, buff.length);
            ffmpegAacDecoder.getLeftBytesAfterLastDecode();
            ffmpegAacDecoder.isNeedRefillBufferAfterLastDecode();
            ffmpegAacDecoder.decode(buff, buff.length, samples);
            ffmpegAacDecoder.release();
          } catch (UnsatisfiedLinkError e) {
              LogFactory.get().e(LibraryLoader.class, "can`t call methods of ffmpeg aac decoder", e);
              return new Pair<Boolean, Throwable>(false, e);
          } catch (Throwable e) {
              LogFactory.get().e(LibraryLoader.class, "can`t call methods of ffmpeg aac decoder", e);
          }
        
        final com.mirabex.media.decoder.ffmpeg.MP3Decoder ffmpegMp3Decoder 
            = new com.mirabex.media.decoder.ffmpeg.MP3Decoder();
        
        try {
            ffmpegMp3Decoder.init(44100, false);
            ffmpegMp3Decoder.getChannelsCount();
            ffmpegMp3Decoder.getSamplerate();
            ffmpegMp3Decoder.getChannelsCount();
            ffmpegMp3Decoder.getInputBufferSize();
            ffmpegMp3Decoder.getResultBufferSize();
            ffmpegMp3Decoder.prepare(buff, buff.length);
            ffmpegMp3Decoder.getLeftBytesAfterLastDecode();
            ffmpegMp3Decoder.isNeedRefillBufferAfterLastDecode();
            if (ffmpegMp3Decoder.getResultBufferSize() > samples.length)
                samples = new short[ffmpegMp3Decoder.getResultBufferSize()];
            ffmpegMp3Decoder.decode(buff, buff.length, samples);
            ffmpegMp3Decoder.release();
          } catch (UnsatisfiedLinkError e) {
              LogFactory.get().e(LibraryLoader.class, "can`t call methods of ffmpeg mp3 decoder", e);
              return new Pair<Boolean, Throwable>(false, e);
          } catch (Throwable e) {
              LogFactory.get().e(LibraryLoader.class, "can`t call methods of ffmpeg mp3 decoder", e);
          }
        
        final com.mirabex.media.decoder.opencore.AACDecoder openCoreAacDecoder 
            = new com.mirabex.media.decoder.opencore.AACDecoder();
        
        try {
            openCoreAacDecoder.init(44100, false);
            openCoreAacDecoder.getChannelsCount();
            openCoreAacDecoder.getSamplerate();
            openCoreAacDecoder.getChannelsCount();
            openCoreAacDecoder.getInputBufferSize();
            openCoreAacDecoder.getResultBufferSize();
            openCoreAacDecoder.prepare(buff, buff.length);
            openCoreAacDecoder.getLeftBytesAfterLastDecode();
            openCoreAacDecoder.isNeedRefillBufferAfterLastDecode();
            if (openCoreAacDecoder.getResultBufferSize() > samples.length)
                samples = new short[openCoreAacDecoder.getResultBufferSize()];
            openCoreAacDecoder.decode(buff, buff.length, samples);
            openCoreAacDecoder.release();
          } catch (UnsatisfiedLinkError e) {
              LogFactory.get().e(LibraryLoader.class, "can`t call methods of opencore aac decoder", e);
              return new Pair<Boolean, Throwable>(false, e);
          } catch (Exception e) {
              LogFactory.get().e(LibraryLoader.class, "can`t call methods of opencore aac decoder", e);
          }
          
        // Asks for a collection once the decoder objects and buffers are no longer needed.
        System.gc();
        
        return new Pair<Boolean, Throwable>(true,  null);
    }
}
