/*
 * Builds a CarouselCellItem from JSON, copying the cell id, image details, text and action target
 * as strings with empty defaults. parse handles a raw string and hands it to parseJson.
 * CarouselCellMasterParser also calls parseJson for each element of its items array. Empty or
 * malformed input is logged and a blank item is returned.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.CarouselCellItem;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class CarouselCellItemParser implements Parser<CarouselCellItem> {

    public void parseJson(CarouselCellItem cell, JSONObject jsonItem) {
        if (jsonItem != null) {
            cell.setCellId(jsonItem.optString("cell_id", ""));
            cell.setCellImg(jsonItem.optString("cell_img", ""));
            // Width and height are read as strings, so a numeric value such as 120 is stored as
            // the text 120.
            cell.setCellImageWidth(jsonItem.optString("cell_img_width", ""));
            cell.setCellImageHeight(jsonItem.optString("cell_img_height", ""));
            cell.setCellImgMd5(jsonItem.optString("cell_img_md5", ""));
            cell.setCellText(jsonItem.optString("cell_text", ""));
            cell.setCellAtnUrl(jsonItem.optString("cell_atn_url", ""));
            cell.setCellAtnDest(jsonItem.optString("cell_atn_dest", ""));
        }
    }

    @Override
    public CarouselCellItem parse(String data) {
        CarouselCellItem cell = new CarouselCellItem();

        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject json = new JSONObject(data);
                parseJson(cell, json);
            } catch (JSONException ex) {
                LogFactory.get().e(CarouselCellItemParser.class, "CarouselCellItemParser error ", ex);
            }
        }
        else {
            LogFactory.get().e(CarouselCellItemParser.class, "CarouselCellItemParser error: Input data is empty!");
        }

        System.gc();
        return cell;
    }
}
