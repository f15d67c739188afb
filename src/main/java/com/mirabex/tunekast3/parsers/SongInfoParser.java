/*
 * Turns a JSON response string into a SongInfo. Flat string fields are read from the root object,
 * along with a numbered song list nested under album_song.items. A SongInfo is returned on every
 * call, even for empty or malformed input. Its load-complete flag is set only when the text parsed
 * as a JSON object.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.SongInfo;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class SongInfoParser implements Parser<SongInfo>
{
    /**
     * Keys read from the root JSON object, except ITEMS_ATTR, which is looked up inside the
     * album_song object.
     */
    private static final String SONG_ID_ATTR = "song_id";
    private static final String ARTIST_ID_ATTR = "artist_id";
    private static final String ALBUM_ID_ATTR = "album_id";
    private static final String COVER_ART_ATTR = "cover_art";
    private static final String PAGE_NAME_ATTR = "page_name";

    private static final String LINE_1_ATTR = "line1";
    private static final String LINE_2_ATTR = "line2";
    private static final String LINE_3_ATTR = "line3";
    private static final String LINE_4_ATTR = "line4";
    private static final String LINE_5_ATTR = "line5";
    private static final String LINE_6_ATTR = "line6";
    private static final String ALBUM_SONG_ATTR ="album_song";
    private static final String ITEMS_ATTR = "items";
    private static final String LINE_7_ATTR = "line7";
    private static final String LINE_8_ATTR = "line8";
    private static final String ALBUM_REVIEW_ATTR = "album_review";
    private static final String LYRICS_URL_ATTR = "lyrics_url";
    private static final String AUDIO_URL_ATTR = "audio_url";
    private static final String VIDEO_URL_ATTR = "video_url";
    private static final String MERCHANT_NAME_ATTR = "merchant_name";
    private static final String MERCHANT_SOURCE_ID_ATTR = "merchant_source_id";
    private static final String MERC_SONG_URL_ATTR = "merc_song_url";
    private static final String MERC_ALBUM_URL_ATTR = "merc_album_url";
    private static final String MERC_ARTIST_URL_ATTR = "merc_artist_url";
    private static final String MERC_VIDEO_URL_ATTR = "merc_video_url";
    private static final String TIME_TAKEN_ATTR = "time_taken";
    private static final String URL_ATTR = "internal_url";

    /**
     * Null or empty input skips parsing and yields a fresh SongInfo with no raw JSON stored and
     * load-complete left unset.
     */
    @Override public SongInfo parse(String responseText)
    {
        SongInfo songInfo = new SongInfo();

        if(!TextUtils.isEmpty(responseText))
        {
            try
            {
                // Only this constructor can throw here. Malformed text jumps to the catch before
                // any setter runs, so the returned object stays at its defaults.
                JSONObject jsonRoot = new JSONObject(responseText);

                // The raw text is stored only after it has parsed as a JSON object.
                songInfo.setJsonData(responseText);

                // On Android, optString without a fallback already returns "" for a missing key,
                // so the explicit "" defaults behave the same. Non-string values are converted to
                // text, so a numeric 42 becomes "42".
                songInfo.setSongId(jsonRoot.optString(SONG_ID_ATTR, ""));
                songInfo.setArtistId(jsonRoot.optString(ARTIST_ID_ATTR));
                songInfo.setAlbumId(jsonRoot.optString(ALBUM_ID_ATTR));
                songInfo.setCoverArt(jsonRoot.optString(COVER_ART_ATTR));
                songInfo.setPageName(jsonRoot.optString(PAGE_NAME_ATTR, ""));
                songInfo.setLine1(jsonRoot.optString(LINE_1_ATTR));
                songInfo.setLine2(jsonRoot.optString(LINE_2_ATTR));
                songInfo.setLine3(jsonRoot.optString(LINE_3_ATTR));
                songInfo.setLine4(jsonRoot.optString(LINE_4_ATTR));
                songInfo.setLine5(jsonRoot.optString(LINE_5_ATTR));
                songInfo.setLine6(jsonRoot.optString(LINE_6_ATTR));
                songInfo.setLine7(jsonRoot.optString(LINE_7_ATTR));

                // A missing album_song or items object, or one that is not an object, just leaves
                // the song list empty.
                JSONObject albumSongObj = jsonRoot.optJSONObject(ALBUM_SONG_ATTR);
                if(albumSongObj != null)
                {
                    JSONObject itemsObj = albumSongObj.optJSONObject(ITEMS_ATTR);
                    if(itemsObj != null)
                    {
                        // Keys are probed as "1", "2", "3" and so on, stopping at the first gap.
                        // Keys "1", "2", "4" add two songs, and a key "0" is never read. Songs are
                        // added in numeric key order.
                        for (Integer i = 1; itemsObj.has(i.toString()); i++)
                        {
                            songInfo.addSong(itemsObj.optString(i.toString()));
                        }
                    }
                }

                songInfo.setLine8(jsonRoot.optString(LINE_8_ATTR));
                songInfo.setAlbumReview(jsonRoot.optString(ALBUM_REVIEW_ATTR, ""));
                songInfo.setLyricsUrl(jsonRoot.optString(LYRICS_URL_ATTR, ""));
                songInfo.setAudioUrl(jsonRoot.optString(AUDIO_URL_ATTR, ""));
                songInfo.setVideoUrl(jsonRoot.optString(VIDEO_URL_ATTR, ""));
                songInfo.setMerchantName(jsonRoot.optString(MERCHANT_NAME_ATTR, ""));
                songInfo.setMerchantSourceId(jsonRoot.optString(MERCHANT_SOURCE_ID_ATTR, ""));
                songInfo.setMercSongUrl(jsonRoot.optString(MERC_SONG_URL_ATTR, ""));
                songInfo.setMercAlbumUrl(jsonRoot.optString(MERC_ALBUM_URL_ATTR, ""));
                songInfo.setMercArtistUrl(jsonRoot.optString(MERC_ARTIST_URL_ATTR, ""));
                songInfo.setMercVideoUrl(jsonRoot.optString(MERC_VIDEO_URL_ATTR, ""));
                songInfo.setTimeTaken(jsonRoot.optString(TIME_TAKEN_ATTR, ""));
                songInfo.setUrl(jsonRoot.optString(URL_ATTR, ""));

                // Reached only when no JSONException was thrown, so it marks a fully read
                // response.
                songInfo.setLoadComplete(true);
            }
            catch (JSONException e)
            {
                // The error is logged and not rethrown, so callers must check the load-complete
                // flag to detect failure.
                LogFactory.get().e(SongInfoParser.class, "Parsing error", e);
            }
        }

        // This is only a request to the runtime, and it is made on every call whatever the
        // outcome.
        System.gc();

        // Never null, so callers need no null check.
        return songInfo;
    }
}
