/*
 * Carries pre-roll ad settings for a cell master, on top of what CommonCellMaster holds: video
 * site id, partner id, parameters and library type, an audio URL, and two int settings. The only
 * logic is extractPreRollVideoData. It packs the video fields into an AdInterstitialData when both
 * the site id and the partner id are present, and returns null otherwise. Callers must therefore
 * null-check the result before using a video pre-roll.
 */
package com.mirabex.tunekast3.models;

import android.text.TextUtils;

public class PodcastCellMaster extends CommonCellMaster {

    private String adPreRollVideoSiteId;
    private String adPreRollVideoPartnerId;
    private String adPreRollVideoParameters;
    /**
     * extractPreRollVideoData does not read this field, so a master with only an audio URL and no
     * video ids still gets null from that method.
     */
    private String adPreRollAudioUrl;
    /**
     * The int settings are 0 until set; this class gives no meaning to their values.
     */
    private int preRollAudioVideo;
    private int preRollAudioVideoRestartTimeout;
    private int adPrerollVideoLibType;

    public String getAdPreRollVideoSiteId() {
        return adPreRollVideoSiteId;
    }

    public void setAdPreRollVideoSiteId(String adPreRollVideoSiteId) {
        this.adPreRollVideoSiteId = adPreRollVideoSiteId;
    }

    public String getAdPreRollVideoPartnerId() {
        return adPreRollVideoPartnerId;
    }

    public void setAdPreRollVideoPartnerId(String adPreRollVideoPartnerId) {
        this.adPreRollVideoPartnerId = adPreRollVideoPartnerId;
    }

    public String getAdPreRollVideoParameters() {
        return adPreRollVideoParameters;
    }

    public void setAdPreRollVideoParameters(String adPreRollVideoParameters) {
        this.adPreRollVideoParameters = adPreRollVideoParameters;
    }

    public String getAdPreRollAudioUrl() {
        return adPreRollAudioUrl;
    }

    public void setAdPreRollAudioUrl(String adPreRollAudioUrl) {
        this.adPreRollAudioUrl = adPreRollAudioUrl;
    }

    public int getPreRollAudioVideo() {
        return preRollAudioVideo;
    }

    public void setPreRollAudioVideo(int preRollAudioVideo) {
        this.preRollAudioVideo = preRollAudioVideo;
    }

    public int getPreRollAudioVideoRestartTimeout() {
        return preRollAudioVideoRestartTimeout;
    }

    public void setPreRollAudioVideoRestartTimeout(int preRollAudioVideoRestartTimeout) {
        this.preRollAudioVideoRestartTimeout = preRollAudioVideoRestartTimeout;
    }

    public void setAdPrerollVideoLibType(int adPrerollVideoLibType) {
        this.adPrerollVideoLibType = adPrerollVideoLibType;
    }

    public int getAdPrerollVideoLibType() {
        return adPrerollVideoLibType;
    }

    /**
     * Extract AdInterstitial object from containing preRollVideo data
     *
     * @return AdInterstitialData or null if no valid preroll data
     */
    public AdInterstitialData extractPreRollVideoData() {
        // TextUtils.isEmpty treats null and "" alike, so a missing or empty site id or partner id
        // yields null. Parameters and library type are not checked and may be null or 0 in the
        // returned data.
        if (!TextUtils.isEmpty(adPreRollVideoSiteId) && !TextUtils.isEmpty(adPreRollVideoPartnerId)) {
            AdInterstitialData data = new AdInterstitialData();
            // Marked load-complete at once, since every value is copied from this object's fields
            // in the same call.
            data.setLoadComplete(true);
            data.setPartnerId(adPreRollVideoPartnerId);
            data.setSiteId(adPreRollVideoSiteId);
            data.setAdLibType(adPrerollVideoLibType);
            data.setParameters(adPreRollVideoParameters);
            return data;
        } else {
            return null;
        }
    }

}
