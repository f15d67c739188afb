/*
 * Reads ad sync data from a string that may be JSON or XML. parse first passes the input through
 * the injected TestingHelper and then tries parseAsJson. It falls back to parseAsXmlDocument only
 * when the JSON attempt returns null, and to an empty AdSyncData when both return null. Each parse
 * method returns null instead of throwing when the input is empty or not valid in its format.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AdSyncParser implements Parser<AdSyncData> {
    @Inject
    private TestingHelper testingHelper;

    @Override
    public AdSyncData parse(String data) {
        // The string returned by prepareTestData replaces the input, so both parse attempts below
        // see that returned string.
        data = testingHelper.prepareTestData(1000, data);
        testingHelper.test(1002, data);

        AdSyncData res = parseAsJson(data);
        if (res == null) {
            res = parseAsXmlDocument(data);
            if (res == null) {
                res = new AdSyncData();
            }
        }

        LogFactory.get().i(AdSyncParser.class, "AdSyncDataParser : " + res);

        testingHelper.test(2000, res);

        return res;
    }

    public AdSyncData parseAsJson(String data) {
        AdSyncData adSyncData = null;
        try {
            // Empty input also returns null here, which sends parse on to the XML attempt and then
            // to the empty default.
            if (!TextUtils.isEmpty(data)) {
                JSONObject json = new JSONObject(data);

                adSyncData = new AdSyncData();
                adSyncData.setAdSyncId(json.optString("ad_sync_id", ""));
                // A missing ad_sync_poll key gives -1. The XML path below never sets this field.
                adSyncData.setAdSyncPool(json.optInt("ad_sync_poll", -1));
            }
        } catch (JSONException ex) {
            LogFactory.get().e(AdSyncParser.class, "Parser error ", ex);
        }

        System.gc();

        if (testingHelper.isDebuging()) {
            LogFactory.get().i(AdSyncData.class, "parser :" + adSyncData);
        }

        return adSyncData;
    }

    public AdSyncData parseAsXmlDocument(String data) {
        AdSyncData adSyncData = null;
        try {
            if (!TextUtils.isEmpty(data)) {
                AdSyncData result = new AdSyncData();
                ByteArrayInputStream is = new ByteArrayInputStream(data.getBytes());
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // keep external entities out where the parser supports it
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document dom = db.parse(is);
                Element doc = dom.getDocumentElement();

                NodeList items = doc.getElementsByTagName("item");
                // Only the first item element's first title is read. With no item elements, the
                // result still goes back non-null with neither field set, so parse uses it rather
                // than the empty default.
                if (items.getLength() > 0) {
                    Element item = (Element) items.item(0);
                    NodeList ids = item.getElementsByTagName("title");
                    Element id = (Element) ids.item(0);
                    if (id != null && id.getFirstChild() != null) {
                        result.setAdSyncId(id.getFirstChild().getNodeValue());
                    } else {
                        // could not get id
                        result.setAdSyncId("");
                    }
                }
                adSyncData = result;
            }
        } catch (Exception ex) {
            // This catch takes every exception, including XML parse and IO errors, so input that
            // is not XML yields null.
            LogFactory.get().e(AdSyncParser.class, "Parser error ", ex);
        }

        System.gc();
        return adSyncData;
    }
}
