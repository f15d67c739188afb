/*
 * Converts a page description, a PageMaster holding ad settings and a list of layout blocks, to
 * and from JSON. Each block is handed to PageMasterItemParser. Serialization writes the page and
 * ad fields plus an "items" array built by the item parser. Deserialization reads them back with
 * defaults and adds each parsed block to the page. When TestingHelper enables the test-block
 * feature, a synthetic block is inserted into the items before they are parsed. The parsed model,
 * the JSON and the source model then pass through the helper.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.PageMasterItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageMasterParser extends SimpleJsonParserSerializer<PageMaster> {
    @Inject
    private PageMasterItemParser pageMasterItemParser;

    @Inject
    private TestingHelper testingHelper;

    @Override
    public JSONObject serialize(PageMaster object, JSONObject jObject) {
        // Null handling matches the item parser: a null page returns the given jObject, and a
        // failed put returns null.
        if (object != null) {
            jObject = (jObject == null)? new JSONObject() : jObject;
            try {
                jObject.put("page_id", object.getPageId());
                jObject.put("page_name", object.getPageName());
                jObject.put("ad_site_id", object.getAdSiteId());
                jObject.put("ad_partner_id", object.getAdPartnerId());
                jObject.put("ad_parameters", object.getAdParamaters());
                jObject.put("ad_width", object.getAdWidth());
                jObject.put("ad_height", object.getAdHeight());
                jObject.put("ad_poll", object.getAdPoll());
                jObject.put("items_md5", object.getItemsMd5());

                jObject.put("ad_pre_roll_video_site_id", object.getAdVideoSiteId());
                jObject.put("ad_pre_roll_video_partner_id", object.getAdVideoPartnerId());
                jObject.put("ad_pre_roll_video_parameters", object.getAdVideoParameters());

                JSONArray jArray = new JSONArray();
                for(PageMasterItem item : object.getPageItems()){
                    // Each block is written into a fresh JSON object, not into a shared one.
                    jArray.put(pageMasterItemParser.serialize(item, null));
                }
                jObject.put("items", jArray);
            } catch (JSONException e) {
                LogFactory.get().e(getClass(), "Fail to serialize : "+object, e);
                jObject = null;
            }
        }
        return jObject;
    }

    @Override
    public PageMaster deserialize(JSONObject jObject, PageMaster source) {
        PageMaster object = null;
        if (jObject != null) {
            object = (source == null)? new PageMaster() : source;
            object.setPageId(jObject.optString("page_id", ""));
            object.setPageName(jObject.optString("page_name", ""));
            object.setAdSiteId(jObject.optString("ad_site_id", ""));
            object.setAdPartnerId(jObject.optString("ad_partner_id", ""));
            object.setAdParamaters(jObject.optString("ad_parameters", ""));
            object.setAdWidth(jObject.optString("ad_width", ""));
            object.setAdHeight(jObject.optString("ad_height", ""));
            // A missing "ad_poll" reads as -1, and a missing video type below reads as 2.
            object.setAdPoll(jObject.optInt("ad_poll", -1));
            object.setItemsMd5(jObject.optString("items_md5", ""));

            object.setAdVideoSiteId(jObject.optString("ad_pre_roll_video_site_id", ""));
            object.setAdVideoPartnerId(jObject.optString("ad_pre_roll_video_partner_id", ""));
            object.setAdVideoParameters(jObject.optString("ad_pre_roll_video_parameters", ""));
            object.setAdVideoLibType(jObject.optInt("ad_pre_roll_video_type", 2));

            JSONArray pageItems = jObject.optJSONArray("items");
            if (null != pageItems) {
                // The test block is added only while the test-block feature is enabled.
                if(testingHelper.isEnabled(TestingHelper.FEATURE_TEST_BLOCK)){
                    JSONObject testBlock = new JSONObject();
                    try {
                        testBlock.put("layout_title",            "Testing block");
                        testBlock.put("layout_content",          "testing");
                        testBlock.put("layout_style",            "1");
                        // These values are stored as strings. The item parser's optInt calls still
                        // read "30" as the number 30.
                        testBlock.put("layout_pause_duration",   "30");

                        // inserts the testing block as the third item
                        JSONArray formed = new JSONArray();
                        // With items A, B, C, D, indexes 0 and 1 are copied as they are. At index
                        // 2 the block goes to slot 2 and counter skips ahead, so the result is A,
                        // B, test block, C, D. With fewer than three items, no block is inserted.
                        for(int index=0, counter=0; index<pageItems.length(); index++, counter++){
                            if(index == 2){
                                formed.put(counter, testBlock);
                                counter+=1;
                            }
                            formed.put(counter, pageItems.get(index));
                        }
                        pageItems = formed;
                    } catch (JSONException e) {
                        LogFactory.get().e(PageMasterParser.class, "fail to create Testing block Json");
                    }
                }
                for (int i = 0; i < pageItems.length(); i++) {
                    // optJSONObject gives null for elements that are not objects, and the item
                    // parser builds no model from a null input.
                    object.addPageItem(pageMasterItemParser.deserialize(pageItems.optJSONObject(i), null));
                }
            }
            // Set whenever jObject is non-null, even when there is no "items" array.
            object.setLoadComplete(true);
        }
        // Also runs when jObject is null, in which case it receives a null model.
        object = testingHelper.prepareTestData(2065, object, jObject, source);
        System.gc();
        return object;
    }
}
