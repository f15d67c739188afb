/*
 * Converts a Playlist page to JSON and back. doDeserialize reads page, ad and paging fields and
 * then packs the flat "items" array into PlaylistCell pairs. doSerialize writes the same keys and
 * flattens the cells back into one array. The public serialize and deserialize run the base class
 * steps first and then pass the result through TestingHelper, whose return value is what callers
 * receive.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.PlaylistCell;
import com.mirabex.tunekast3.models.PlaylistItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistParser extends SimpleJsonParserSerializer<Playlist> {

    /**
     * Filled in by RoboGuice when ParserFactory registers this parser.
     */
    @Inject private TestingHelper testingHelper;

    @Override protected Playlist newModel() {
        return new Playlist();
    }

    @Override public JSONObject serialize(Playlist playlist, JSONObject jsonObject) {
        JSONObject result = super.serialize(playlist, jsonObject);
        // The value returned by prepareTestData replaces the serialized object, so that is what
        // callers get.
        return testingHelper.prepareTestData(2075, result, playlist);
    }

    @Override public Playlist deserialize(JSONObject jsonObject, Playlist playlist) {
        Playlist result = super.deserialize(jsonObject, playlist);
        // As in serialize, the object returned here is the helper's result, not necessarily the
        // base class's result.
        return testingHelper.prepareTestData(2076, result, jsonObject);
    }

    @Override protected void doDeserialize(Playlist playlist, JSONObject json) {
        playlist.setPageName(json.optString("page_name", ""));
        playlist.setPageTitle(json.optString("page_title", ""));
        deserializeAdProperties(playlist.getAdImageProperties(), "ad_interstitial_image_", json);
        deserializeAdProperties(playlist.getAdListProperties(), "ad_list_", json);

        // Both paging values are kept on the cells container rather than on the playlist itself.
        playlist.getCells().setNextItemsUrl(json.optString("nxt_lst_url", ""));
        playlist.getCells().setEol(json.optString("eol", ""));
        playlist.setUrl(json.optString("internal_url", ""));
        playlist.setStationName(json.optString("internal_stationName", ""));
        playlist.setTitle(json.optString("internal_title", ""));
        // Items are grouped in pairs, two per cell
        JSONArray itemArray = json.optJSONArray("items");
        // A missing "items" key leaves the cells untouched but still marks the load as complete.
        if (itemArray != null) {
            PlaylistCell cell = null;
            for (int i = 0; i < itemArray.length(); i++) {
                // Even indices open a new cell and odd indices complete it. Five items give cells
                // [0,1], [2,3] and [4,empty].
                switch (i % 2) {
                    case 0: {
                        cell = new PlaylistCell();
                        cell.setFirstPlaylistItem(getPlaylistItem(itemArray.optJSONObject(i)));
                        break;
                    }
                    case 1: {
                        // cell cannot be null here, because the even index just before always
                        // creates one.
                        cell.setSecondPlaylistItem(getPlaylistItem(itemArray.optJSONObject(i)));
                        // A cell is added only once it holds both items; an unpaired one is
                        // handled after the loop.
                        playlist.addPlaylistItem(cell);
                        cell = null;
                        break;
                    }
                }
            }
            // Catches the trailing cell when the array length is odd, so that cell has no second
            // item.
            if (cell != null) {
                playlist.addPlaylistItem(cell);
            }
        }
        // Set even when the array is absent.
        playlist.setLoadComplete(true);
    }

    @Override protected void doSerialize(JSONObject jObj, Playlist playlist) throws JSONException {
        jObj.put("page_name", playlist.getPageName());
        jObj.put("page_title", playlist.getPageTitle());
        serializeAdProperties(playlist.getAdImageProperties(), "ad_interstitial_image_", jObj);
        serializeAdProperties(playlist.getAdListProperties(), "ad_list_", jObj);

        jObj.put("eol", playlist.getCells().getEol());
        jObj.put("nxt_lst_url", playlist.getCells().getNextItemsUrl());
        jObj.put("internal_url", playlist.getUrl());
        jObj.put("internal_stationName", playlist.getStationName());
        jObj.put("internal_title", playlist.getTitle());

        // Writing the cells back out gives a flat list again. The [4,empty] cell writes one
        // object, so five items round-trip as five.
        JSONArray items = new JSONArray();
        for (PlaylistCell cell : playlist.getCells().getItems()) {
            playlistItemToJson(items, cell);
        }
        jObj.put("items", items);
    }

    /**
     * Returns null for a null or non-object element. That null becomes an empty slot in the cell,
     * which serialization then skips.
     */
    private PlaylistItem getPlaylistItem(JSONObject jpiObj) {
        PlaylistItem playlistItem = null;
        if (jpiObj != null) {
            playlistItem = new PlaylistItem();
            playlistItem.setPlaylistId(jpiObj.optString("playlist_id", ""));
            playlistItem.setSongId(jpiObj.optString("song_id", ""));
            playlistItem.setLine1(jpiObj.optString("line1", ""));
            playlistItem.setLine3(jpiObj.optString("line3", ""));
            playlistItem.setLine2(jpiObj.optString("line2", ""));
            playlistItem.setCoverArt(jpiObj.optString("cover_art", ""));
            playlistItem.setNextScreenUrl(jpiObj.optString("nxt_scrn_url", ""));
            playlistItem.setViewType(jpiObj.optString("view_type", ""));
            playlistItem.setLine4(jpiObj.optString("line4", ""));
            playlistItem.setLine5(jpiObj.optString("line5", ""));
        }
        return playlistItem;
    }

    /**
     * Each null half of a cell is left out, so the output array carries no null entries.
     */
    private void playlistItemToJson(JSONArray array, PlaylistCell cell) throws JSONException {
        if (cell.getFirstPlaylistItem() != null) {
            JSONObject json = playlistItemToJson(cell.getFirstPlaylistItem());
            if (json != null) {
                array.put(json);
            }
        }
        if (cell.getSecondPlaylistItem() != null) {
            JSONObject json = playlistItemToJson(cell.getSecondPlaylistItem());
            if (json != null) {
                array.put(json);
            }
        }
    }

    /**
     * Writes the same keys that getPlaylistItem reads.
     */
    private JSONObject playlistItemToJson(PlaylistItem item) throws JSONException {
        JSONObject json = null;
        if (item != null) {
            json = new JSONObject();
            json.put("playlist_id", item.getPlaylistId());
            json.put("song_id", item.getSongId());
            json.put("line1", item.getLine1());
            json.put("line2", item.getLine2());
            json.put("line3", item.getLine3());
            json.put("line4", item.getLine4());
            json.put("line5", item.getLine5());
            json.put("cover_art", item.getCoverArt());
            json.put("nxt_scrn_url", item.getNextScreenUrl());
            json.put("view_type", item.getViewType());
        }
        return json;
    }

}
