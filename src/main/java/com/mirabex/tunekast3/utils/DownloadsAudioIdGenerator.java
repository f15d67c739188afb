/*
 * Makes string ids for downloaded audio, either from a counter stored in SharedPreferences or by
 * URL-encoding the download URL.
 */
package com.mirabex.tunekast3.utils;

import android.content.SharedPreferences;

import com.axhive.logging.LogFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DownloadsAudioIdGenerator {
    private static final String SHARED_LAST_AUDIO_ID = "SHARED_LAST_AUDIO_ID";

    /**
     * Reads the stored count (0 if absent), saves count+1 with a blocking commit, and returns the
     * old value. The first call returns "internalAudio_0" and stores 1.
     */
    public static String generateIdFromInternalCounter(SharedPreferences prefs) {
        int lastCount = prefs.getInt(SHARED_LAST_AUDIO_ID, 0);
        prefs.edit().putInt(SHARED_LAST_AUDIO_ID, lastCount + 1).commit();
        return "internalAudio_" + lastCount;
    }

    public static String generateIdFrom(String downloadUrl) {
        String id = downloadUrl;
        try {
            // For example, "a b/c" becomes "a+b%2Fc". If encoding throws, the raw URL is returned.
            id = URLEncoder.encode(downloadUrl, "utf8");
        } catch (UnsupportedEncodingException e) {
            LogFactory.get().e(DownloadsAudioIdGenerator.class, "can`t get ut8", e);
        }
        return id;
    }
}
