/*
 * Builds BreakingNews from either a JSON wrapper or raw XML. parse chooses restore when the input
 * starts with an opening brace; restore reads the XML text stored under the data key. Otherwise
 * parse chooses load, which parses the XML directly and then stores it wrapped as a JSON object
 * under data. That wrapper is therefore the form load writes and restore reads back. Both routes
 * end in parseBreakingNews, which walks channel and item elements into BreakingNewsItem objects.
 * parse sets loadComplete whatever the outcome.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.BreakingNewsItem;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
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

public class BreakingNewsParser implements Parser<BreakingNews>
{
    @Inject
    private TestingHelper helper;

    @Override
    public BreakingNews parse(String data)
    {
        BreakingNews breakingNews = new BreakingNews();

        // Empty input takes the load branch, which skips all work for empty data. The result is an
        // empty BreakingNews that still gets loadComplete set below.
        if(!TextUtils.isEmpty(data) && data.startsWith("{")){
            restore(data, breakingNews);
        } else {
            load(data, breakingNews);
        }

        breakingNews.setLoadComplete(true);

        System.gc();
        return breakingNews;
    }

    /**
     * The raw JSON is stored before parsing, so it is kept even when malformed. A missing data key
     * gives an empty string, which parseBreakingNews skips.
     */
    public void restore(String data, BreakingNews breakingNews) {
        breakingNews.setJsonData(data);

        try {

            JSONObject json = new JSONObject(data);

            String breakingNewsData = json.optString("data", "");
            parseBreakingNews(breakingNewsData, breakingNews);

        } catch (JSONException e) {
            LogFactory.get().e(BreakingNews.class, "can`t parse breaking news, data=" + data, e);
        }
    }

    /**
     * The wrapper is stored only when parseBreakingNews and put both return normally.
     * parseBreakingNews catches its own errors, so even XML that fails to parse still ends up
     * wrapped and stored.
     */
    public void load(String data, BreakingNews breakingNews) {
        if (StringUtils.isNotEmpty(data)) {
            try {

                JSONObject json = new JSONObject();

                parseBreakingNews(data, breakingNews);

                json.put("data", data);
                breakingNews.setJsonData(json.toString());
            } catch (Exception ex) {
                LogFactory.get().e(BreakingNews.class, "can`t load breaking news urls=", ex);
            }
        }
    }

    /**
     * Appends items to breakingNews rather than replacing them, so calling it twice on one object
     * duplicates entries. Any exception, such as a malformed document or a non-numeric interval,
     * is logged and stops the walk at that point. Items added up to then stay in place.
     */
    public void parseBreakingNews(String data, BreakingNews breakingNews) {
        try
        {
            if (!TextUtils.isEmpty(data))
            {
                ByteArrayInputStream is = new ByteArrayInputStream(data.getBytes());

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // keep external entities out where the parser supports it
                try
                {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }
                catch (ParserConfigurationException ignored)
                {
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document dom = db.parse(is);

                Element doc = dom.getDocumentElement();

                NodeList channels = doc.getElementsByTagName("channel");

                if (channels.getLength() > 0)
                {
                    // Each channel overwrites the interval, so with several channels the last
                    // one's value is kept, and a channel with no interval resets it to 0. Items
                    // from every channel go into the same object.
                    for (int i = 0; i < channels.getLength(); i++)
                    {
                        Element channel = (Element) channels.item(i);
                        NodeList ints = channel.getElementsByTagName("interval");
                        Element intr = (Element) ints.item(0);

                        if (intr != null && intr.getFirstChild() != null)
                        {
                            String interval = intr.getFirstChild().getNodeValue();
                            // For example, the text 30 gives 30, but text with surrounding
                            // whitespace or a decimal point makes Integer.parseInt throw. That
                            // ends the whole walk through the outer catch.
                            breakingNews.setInterval(Integer.parseInt(interval));
                        }
                        else
                        {
                            breakingNews.setInterval(0);
                        }

                        NodeList items = channel.getElementsByTagName("item");

                        if (items.getLength() > 0)
                        {
                            for (int j = 0; j < items.getLength(); j++)
                            {
                                Element item = (Element) items.item(j);
                                // getElementsByTagName searches all descendants, and only the
                                // first match for each tag is used. A tag that is missing or has
                                // no child leaves that field of the model unset.
                                Element aurl = (Element) item.getElementsByTagName("audio_url").item(0);
                                Element aid = (Element) item.getElementsByTagName("audio_id").item(0);
                                Element img = (Element) item.getElementsByTagName("img").item(0);
                                Element imgmd5 = (Element) item.getElementsByTagName("img_md5").item(0);
                                Element time = (Element) item.getElementsByTagName("timestamp").item(0);

                                // Lines keep document order, and line elements with no child node
                                // are skipped rather than added as empty strings.
                                NodeList lines = item.getElementsByTagName("line");

                                BreakingNewsItem model = new BreakingNewsItem();

                                // Only the first child node's value is taken. When an element's
                                // content spans several child nodes, such as text followed by a
                                // CDATA section, only the leading part is read.
                                if (aid != null && aid.getFirstChild() != null)
                                {
                                    String id = aid.getFirstChild().getNodeValue();
                                    model.setAudioId(id);
                                }

                                if (aurl != null && aurl.getFirstChild() != null)
                                {
                                    String url = aurl.getFirstChild().getNodeValue();
                                    model.setAudioUrl(url);
                                }

                                if (img != null && img.getFirstChild() != null)
                                {
                                    String iurl = img.getFirstChild().getNodeValue();
                                    model.setImageUrl(iurl);
                                }

                                if (imgmd5 != null && imgmd5.getFirstChild() != null)
                                {
                                    String imgmd5Str = imgmd5.getFirstChild().getNodeValue();
                                    model.setImageMd5(imgmd5Str);
                                }

                                if (time != null && time.getFirstChild() != null)
                                {
                                    String timeVal = time.getFirstChild().getNodeValue();
                                    model.setTime(timeVal);
                                }

                                if (lines.getLength() > 0)
                                {
                                    for (int k = 0; k < lines.getLength(); k++)
                                    {
                                        Element line = (Element) lines.item(k);

                                        if (line != null && line.getFirstChild() != null)
                                        {
                                            String l = line.getFirstChild().getNodeValue();
                                            model.addLine(l);
                                        }
                                    }
                                }

                                breakingNews.addItem(model);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            LogFactory.get().e(BreakingNews.class, "Breaking news parser got error!", e);
        }
    }

}
