package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastItem;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a Podcast from a JSON response body. It never returns null: empty or malformed input
 * gives an empty Podcast that is not marked load-complete.
 */
public class PodcastParser implements Parser<Podcast> {

    @Inject
    private PodcastItemParser podcastItemParser;

    @Override
    public Podcast parse(String resultParam) {
        Podcast podcast = new Podcast();

        if (!TextUtils.isEmpty(resultParam)) {
            try {
                JSONObject obj = new JSONObject(resultParam);
                podcast.setJsonData(resultParam);
                {
                    podcast.setAdInterstitialImageSiteId(obj
                            .optString("ad_interstitial_image_site_id", ""));
                    podcast.setAdInterstitialImagePartnerId(obj
                            .optString("ad_interstitial_image_partner_id", ""));
                    podcast.setAdInterstitialImageParameters(obj
                            .optString("ad_interstitial_image_parameters", ""));
                    podcast.setAdInterstitialImageWidth(obj
                        .optString("ad_interstitial_image_width", ""));
                    podcast.setAdInterstitialImageHeight(obj
                            .optString("ad_interstitial_image_height", ""));
                    podcast.setAdListSiteId(obj.optString("ad_list_site_id", ""));
                    podcast.setAdListPartnerId(obj.optString("ad_list_partner_id", ""));
                    podcast.setAdListParameters(obj.optString("ad_list_parameters", ""));
                    podcast.setAdListWidth(obj.optString("ad_list_width", ""));
                    podcast.setAdListHeight(obj.optString("ad_list_height", ""));
                    podcast.setAdListPollTime(obj.optString("ad_list_poll", ""));
                    podcast.setPageName(obj.optString("page_name", ""));
                    podcast.setNextListUrl(obj.optString("nxt_lst_url", ""));

                    String eol = obj.optString("eol", "");
                    JSONArray array = obj.optJSONArray("items");
                    if (array != null) {
                        for (int indx = 0; indx < array.length(); indx++) {
                            // getJSONObject throws when an entry is not an object. That ends
                            // parsing, keeps the items already added and skips the eol and
                            // load-complete steps below.
                            JSONObject elementObj = array.getJSONObject(indx);
                            PodcastItem item = new PodcastItem();
                            podcastItemParser.fromJson(item, elementObj);
                            podcast.addPodcastItem(item);
                        }
                    }

                    // A missing or empty eol is derived from the items. Three items give "0"; an
                    // absent or empty items array gives "1".
                    if (TextUtils.isEmpty(eol)) {
                        eol = array != null && array.length() > 0 ? "0" : "1";
                    }

                    podcast.setEol(eol);
                    // Reached only when the whole body parsed without a JSONException.
                    podcast.setLoadComplete(true);
                }
            } catch (JSONException ex) {
                                LogFactory.get().e(PodcastParser.class, "Podcast Parser error ", ex);
            }
        }

        System.gc();
        return podcast;
    }

}
