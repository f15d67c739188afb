/*
 * Turns a JSON string into an AdCellMaster that holds layout strings and a list of AdCellItem
 * entries. parse keeps the raw string on the model, then parseJson reads the layout fields. It
 * passes each element of the items array to the injected AdCellItemParser's parseJson.
 * setLoadComplete(true) is called only when parseJson receives a non-null object, so a model
 * returned after empty or malformed input never has it called.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.AdCellItem;
import com.mirabex.tunekast3.models.AdCellMaster;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdCellMasterParser implements Parser<AdCellMaster>
{
    /**
     * Filled by Guice injection, and parseJson depends on it, so this parser must be obtained from
     * the injector rather than built with new.
     */
    @Inject
    private AdCellItemParser adCellItemParser;

    public void parseJson(AdCellMaster cell, JSONObject jsonData)
    {
        if (jsonData != null)
        {
            cell.setTitleLayout(jsonData.optString("layout_title", ""));
            cell.setLayoutMoreDest(jsonData.optString("layout_more_dest", ""));
            cell.setLayoutMoreUrl(jsonData.optString("layout_more_url", ""));

            JSONArray jsonItems = jsonData.optJSONArray("items");
            if (jsonItems != null)
            {
                for (int i = 0; i < jsonItems.length(); i++)
                {
                    AdCellItem item = new AdCellItem();
                    adCellItemParser.parseJson(item, jsonItems.optJSONObject(i));
                    cell.addItem(item);
                }
            }

            cell.setLoadComplete(true);
        }
    }

    @Override
    public AdCellMaster parse(String data)
    {
        AdCellMaster cell = new AdCellMaster();
        if (!TextUtils.isEmpty(data))
        {
            try
            {
                JSONObject json = new JSONObject(data);
                // The raw string is stored only after new JSONObject succeeds, so malformed input
                // never reaches setJsonData.
                cell.setJsonData(data);
                parseJson(cell, json);
            }
            catch (JSONException ex)
            {
                LogFactory.get().e(AdCellMasterParser.class, "AdCellMasterParser Parser error ", ex);
            }
        }
        else
        {
            LogFactory.get().e(AdCellMasterParser.class, "AdCellMasterParser Parser error: Input data is empty!");
        }

        System.gc();
        return cell;
    }
}
