/*
 * Reads a navigation bar description from JSON into a NavigationControl through the
 * SimpleJsonParserSerializer hooks. Polling settings sit at the top level. The element count,
 * display time, background image URLs with their MD5s, and the menu items all sit under
 * "htaskbar". MenuItemParser reads each item, which is added to the full menu list and, unless it
 * is an ad, also to the list without ads. The public deserialize passes the base result through
 * TestingHelper, and serialize is overridden to return null.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class NavigationControlParser extends SimpleJsonParserSerializer<NavigationControl> {

    @Inject
    private MenuItemParser menuItemParser;

    @Inject
    private TestingHelper testingHelper;

    @Override
    protected void doDeserialize(NavigationControl object, JSONObject jObject) {
        // Converts seconds to milliseconds; for example, "polling":30 becomes 30000.
        object.setPollingTime(jObject.optInt("polling", 0) * 1000);
        object.setPollingUrl(jObject.optString("polling_url", ""));
        JSONObject taskbarObject = jObject.optJSONObject("htaskbar");
        if (null != taskbarObject) {
            object.setElementCount(taskbarObject.optInt("count", 0));
            object.setDisplayTime(taskbarObject.optInt(
                    "display_time", 0));
            object.setBackgroundUrl(taskbarObject
                    .optString("nav_cntrl_bg_url", ""));
            object.setBackgroundMd5(taskbarObject
                    .optString("nav_cntrl_bg_md5", ""));
            object.setSemiBackgroundUrl(taskbarObject.optString(
                    "nav_cntrl_semi_open_bg_url", ""));
            object.setSemiBackgroundMd5(taskbarObject.optString(
                    "nav_cntrl_semi_open_bg_md5", ""));
            object.setCloseBackgroundUrl(taskbarObject.optString(
                    "nav_cntrl_close_bg_url", ""));
            object.setCloseBackgroundMd5(taskbarObject.optString(
                    "nav_cntrl_close_bg_md5", ""));
            object.setControlBackgroundUrl(taskbarObject.optString(
                    "nav_cntrl_control_bg_url", ""));
            object.setControlBackgroundMd5(taskbarObject.optString(
                    "nav_cntrl_control_bg_md5", ""));

            JSONArray itemArray = taskbarObject.optJSONArray("items");
            if (null != itemArray) {
                JSONObject itemObject;
                // The loop is bounded by the declared "count", not by the array length. With a
                // count of 3 and two entries, opt returns null for the third index. A count of 0
                // reads no items, even when the array has some.
                for (int i = 0; i < object.getElementCount(); i++) {
                    itemObject = (JSONObject) itemArray.opt(i);
                    MenuItem menuItem = menuItemParser.deserialize(itemObject, null);
                    if (menuItem != null) {
                        // Ads go only into the full list, so once an ad appears, positions in the
                        // two lists no longer match.
                        object.getMenuItems().add(menuItem);
                        if (!menuItem.isAd()) {
                            object.getMenuItemsWithoutAd().add(menuItem);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected NavigationControl newModel() {
        return new NavigationControl();
    }

    @Override
    public NavigationControl deserialize(JSONObject jObject, NavigationControl model) {
        // The base class parses first, and the helper may then replace the result.
        NavigationControl object = super.deserialize(jObject, model);
        object = testingHelper.prepareTestData(2080, object, jObject);
        return object;
    }

    @Override
    public JSONObject serialize(NavigationControl object, JSONObject jObject) {
        // Never writes JSON, whatever arguments it is given.
        return null;
    }
}
