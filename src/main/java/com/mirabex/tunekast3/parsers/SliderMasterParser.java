/*
 * Parses a slider response into a SliderMaster: top-level display and polling settings, then up to
 * a configured number of cells from the items array, each copied into a SliderMasterItem. The raw
 * text is stored as soon as it is valid JSON. The cell cap comes from the injected Config, with 15
 * used when the property cannot be read as an integer. Blank input returns an empty SliderMaster;
 * malformed JSON prints the error and returns an empty SliderMaster that is not marked load
 * complete.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.SliderMasterItem;
import com.mirabex.tunekast3.utils.Config;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SliderMasterParser implements Parser<SliderMaster> {

	/**
	 * Injected; parse reads maxSliderItems from it on every call.
	 */
	@Inject
	private Config config;

    @Override
    public SliderMaster parse(String resultParam) {
        SliderMaster sliderMaster = new SliderMaster();

        if (!TextUtils.isEmpty(resultParam)) {
            try {
                JSONObject obj = new JSONObject(resultParam);
                sliderMaster.setJsonData(resultParam);
                {

                    sliderMaster.setSliderId(obj.optString("slider_id", ""));
                    sliderMaster.setCity(obj.optString("city", ""));
                    sliderMaster.setState(obj.optString("state", ""));
                    sliderMaster.setDateTime(obj.optString("datetime", ""));
                    sliderMaster.setSliderType(obj.optString("slider_type", ""));
                    sliderMaster.setSecondContent(obj.optString("s_content", ""));
                    sliderMaster.setViewType(obj.optString("view_type", ""));
                    sliderMaster.setPauseDuration(obj.optString("pause_duration", ""));
                    sliderMaster.setContOnInteract(obj.optString("cont_on_interact", ""));
                    sliderMaster.setPauseOnInteract(obj.optString("pause_on_interact", ""));
                    // poll is given in seconds and stored in milliseconds: 30 becomes 30000, and a
                    // missing or non-numeric value gives 0.
                    sliderMaster.setPollingTime(obj.optInt("poll", 0) * 1000);
                    sliderMaster.setPollingUrl(obj.optString("poll_url", ""));
					sliderMaster.setItemsMD5(obj.optString("items_md5", ""));
                    JSONArray array = obj.optJSONArray("items");

                    // Fallback cap, kept when the property is absent, not a number, or the lookup
                    // throws; the catch below covers any exception, not only number format errors,
                    // so a bad setting never aborts the parse.
                    int maxItems = 15;
                    try{
                        maxItems = Integer.parseInt(config.getProperty("maxSliderItems"));
                    } catch(Exception ex) {
                        LogFactory.get().w(SliderMasterParser.class, "can't convert maxSliderItems", ex);
                    }

                    if (array != null) {
                        // The cap limits indices, not added cells: with 20 entries and a cap of
                        // 15, only entries 0 to 14 are examined, and a null or non-object entry
                        // among them is skipped without a later entry taking its place. A zero or
                        // negative cap yields no cells.
                        for (int indx = 0; indx < Math.min(array.length(),maxItems); indx++) {
                            SliderMasterItem sliderItem = new SliderMasterItem();
                            JSONObject elementObj = array.optJSONObject(indx);

                            if (elementObj != null) {
                                // Every cell field is read as a string defaulting to empty,
                                // including sizes and alpha values.
                                sliderItem.setSliderCellId(elementObj.optString("slider_cell_id", ""));
                                sliderItem.setCellImg(elementObj.optString("cell_img", ""));
                                sliderItem.setCellImgMd5(elementObj.optString("cell_img_md5", ""));
                                sliderItem.setCellImgWidth(elementObj.optString("cell_img_width", ""));
                                sliderItem.setCellImgHeight(elementObj.optString("cell_img_height", ""));
                                sliderItem.setLine1(elementObj.optString("line1", ""));
                                sliderItem.setLine1Color(elementObj.optString("line1_color", ""));
                                sliderItem.setLine1Alpha(elementObj.optString("line1_alpha", ""));
                                sliderItem.setLine2(elementObj.optString("line2", ""));
                                sliderItem.setLine2Color(elementObj.optString("line2_color", ""));
                                sliderItem.setLine2Alpha(elementObj.optString("line2_alpha", ""));
                                sliderItem.setLine3(elementObj.optString("line3", ""));
                                sliderItem.setLine3Color(elementObj.optString("line3_color", ""));
                                sliderItem.setLine3Alpha(elementObj.optString("line3_alpha", ""));
                                sliderItem.setLine4(elementObj.optString("line4", ""));
                                sliderItem.setLine4Color(elementObj.optString("line4_color", ""));
                                sliderItem.setLine4Alpha(elementObj.optString("line4_alpha", ""));
                                sliderItem.setCellBarImg(elementObj.optString("cell_bar_img", ""));
                                sliderItem.setCellBarImgMd5(elementObj.optString("cell_bar_img_md5", ""));
                                sliderItem.setCellBarImgWidth(elementObj.optString("cell_bar_img_width", ""));
                                sliderItem.setCellBarImgHeight(elementObj.optString("cell_bar_img_height", ""));
                                sliderItem.setCellAtnImg(elementObj.optString("cell_atn_img", ""));
                                sliderItem.setCellAtnImgMd5(elementObj.optString("cell_atn_img_md5", ""));
                                sliderItem.setCellAtnImgWidth(elementObj.optString("cell_atn_img_width", ""));
                                sliderItem.setCellAtnImgHeigh(elementObj.optString("cell_atn_img_height", ""));
                                sliderItem.setCellAtnType(elementObj.optString("cell_atn_type", ""));
                                sliderItem.setCellAtnUrl(elementObj.optString("cell_atn_url", ""));
                                sliderItem.setCellType(elementObj.optString("cell_type", ""));
                                sliderItem.setCellMd5(elementObj.optString("cell_md5", ""));
                                // Cells are added in array order, so the slider keeps the order of
                                // the response.
                                sliderMaster.addSliderMenuItem(sliderItem);
                            }
                        }
                    }
                    // Reached for any valid JSON object, even one with no items, since every read
                    // above uses opt methods that do not throw.
                    sliderMaster.setLoadComplete(true);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        System.gc();
        return sliderMaster;
    }
}
