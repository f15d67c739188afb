/*
 * Builds a Ticker of RSS items from one of two inputs: a JSON snapshot (any string starting with
 * "{"), or a ";"-separated list of feed URLs that are downloaded. load writes the snapshot that
 * restore later reads back, in the form {"urls": ..., "items": [{"url", "data"}]}. Both paths pass
 * each feed body to parseRss, which DOM-parses it and adds up to maxItemsPerFeed items. The cap
 * lives in a field, so internalParse must set it before parseRss runs.
 */
package com.mirabex.tunekast3.parsers;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.models.Ticker;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parser to process tickers
 * 
 */
public class TickerParser implements ParserWithParams<Ticker> {

	/** Default max items count per each feed */
	private static final int DEFAULT_MAX_ITEMS_PER_FEED = 5;

	/**
	 * Set by internalParse and read by parseRss. It stays 0 until a parse method runs, and a cap
	 * of 0 makes parseRss add nothing.
	 */
	private int maxItemsPerFeed;

	@Override
	public Ticker parse(String data) {
		return internalParse(data, DEFAULT_MAX_ITEMS_PER_FEED);
	}

	@Override
	public Ticker parseWithParams(String data, Object params) {

		// A null or non-Integer params falls back to the default of 5 items.
		int maxItemsPerFeed = params instanceof Integer ? (Integer) params
				: DEFAULT_MAX_ITEMS_PER_FEED;
		return internalParse(data, maxItemsPerFeed);
	}

	private Ticker internalParse(String data, int maxItemsPerFeed) {

		this.maxItemsPerFeed = maxItemsPerFeed;

		final Ticker ticker = new Ticker();

		// Only a leading "{" marks JSON, so leading whitespace sends the data to load instead.
		// Null or empty data also goes to load, which then does nothing.
		if (!TextUtils.isEmpty(data) && data.startsWith("{")) {
			// the page was created and we have serialized json data
			restore(data, ticker);
		} else {
			// data holds the feed urls - download and parse them
			load(data, ticker);
		}

		// The flag is set even when restoring or loading failed, so a complete ticker may hold no
		// items.
		ticker.setLoadComplete(true);
		System.gc();

		return ticker;
	}

	public void restore(String data, final Ticker ticker) {
		// The raw snapshot is stored before parsing, so it is kept even if it turns out to be
		// malformed.
		ticker.setJsonData(data);
		try {
			JSONObject json = new JSONObject(data);
			JSONArray items = (JSONArray) json.opt("items");
			if (items != null) {
				for (int idx = 0; idx < items.length(); idx++) {
					JSONObject jsonItem = (JSONObject) items.get(idx);
					// A missing "url" or "data" becomes "", which parseRss skips without adding
					// items.
					String rssUrl = jsonItem.optString("url", "");
					String rss = jsonItem.optString("data", "");
					parseRss(rss, rssUrl, ticker);
				}
			}
		} catch (JSONException e) {
			LogFactory.get().e(TickerParser.class,
					"can`t parse ticker, data=" + data, e);
		}
	}

	public void load(String data, final Ticker ticker) {
		if (StringUtils.isNotEmpty(data)) {

			String rssUrl = null;
			try {
				// For "a;b", feed a is downloaded and parsed before b, so items keep URL order.
				// String.split drops trailing empty entries.
				String[] urls = data.split(";");
				JSONObject json = new JSONObject();
				json.put("urls", data);
				JSONArray items = new JSONArray();
				json.put("items", items);

				for (String url : urls) {
					rssUrl = url;
					String rss = MirabexHttpUtils.downloadString(rssUrl);

					parseRss(rss, rssUrl, ticker);

					JSONObject jsonItem = new JSONObject();
					jsonItem.put("url", rssUrl);
					jsonItem.put("data", rss);
					items.put(jsonItem);
				}

				// The snapshot is stored only after every URL succeeds. If any step throws, the
				// catch skips this line, but items already added to the ticker remain.
				ticker.setJsonData(json.toString());
			} catch (Exception e) {
				LogFactory.get().e(TickerParser.class,
						"can`t load ticker urls=" + data, e);
			}
		}
	}

