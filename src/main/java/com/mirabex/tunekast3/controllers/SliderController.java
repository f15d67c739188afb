/*
 * Holds only public string constants naming slider cell action types, such as normal, video,
 * audio, web and the numbered web variants, with no state or behaviour. Each constant is a
 * distinct string, so code matching an action type has to handle each one separately.
 */
package com.mirabex.tunekast3.controllers;

public class SliderController {

    public static final String CELL_ATN_TYPE_NORMAL = "normal";

    public static final String CELL_ATN_TYPE_VIDEO_EPISODE = "play_video";

    public static final String CELL_ATN_TYPE_VIDEO = "video";

    public static final String CELL_ATN_TYPE_PLAY_AUDIO = "play_audio";

    public static final String CELL_ATN_TYPE_AUDIO = "audio";

    public static final String CELL_ATN_TYPE_SONG_INFO = "song_info";

    public static final String CELL_ATN_TYPE_WEB = "web";

    public static final String CELL_ATN_TYPE_WEBVIEW = "webview";

    public static final String CELL_ATN_TYPE_EXTERNAL = "external";

    public static final String CELL_ATN_TYPE_YOUTUBE_EPISODE = "video_episode";

    public static final String CELL_ATN_TYPE_MEDIA = "media";

    public static final String CELL_ATN_TYPE_WEB1 = "web1";

    public static final String CELL_ATN_TYPE_WEB2 = "web2";

    public static final String CELL_ATN_TYPE_WEB3 = "web3";

    public static final String CELL_ATN_TYPE_WEB4 = "web4";
}
