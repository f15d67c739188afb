/*
 * Builds one BreakingNewsItem from a JSON string, keeping the raw string along with the audio,
 * image, time and lines fields. loadComplete is set only after every field and line has been read.
 * If an exception occurs, it stays unset, while the fields already read stay filled.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BreakingNewsItemJsonParser implements Parser<BreakingNewsItem>
{
    @Override
    public BreakingNewsItem parse(String data)
    {
        BreakingNewsItem news = new BreakingNewsItem();

        if (!TextUtils.isEmpty(data))
        {
            try
            {
                JSONObject json = new JSONObject(data);
                news.setJsonData(data);

                news.setAudioId(json.optString("audio_id", ""));
                news.setAudioUrl(json.optString("audio_url", ""));
                news.setImageUrl(json.optString("image_url", ""));
                news.setImageMd5(json.optString("image_md5", ""));
                // This call passes no default, and in org.json the one-argument optString returns
                // an empty string for a missing key.
                news.setTime(json.optString("time"));

                JSONArray jsonLines = json.optJSONArray("lines");

                if (jsonLines != null)
                {
                    for (int i = 0; i < jsonLines.length(); i++)
                    {
                        // An element that cannot be read as a string throws JSONException. The
                        // catch below logs it, so loadComplete is not set, and the lines added
                        // before it remain.
                        String line = jsonLines.getString(i);
                        news.getLines().add(line);
                    }
                }

                news.setLoadComplete(true);
            }
            catch (JSONException ex)
            {
                LogFactory.get().e(BreakingNewsItem.class, "BreakingNewsItem Json Parser error ", ex);
            }
        }

        System.gc();
        return news;
    }
}
