/*
 * Reads a reply whose root holds a set_station_text_msg_srv object and copies its rtn_msg and
 * rtn_code strings into a new TextStation. Malformed text is logged, and an empty TextStation is
 * returned.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.TextStation;
import com.axhive.logging.LogFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class TextStationParser implements Parser<TextStation>
{
    private static final String ROOT = "set_station_text_msg_srv";
    private static final String CODE = "rtn_code";
	private static final String MESSAGE = "rtn_msg";

    @Override
    public TextStation parse(String responseText)
    {
        TextStation station = new TextStation();

		try
		{
            JSONObject root = new JSONObject(responseText);
            // getJSONObject throws when the key is missing, so such replies also end in the catch.
            JSONObject str = root.getJSONObject(ROOT);

			station.setMessage(str.optString(MESSAGE));
            station.setCode(str.optString(CODE));
		}
		catch(JSONException e)
		{
			LogFactory.get().e(TextStationParser.class, "Parsing error", e);
		}

		System.gc();
		return station;
    }
}
