/*
 * Maps one JSON object of the current-items feed onto a CurrentMasterItem. Every field is copied
 * as a string with an empty-string default, including image sizes and the colour and alpha values,
 * which stay unconverted text. The original text is kept via setJsonData, and the model is flagged
 * loaded once all fields are copied. Empty input or text that is not a JSON object returns a fresh
 * item with neither the raw text nor the loaded flag set.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.CurrentMasterItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CurrentMasterItem Json parser.
 * 
 */
public class CurrentMasterItemParser implements Parser<CurrentMasterItem> {
	
	@Override
	public CurrentMasterItem parse(final String data) {
		CurrentMasterItem model = new CurrentMasterItem();
		// Empty or null input skips parsing without logging and returns the blank model.
		if (!TextUtils.isEmpty(data)) {
			try {
				JSONObject jsonObject = new JSONObject(data);
				// Stored before any field is read. Once the constructor succeeds, none of the opt
				// calls can throw, so the text and the fields are always set together.
				model.setJsonData(data);
				model.setSliderCellId(jsonObject.optString("slider_cell_id", ""));
				model.setCellImageUrl(jsonObject.optString("cell_img", ""));
				model.setCellImageMd5(jsonObject.optString("cell_img_md5", ""));
				model.setCellImageWidth(jsonObject.optString("cell_img_width", ""));
				model.setCellImageHeight(jsonObject.optString("cell_img_height", ""));
				model.setLine1(jsonObject.optString("line1", ""));
				model.setLine1Color(jsonObject.optString("line1_color", ""));
				model.setLine1Alpha(jsonObject.optString("line1_alpha", ""));
				model.setLine2(jsonObject.optString("line2", ""));
				model.setLine2Color(jsonObject.optString("line2_color", ""));
				model.setLine2Alpha(jsonObject.optString("line2_alpha", ""));
				model.setLine3(jsonObject.optString("line3", ""));
				model.setLine3Color(jsonObject.optString("line3_color", ""));
				model.setLine3Alpha(jsonObject.optString("line3_alpha", ""));
				model.setLine4(jsonObject.optString("line4", ""));
				model.setLine4Color(jsonObject.optString("line4_color", ""));
				model.setLine4Alpha(jsonObject.optString("line4_alpha", ""));
				model.setCellBarImageUrl(jsonObject.optString("cell_bar_img", ""));
				model.setCellBarImageMd5(jsonObject.optString("cell_bar_img_md5", ""));
				model.setCellBarImageWidth(jsonObject.optString("cell_bar_img_width", ""));
				model.setCellBarImageHeight(jsonObject.optString("cell_bar_img_height", ""));
				// The cell_atn_* keys fill the CellAtm* setters, so a search by key name will not
				// find these setters.
				model.setCellAtmImageUrl(jsonObject.optString("cell_atn_img", ""));
				model.setCellAtmImageMd5(jsonObject.optString("cell_atn_img_md5", ""));
				model.setCellAtmImageWidth(jsonObject.optString("cell_atn_img_width", ""));
				model.setCellAtmImageHeight(jsonObject.optString("cell_atn_img_height", ""));
				model.setCellAtmType(jsonObject.optString("cell_atn_type", ""));
				model.setCellAtmUrl(jsonObject.optString("cell_atn_url", ""));
				model.setCellType(jsonObject.optString("cell_type", ""));
				// The merc_* keys fill the Merchant* setters.
				model.setMerchantSourceId(jsonObject.optString("merchant_source_id", ""));
				model.setMerchantSongUrl(jsonObject.optString("merc_song_url", ""));
				model.setMerchantAlbumUrl(jsonObject.optString("merc_album_url", ""));
				model.setMerchantArtistUrl(jsonObject.optString("merc_artist_url", ""));
				model.setMerchantVideoUrl(jsonObject.optString("merc_video_url", ""));
				model.setLyricsUrl(jsonObject.optString("lyrics_url", ""));
				model.setCellMd5(jsonObject.optString("cell_md5", ""));
				// Set only when the text parsed, so callers can use the flag to tell a real item
				// from the blank fallback.
				model.setLoadComplete(true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		System.gc();
		return model;
	}
}
