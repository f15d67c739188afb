/*
 * Builds a CarouselCellMaster from a JSON string whose items array holds carousel cells. parse
 * stores the raw string once it parses. parseJson then creates one CarouselCellItem per array
 * element through the injected item parser and marks the master loaded.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.CarouselCellItem;
import com.mirabex.tunekast3.models.CarouselCellMaster;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarouselCellMasterParser implements Parser<CarouselCellMaster> {
    @Inject
    private CarouselCellItemParser carouselCellItemParser;

    public void parseJson(CarouselCellMaster cell, JSONObject jsonData) {
        if (jsonData != null) {
            JSONArray jsonItems = jsonData.optJSONArray("items");
            if (jsonItems != null) {
                for (int i = 0; i < jsonItems.length(); i++) {
                    CarouselCellItem item = new CarouselCellItem();
                    // An element that is not an object reaches parseJson as null, which the item
                    // parser skips. A blank item is still added, so the item count always matches
                    // the array length.
                    carouselCellItemParser.parseJson(item, jsonItems.optJSONObject(i));
                    cell.addItem(item);
                }
            }

            cell.setLoadComplete(true);
        }
    }

    @Override
    public CarouselCellMaster parse(String data) {
        CarouselCellMaster cell = new CarouselCellMaster();
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject json = new JSONObject(data);
                cell.setJsonData(data);
                parseJson(cell, json);
            } catch (JSONException ex) {
                LogFactory.get().e(PageMasterParser.class, "CarouselMasterItem Parser error ", ex);
            }
        }
        else {
            LogFactory.get().e(PageMasterParser.class, "CarouselMasterItem Parser error: Input data is empty!");
        }

        System.gc();
        return cell;
    }
}