	/**
	 * Parses XML (RSS data) and adds RssItems to target {@code ticker}
	 * 
	 * @param rss
	 *            rss xml data
	 * @param rssUrl
	 *            rss url
	 * @param ticker
	 *            ticker to add items to
	 */
	public void parseRss(String rss, String rssUrl, final Ticker ticker) {
		try {

			// Both the body and the URL must be non-empty, otherwise the feed is skipped silently.
			if (!TextUtils.isEmpty(rss) && !TextUtils.isEmpty(rssUrl)) {

				// getBytes() encodes with the platform default charset, and the parser decodes the
				// bytes from there.
				InputStream is = new ByteArrayInputStream(rss.getBytes());

				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(is);
				Element rootElement = doc.getDocumentElement();

				NodeList v = rootElement.getElementsByTagName("item");
				if (v.getLength() > 0) {
					// Takes the first min(cap, count) items. For example, a cap of 5 with 12 items
					// in the feed adds 5.
					for (int i = 0; i < Math.min(maxItemsPerFeed,
							v.getLength()); i++) {

						Element item = (Element) v.item(i);

						Element title = (Element) item.getElementsByTagName(
								"title").item(0);

						// A default DocumentBuilderFactory is not namespace-aware, so
						// "media:thumbnail" is matched as a literal tag name.
						NodeList imagesNodes = item
								.getElementsByTagName("media:thumbnail");
						ArrayList<RssItem.ImageInfo> images = new ArrayList<RssItem.ImageInfo>();
						for (int j = 0; j < imagesNodes.getLength(); j++) {
							Element imageNode = (Element) imagesNodes.item(j);
							String imageUrl = imageNode.getAttribute("url");
							String imageWidth = imageNode.getAttribute("width");
							String imageHeight = imageNode
									.getAttribute("height");
							String imageCredit = imageNode
									.getAttribute("credit");
							RssItem.ImageInfo imageInfo = new RssItem.ImageInfo();
							imageInfo.url = imageUrl;
							// A non-numeric width or height throws NumberFormatException. The
							// outer catch then ends this feed at the current item.
							if (!TextUtils.isEmpty(imageWidth))
								imageInfo.width = Integer.parseInt(imageWidth);
							if (!TextUtils.isEmpty(imageHeight))
								imageInfo.height = Integer.parseInt(imageHeight);
							imageInfo.credit = imageCredit;
							images.add(imageInfo);
						}

						Element pubDate = (Element) item.getElementsByTagName(
								"pubDate").item(0);

						Element link = (Element) item.getElementsByTagName(
								"link").item(0);

						RssItem rssItem = new RssItem();
						rssItem.setRssUrl(rssUrl);
						rssItem.setImages(images);
						// Only the first child node's value is used, so a title split across
						// several child nodes is cut short.
						if (title != null && title.getFirstChild() != null) {
							rssItem.setTitle(title.getFirstChild()
									.getNodeValue());
						} else {
							rssItem.setTitle("");
						}
						if (pubDate != null && pubDate.getFirstChild() != null) {
							try {
								// Date(String) parsing is lenient. An unparseable or missing
								// pubDate falls back to the current time.
								rssItem.setPubDate(new Date(pubDate
										.getFirstChild().getNodeValue()));
							} catch (IllegalArgumentException e) {
								rssItem.setPubDate(new Date());
							}
						} else {
							rssItem.setPubDate(new Date());
						}
						if (link != null && link.getFirstChild() != null) {
							rssItem.setLink(link.getFirstChild().getNodeValue());
						} else {
							rssItem.setLink("");
						}

						ticker.addRssItem(rssItem);
					}
				}
			}
		} catch (Exception e) {
			LogFactory.get().e(TickerParser.class, "Ticker parser got error!",
					e);
		}
	}

}
