/*
 * Converts one page layout block, a PageMasterItem, between the model and JSON by overriding the
 * public serialize and deserialize directly. Booleans travel as 1 or 0, and scroll time travels in
 * seconds. The "more" link may be either a single string or an array of strings. When reading,
 * defaults are applied by content type: podcast blocks get a fixed more destination, and weather
 * or traffic blocks get a localized title from the injected Context and an in-app link when none
 * is given. The filled model then runs parseProperties and passes through TestingHelper.
 */
package com.mirabex.tunekast3.parsers;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.verticalui.BlockFactory;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class PageMasterItemParser extends SimpleJsonParserSerializer<PageMasterItem>{

    @Inject
    private TestingHelper testingHelper;

    @Inject
    private Context context;

    @Override
    public JSONObject serialize(PageMasterItem object, JSONObject jObject) {
        // A null model returns the given jObject untouched, which may be null. A failed put
        // returns null.
        if(object != null){
            // Writes into the caller's object when one is given, so keys already present but not
            // written here are kept.
            jObject = (jObject == null)? new JSONObject() : jObject;
            try {
                jObject.put("layout_nxt_scrn_title", object.getLayoutNxtScrnTitle());
                jObject.put("layout_title", object.getLayoutTitle());
                jObject.put("layout_img_url", object.getLayoutTitleImageUrl());
                jObject.put("layout_img_url_md5", object.getLayoutTitleImageMd5());
                jObject.put("layout_content", object.getLayoutContent());
                jObject.put("layout_content_type", object.getLayoutContentType());
                jObject.put("layout_style", object.getLayoutStyle());
                jObject.put("layout_align", object.getLayoutAlign());
                jObject.put("layout_poll", object.getLayoutPoll());
                jObject.put("layout_display_text", object.getLayoutDisplayText());
                jObject.put("layout_pause_duration", object.getLayoutPauseDuration());
                jObject.put("layout_poll_url", object.getLayoutPollUrl());
                // Written as 1 or 0 to match the "== 1" test used when reading.
                jObject.put("layout_share", (object.isLayoutShare()) ? 1 : 0);
                jObject.put("layout_src_url", object.getLayoutSrcUrl());
                jObject.put("layout_pause_radio", (object.isLayoutPauseRadio()) ? 1 : 0);
                jObject.put("event_name", object.getEventName().getAnalyticsEventName());
                jObject.put("layout_item_max_width", object.getLayoutItemMaxWidth());
                jObject.put("layout_item_max_height", object.getLayoutItemMaxHeight());
                // 5000 ms is the default that deserialize assigns, so it is left out. Other values
                // are written in whole seconds with truncation: 12000 gives 12, and 1500 gives 1.
                if(object.getLayoutScrollTime() != 5000){
                    jObject.put("layout_scroll_time", (object.getLayoutScrollTime() / 1000));
                }
                // the caption is shown by default, so only the hidden state is written
                if(!object.isLayoutDisplayCaption()){
                    jObject.put("layout_display_caption", 0);
                }

                JSONArray jsonList = new JSONArray();
                // The poll URL list must be non-null. An empty list still writes an empty array.
                for (String poll_urls : object.getLayoutPollUrls()) {
                    jsonList.put(poll_urls);
                }
                jObject.put("layout_poll_urls", jsonList);

                // The same key holds either an array, when the list has entries, or the single URL
                // string. Deserialize tells the two apart by the value's type.
                if(object.getLayoutMoreUrls() == null ||
                        object.getLayoutMoreUrls().size() <= 0){
                    jObject.put("layout_more_url", object.getLayoutMoreUrl());
                }else{
                    jsonList = new JSONArray();
                    for (String poll_urls : object.getLayoutMoreUrls()) {
                        jsonList.put(poll_urls);
                    }
                    jObject.put("layout_more_url", jsonList);
                }
                jObject.put("layout_more_dest", object.getLayoutMoreDest());
            } catch (JSONException e) {
                LogFactory.get().e(getClass(), "Fail to serialize : "+object, e);
                jObject = null;
            }
        }
        return jObject;
    }

    @Override
    public PageMasterItem deserialize(JSONObject jObject, PageMasterItem source) {
        PageMasterItem object = null;
        if (jObject != null) {
            // Reuses the given model when there is one. The URL lists below are only appended to,
            // so entries already in a reused model stay and the new ones follow them.
            object = (source == null) ? new PageMasterItem() : source;
            object.setLayoutNxtScrnTitle(jObject.optString(
                    "layout_nxt_scrn_title", ""));
            object.setLayoutTitle(jObject.optString("layout_title", ""));
            object.setLayoutTitleImageUrl(jObject.optString(
                    "layout_img_url", ""));
            object.setLayoutTitleImageMd5(jObject.optString(
                    "layout_img_url_md5", ""));
            object.setLayoutContent(jObject.optString("layout_content", ""));
            object.setLayoutContentType(jObject.optString(
                    "layout_content_type", ""));
            object.setLayoutStyle(jObject.optString("layout_style", ""));
            object.setLayoutAlign(jObject.optString("layout_align", ""));
            object.setLayoutPoll(jObject.optInt("layout_poll", 0));
            // Defaults to 1 and is narrowed to a byte, so out-of-range values wrap; for example,
            // 300 becomes 44.
            object.setLayoutDisplayText((byte) jObject.optInt(
                    "layout_display_text", 1));
            object.setLayoutPauseDuration(jObject.optInt(
                    "layout_pause_duration", 0));
            object.setLayoutPollUrl(jObject.optString("layout_poll_url", ""));
            // Only the exact value 1 means true; 2 reads as false.
            object.setLayoutShare(jObject.optInt("layout_share", 0) == 1);
            object.setLayoutSrcUrl(jObject.optString("layout_src_url", ""));
            object.setLayoutPauseRadio(jObject.optInt(
                    "layout_pause_radio", 0) == 1);
            object.getEventName().setAnalyticsEventName(jObject.optString("event_name", null));
            object.setLayoutItemMaxWidth(jObject.optInt("layout_item_max_width", 0));
            object.setLayoutItemMaxHeight(jObject.optInt("layout_item_max_height", 0));

            // scroll time comes in seconds and is stored in milliseconds
            int scrollTime = jObject.optInt("layout_scroll_time", 0);
            // A missing, zero or negative value gives 5000 ms, while 3 gives 3000 ms.
            if(scrollTime <= 0){
                object.setLayoutScrollTime(5000);
            }else{
                object.setLayoutScrollTime( scrollTime * 1000);
            }

            // The caption is shown when the key is missing or equals 1, and hidden for any other
            // value.
            object.setLayoutDisplayCaption(jObject.optInt("layout_display_caption", 1) == 1);
            JSONArray jsonList = jObject.optJSONArray("layout_poll_urls");
            if (null != jsonList) {
                for (int i = 0; i < jsonList.length(); i++) {
                    object.getLayoutPollUrls().add(jsonList.optString(i, ""));
                }
            }

            // opt returns the raw value, so an array is copied element by element. Any other value
            // is stored as text; for example, a number 5 becomes "5". A missing key stores "".
            Object json = jObject.opt("layout_more_url");
            if(json != null){
                if(json instanceof JSONArray){
                    jsonList = (JSONArray)json;
                    for (int i = 0; i < jsonList.length(); i++) {
                        object.getLayoutMoreUrls().add(jsonList.optString(i, ""));
                    }
                }else {
                    object.setLayoutMoreUrl(json.toString());
                }
            }else{
                object.setLayoutMoreUrl("");
            }
            object.setLayoutMoreDest(jObject.optString("layout_more_dest", ""));
            // Podcast content, matched case-insensitively, overrides any "layout_more_dest" read
            // just above.
            if("podcast".equalsIgnoreCase(object.getLayoutContent())){
                object.setLayoutMoreDest("podcast_shows");
            }
            // For weather and traffic blocks, the defaults only fill blanks: a given title or more
            // URL is kept. The in-app link goes into the list form of the more URLs.
            if (BlockFactory.BlockContentTypes.NAME_RSS_WEATHER.equalsIgnoreCase(object.getLayoutContent())) {
                if (TextUtils.isEmpty(object.getLayoutNxtScrnTitle())) {
                    object.setLayoutNxtScrnTitle(context.getString(R.string.weather_title));
                }
                if (TextUtils.isEmpty(object.getAnyLayoutMoreUrl())) {
                    object.getLayoutMoreUrls().add("inapp://open/weather");
                }
            } else if (BlockFactory.BlockContentTypes.NAME_RSS_TRAFFIC.equalsIgnoreCase(object.getLayoutContent())) {
                if (TextUtils.isEmpty(object.getLayoutNxtScrnTitle())) {
                    object.setLayoutNxtScrnTitle(context.getString(R.string.traffic_local_traffic_label));
                }
                if (TextUtils.isEmpty(object.getAnyLayoutMoreUrl())) {
                    object.getLayoutMoreUrls().add("inapp://open/traffic");
                }
            }
            // Called after every field, including the content-type defaults above, has been set.
            object.parseProperties();
        }
        // Also runs when jObject is null, in which case it receives a null model.
        object = testingHelper.prepareTestData(2066, object, jObject, source);
        System.gc();
        return object;
    }


}
