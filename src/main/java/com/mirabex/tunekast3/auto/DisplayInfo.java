/*
 * Holds what Android Auto shows for one item: setters fill it, and toMediaDescription, toMetadata
 * and toPlaybackState turn it into the media session's types. The defaults describe an idle item
 * that offers only play, with unknown position and no duration. Browse descriptions prefer the
 * icon URL and metadata prefers the image URL, each falling back to the other.
 * fromAudioServiceState replaces both state and actions at once through AutoUiController. The
 * static helpers turn session objects into log text and accept null.
 */
package com.mirabex.tunekast3.auto;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

/**
 * What Android Auto shows for one media item or for the item playing: id, texts, pictures and
 * playback state, turned into the media session's description, metadata and playback state.
 */
public class DisplayInfo {

    /**
     * The only field fixed at construction; every other value can change through setters.
     */
    private final String mediaId;
    private String title;
    private String subTitle;
    private String iconUrl;
    private Bitmap iconBitmap;
    private String imageUrl;
    /**
     * Until changed, the item offers play and nothing else.
     */
    private long playActions = PlaybackStateCompat.ACTION_PLAY;
    private int playState = PlaybackStateCompat.STATE_NONE;
    private long playPosition = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
    /**
     * Any value of zero or below means no duration: toMetadata writes a duration only when it is
     * above zero.
     */
    private long playDuration = -1;

    public DisplayInfo(String mediaId) {
        this.mediaId = mediaId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    /** Small picture of a menu item */
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    /** Picture of the item playing (album art) */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPlayActions(long playActions) {
        this.playActions = playActions;
    }

    public void setPlayState(int playState) {
        this.playState = playState;
    }

    /** ms */
    public void setPlayPosition(long playPosition) {
        this.playPosition = playPosition;
    }

    /** ms */
    public void setPlayDuration(long playDuration) {
        this.playDuration = playDuration;
    }

    /**
     * State and actions from an audio service state (AudioServiceController raw state)
     */
    public void fromAudioServiceState(int audioServiceState) {
        // Overwrites any earlier setPlayState and setPlayActions, so call those after this to
        // change a single value.
        playState = AutoUiController.audioServiceStateToPlayBackState(audioServiceState);
        playActions = AutoUiController.audioServiceStateToPlayBackActions(audioServiceState);
    }

    public MediaDescriptionCompat toMediaDescription() {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(title)
                .setSubtitle(subTitle);
        if (iconBitmap != null) {
            builder.setIconBitmap(iconBitmap);
        }
        // A non-empty iconUrl wins; with iconUrl empty and imageUrl "a.jpg" the description's icon
        // URI is "a.jpg", and with both empty no icon URI is set.
        String icon = !TextUtils.isEmpty(iconUrl) ? iconUrl : imageUrl;
        if (!TextUtils.isEmpty(icon)) {
            builder.setIconUri(Uri.parse(icon));
        }
        return builder.build();
    }

    public MediaMetadataCompat toMetadata() {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, subTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subTitle);
        // The reverse of the description's choice: album art prefers imageUrl and falls back to
        // iconUrl.
        String art = !TextUtils.isEmpty(imageUrl) ? imageUrl : iconUrl;
        if (!TextUtils.isEmpty(art)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, art);
            // The same URI goes under both the album art and the display icon keys.
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, art);
        }
        if (iconBitmap != null) {
            // A bitmap is added next to, not instead of, any art URI.
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, iconBitmap);
        }
        if (playDuration > 0) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, playDuration);
        }
        return builder.build();
    }

    public PlaybackStateCompat toPlaybackState() {
        // Speed 1.0 and the elapsed-realtime timestamp let the session move the shown position
        // forward from the moment this state was built.
        return new PlaybackStateCompat.Builder()
                .setActions(playActions)
                .setState(playState, playPosition, 1.0f, SystemClock.elapsedRealtime())
                .build();
    }

    /**
     * Both log helpers return a fixed "<null>" text for a null argument instead of throwing.
     */
    public static String playBackToString(PlaybackStateCompat state) {
        if (state == null) {
            return "PlaybackState: <null>";
        }
        return "PlaybackState: state=" + state.getState() + ", position=" + state.getPosition()
                + ", actions=" + state.getActions();
    }

    public static String mediaMetadataToString(MediaMetadataCompat metadata) {
        if (metadata == null) {
            return "MediaMetadata: <null>";
        }
        return "MediaMetadata: id=" + metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                + ", title=" + metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                + ", subtitle=" + metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE)
                + ", art=" + metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
    }

    @Override
    public String toString() {
        // Only id, title and subtitle appear; pictures and playback values are left out.
        return "DisplayInfo{" + mediaId + ", " + title + ", " + subTitle + "}";
    }
}
