/*
 * Parses a podcast search response into a PodcastSearchResult: page-level ad settings and paging
 * values first, then each entry of the items array, handed to the injected item parser's fromJson.
 * The raw string is stored on the result before any field is read. The end-of-list flag eol is
 * taken from the response or, when absent, derived from whether any items arrived. Blank input
 * returns an empty result that is not marked load complete.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.PodcastSearchResult;
import com.mirabex.tunekast3.models.PodcastSearchResultItem;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastSearchResultParser implements Parser<PodcastSearchResult> {

    /**
     * Supplied by injection; parse dereferences it for each item, so it must be set before parse
     * sees a non-empty items array.
     */
    @Inject
    private PodcastSearchResultItemParser podcastSearchResultItemParser;

    @Override
    public PodcastSearchResult parse(String resultParam) {
        PodcastSearchResult podcastResult = new PodcastSearchResult();

        if (!TextUtils.isEmpty(resultParam)) {
            try {
                JSONObject obj = new JSONObject(resultParam);
                // Stored as soon as the text is valid JSON, so it is kept even if a later item
                // fails to parse.
                podcastResult.setJsonData(resultParam);
                {
                    podcastResult.setAdInterstitialImageSiteId(obj
                            .optString("ad_interstitial_image_site_id", ""));
                    podcastResult.setAdInterstitialImagePartnerId(obj
                            .optString("ad_interstitial_image_partner_id", ""));
                    podcastResult.setAdInterstitialImageParameters(obj
                            .optString("ad_interstitial_image_parameters", ""));
                    podcastResult.setAdInterstitialImageWidth(obj
                        .optString("ad_interstitial_image_width", ""));
                    podcastResult.setAdInterstitialImageHeight(obj
                            .optString("ad_interstitial_image_height", ""));
                    podcastResult.setAdListSiteId(obj.optString("ad_list_site_id", ""));
                    podcastResult.setAdListPartnerId(obj.optString("ad_list_partner_id", ""));
                    podcastResult.setAdListParameters(obj.optString("ad_list_parameters", ""));
                    podcastResult.setAdListWidth(obj.optString("ad_list_width", ""));
                    podcastResult.setAdListHeight(obj.optString("ad_list_height", ""));
                    podcastResult.setAdListPollTime(obj.optString("ad_list_poll", ""));
                    podcastResult.setPageName(obj.optString("page_name", ""));
                    podcastResult.setNextListUrl(obj.optString("nxt_lst_url", ""));

                    String eol = obj.optString("eol", "");
                    // A missing or non-array items key leaves the item list empty without raising
                    // an error.
                    JSONArray array = obj.optJSONArray("items");
                    if (array != null) {
                        for (int indx = 0; indx < array.length(); indx++) {
                            // getJSONObject throws for a non-object element, which ends the loop:
                            // items before it stay in the list, but eol and load complete are
                            // never set.
                            JSONObject elementObj = array.getJSONObject(indx);
                            PodcastSearchResultItem item = new PodcastSearchResultItem();
                            podcastSearchResultItemParser.fromJson(item, elementObj);
                            podcastResult.getPodcastItems().add(item);
                        }
                    }

                    if (TextUtils.isEmpty(eol)) {
                        // Worked cases: no eol with three items gives "0"; no eol with an empty or
                        // missing array gives "1"; any non-empty eol from the response is kept as
                        // is.
                        eol = array != null && array.length() > 0 ? "0" : "1";
                    }

                    podcastResult.setEol(eol);
                    podcastResult.setLoadComplete(true);
                }
            } catch (JSONException ex) {
                                LogFactory.get().e(PodcastSearchResult.class, "PodcastSearchResult Parser error ", ex);
            }
        }

        System.gc();
        return podcastResult;
    }

}
