/*
 * Builds an AdCellItem from a JSON object string by filling five ad display fields, each
 * defaulting to an empty string. parse wraps the string in a JSONObject and hands it to parseJson,
 * which other parsers can also call directly on an object they have already parsed. On empty or
 * malformed input the error is logged and a blank item is still returned.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.AdCellItem;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class AdCellItemParser implements Parser<AdCellItem>
{
    /**
     * Returns without doing anything when cell is null. Every setter is called even when its key
     * is absent, so a missing key overwrites that field with an empty string.
     */
    public void parseJson(AdCellItem cell, JSONObject jsonData)
    {
        if (cell != null)
        {
            cell.setAdDisplayParameters(jsonData.optString("ad_display_parameters", ""));
            cell.setAdDisplayPartnerId(jsonData.optString("ad_display_partner_id", ""));
            cell.setAdDisplayPoll(jsonData.optString("ad_display_poll", ""));
            cell.setAdDisplaySiteId(jsonData.optString("ad_display_site_id", ""));
            cell.setAdType(jsonData.optString("ad_type", ""));
        }
    }

    @Override
    public AdCellItem parse(String data)
    {
        AdCellItem cell = new AdCellItem();

        if (!TextUtils.isEmpty(data))
        {
            try
            {
                parseJson(cell, new JSONObject(data));
            }
            catch (JSONException ex)
            {
                LogFactory.get().e(AdCellItemParser.class, "AddCellItemParser error ", ex);
            }
        }
        else
        {
            LogFactory.get().e(AdCellItemParser.class, "AddCellItemParser error: Input data is empty!");
        }

        System.gc();
        return cell;
    }
}
