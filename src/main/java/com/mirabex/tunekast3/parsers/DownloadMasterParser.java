/*
 * Reads a stored list of downloads. Each element of the items array becomes a DownloadItem through
 * the injected DownloadItemParser.deserialize and is appended to the model's item list. The model
 * is marked loaded after the loop. Empty input returns a blank model without logging.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.DownloadMaster;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadMasterParser implements Parser<DownloadMaster> {
    @Inject
    private DownloadItemParser downloadItemParser;

    @Override
    public DownloadMaster parse(final String data) {
        DownloadMaster model = new DownloadMaster();
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                JSONArray itemsArray = jsonObject.optJSONArray("items");
                DownloadItem item;
                JSONObject itemJsonObject;
                // A missing items key still yields an empty model that is marked loaded.
                if (itemsArray != null) {
                    for (int i = 0; i < itemsArray.length(); i++) {
                        itemJsonObject = (JSONObject) itemsArray.get(i);
                        // Passing null makes the item parser create a new DownloadItem for each
                        // element.
                        item = downloadItemParser.deserialize(itemJsonObject, null);
                        model.getItems().add(item);
                    }
                }
                model.setLoadComplete(true);
            } catch (JSONException e) {
                LogFactory.get().e(DownloadMasterParser.class, "Parser error", e);
            }
        }

        System.gc();
        return model;
    }
}
