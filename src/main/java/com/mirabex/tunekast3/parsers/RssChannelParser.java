/*
 * Reads RSS or Atom feed XML and appends RssItem objects to an RssChannel, by either of two
 * separate routes. parserChannelFromStream drives an XmlPullParser through a hand-written state
 * machine. It collects each item or entry into one reused InternalRssItem, whose toRssItem picks a
 * single image and resolves a relative image path against a base derived from the feed URL.
 * parseChannel instead builds a DOM from an XML string, also fills the channel's title, link and
 * image fields, and reads only RSS item elements, taking publication dates and possibly several
 * thumbnails per item. Both methods append to the channel's existing item list, stop after
 * countItems items, and catch and log exceptions, so items added before a failure stay in the
 * channel.
 */
package com.mirabex.tunekast3.parsers;

import android.net.Uri;
import android.text.TextUtils;

import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.models.RssItem.ImageInfo;
import com.axhive.logging.Log;
import com.axhive.logging.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Keeps no fields besides constants; all parse state is local to each call and to the channel
 * passed in.
 */
public class RssChannelParser {

    /**
     * Identifiers for the element whose content is being read, held in tokenId while readingToken
     * is set; they are used only as distinct switch labels.
     */
    private static final int INTAG_ATOM_CONTENT = 9;
    private static final int INTAG_ATOM_LINK = 8;
    private static final int INTAG_ATOM_SUMMARY = 10;
    private static final int INTAG_RSS_DESCRIPTION = 2;
    private static final int INTAG_RSS_GUID = 7;
    private static final int INTAG_RSS_IMAGE = 3;
    private static final int INTAG_RSS_LINK = 1;
    private static final int INTAG_RSS_MEDIA_THUMBNAIL = 4;
    private static final int INTAG_RSS_MEDIA_THUMBNAIL_KEYWORDS = 5;
    private static final int INTAG_RSS_SOURCE = 6;
    private static final int INTAG_RSS_TITLE = 0;

    /**
     * Mutable accumulator for one item while the pull parser is inside an item or entry. One
     * instance is reused for every item, cleared at each item start and again after conversion.
     * Text fields start empty and are only appended to or assigned trimmed non-null values, so
     * they stay non-null.
     */
    private static class InternalRssItem {
        /**
         * Thumbnail size from the media:thumbnail attributes; -1 after clear() or when either
         * attribute is missing or not an integer.
         */
        public int mediaThumbnailHeight;
        public int mediaThumbnailWidth;
        public String title = "";
        public String link = "";
        public String description = "";
        public String summary = "";
        /**
         * Source of the last img start tag seen inside xhtml-typed Atom content; summaryImgUrl is
         * the same for an xhtml summary.
         */
        public String contentImgUrl = "";
        public String summaryImgUrl = "";
        public String source = "";
        public String imageUrl = "";
        public String mediaThumbnailUrl = "";
        public String guid = "";
        /**
         * Accumulated media:keywords text; toRssItem accepts a thumbnail as an image when this
         * equals "image", ignoring case.
         */
        public String mediaThumbnailKeyWorkds = "";

        /**
         * Resets every field; the thumbnail size becomes -1, marking it unknown, rather than the
         * initial 0.
         */
        public void clear() {
            this.title = "";
            this.link = "";
            this.description = "";
            this.summary = "";
            this.contentImgUrl = "";
            this.summaryImgUrl = "";
            this.source = "";
            this.imageUrl = "";
            this.guid = "";
            this.mediaThumbnailUrl = "";
            this.mediaThumbnailWidth = -1;
            this.mediaThumbnailHeight = -1;
            this.mediaThumbnailKeyWorkds = "";
        }

        /**
         * Builds the public RssItem with title, link, source and guid, plus at most one image
         * taken from the first non-empty source in this order: image element text or url, an
         * image-like media:thumbnail, the first img src in description (or description itself if
         * it looks like an image URL), the xhtml content img, the first img src in summary, then
         * the xhtml summary img. Description and summary serve only this search and are not copied
         * to the item.
         */
        public RssItem toRssItem(String feedUrl) {
            String desUrl;
            String sumUrl;
            RssItem rssItem = new RssItem();
            rssItem.setTitle(emptyOrNot(this.title));
            rssItem.setLink(emptyOrNot(this.link));
            rssItem.setSource(emptyOrNot(this.source));
            rssItem.setGuid(emptyOrNot(this.guid));
            boolean hasImage = false;
            if (!TextUtils.isEmpty(this.imageUrl)) {
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.url = this.imageUrl;
                // The md5 field receives the URL-encoded url, using the one-argument encode with
                // the platform default charset; it is recomputed below whenever the url is
                // rewritten.
                imageInfo.md5 = URLEncoder.encode(imageInfo.url);
                rssItem.addImage(imageInfo);
                hasImage = true;
            }
            if (!hasImage && !TextUtils.isEmpty(this.mediaThumbnailUrl)) {
                boolean isImage = false;
                // Matches URLs ending in a common image extension, optionally followed by
                // whitespace or a query string: a path ending pic.jpg?w=100 matches, one ending
                // clip.mp4 does not.
                Pattern patternImage = Pattern.compile("^.+(.png|.jpg|.jpeg|.gif|.bmp)(\\s*|\\?.*)$");
                // A keywords value of "image" accepts the thumbnail even when its URL has no image
                // extension.
                if (!TextUtils.isEmpty(this.mediaThumbnailKeyWorkds) && this.mediaThumbnailKeyWorkds.equalsIgnoreCase("image")) {
                    isImage = true;
                }
                if(isImage || patternImage.matcher(this.mediaThumbnailUrl).find()) {
                    ImageInfo imageInfo = new ImageInfo();
                    imageInfo.url = this.mediaThumbnailUrl;
                    imageInfo.md5 = URLEncoder.encode(imageInfo.url);
                    // Sizes are copied only for thumbnails; -1 means the attribute was absent or
                    // could not be parsed.
                    imageInfo.width = this.mediaThumbnailWidth;
                    imageInfo.height = this.mediaThumbnailHeight;
                    rssItem.addImage(imageInfo);
                    hasImage = true;
                }
            }
            if (!hasImage && !TextUtils.isEmpty(this.description)) {
                // Finds the first img tag carrying a double-quoted src; single-quoted or unquoted
                // src values do not match.
                String strImagePattern = "<\\s*img\\s+.*?src\\s*=\\s*\"[^>\"]*\".*?>";
                // Flags 10 are CASE_INSENSITIVE (2) plus MULTILINE (8), so IMG and img both match;
                // without DOTALL the lazy .*? does not cross line breaks inside the tag.
                Pattern primg = Pattern.compile(strImagePattern, 10);
                Matcher mimg = primg.matcher(this.description);
                if (mimg.find()) {
                    String strutl = "src\\s*=\\s*\"([^>\"]*)\"";
                    // The src extraction runs only on the matched tag text, with MULTILINE (8) and
                    // no case folding, so only a lower-case src attribute is extracted.
                    Pattern psrc = Pattern.compile(strutl, 8);
                    Matcher msrc = psrc.matcher(mimg.group());
                    if (msrc.find()) {
                        // Group 1 is the quoted value without its quotes.
                        desUrl = msrc.group(1);
                        ImageInfo imageInfo = new ImageInfo();
                        imageInfo.url = desUrl;
                        imageInfo.md5 = URLEncoder.encode(imageInfo.url);
                        rssItem.addImage(imageInfo);
                        hasImage = true;
                    }
                } else if (Pattern.compile("^.+(.png|.jpg|.jpeg|.gif|.bmp)(\\s*|\\?.*)$").matcher(this.description).find()) {
                    ImageInfo imageInfo = new ImageInfo();
                    imageInfo.url = this.description;
                    imageInfo.md5 = URLEncoder.encode(imageInfo.url);
                    rssItem.addImage(imageInfo);
                    hasImage = true;
                }
            }
            // Filled only from xhtml-typed Atom content, so it ranks after description, which
            // receives text- or html-typed content.
            if (!hasImage && !TextUtils.isEmpty(this.contentImgUrl)) {
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.url = this.contentImgUrl;
                imageInfo.md5 = URLEncoder.encode(imageInfo.url);
                rssItem.addImage(imageInfo);
                hasImage = true;
            }
            // Same two-step img search as for description, but with no bare-URL fallback when no
            // img tag is found.
            if (!hasImage && !TextUtils.isEmpty(this.summary)) {
                String strImagePattern = "<\\s*img\\s+.*?src\\s*=\\s*\"[^>\"]*\".*?>";
                Pattern primg = Pattern.compile(strImagePattern, 10);
                Matcher mimg = primg.matcher(this.summary);
                if (mimg.find()) {
                    String strutl = "src\\s*=\\s*\"([^>\"]*)\"";
                    Pattern psrc = Pattern.compile(strutl, 8);
                    Matcher msrc = psrc.matcher(mimg.group());
                    if (msrc.find()) {
                        sumUrl = msrc.group(1);
                        ImageInfo imageInfo = new ImageInfo();
                        imageInfo.url = sumUrl;
                        imageInfo.md5 = URLEncoder.encode(imageInfo.url);
                        rssItem.addImage(imageInfo);
                        hasImage = true;
                    }
                }
            }
            // Last resort: the img found inside an xhtml-typed Atom summary.
            if (!hasImage && !TextUtils.isEmpty(this.summaryImgUrl)) {
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.url = this.summaryImgUrl;
                imageInfo.md5 = URLEncoder.encode(imageInfo.url);
                rssItem.addImage(imageInfo);
                hasImage = true;
            }
            if (hasImage && rssItem.getImages().size() > 0
                    && !TextUtils.isEmpty(rssItem.getImages().get(0).url)) {
                String url = rssItem.getImages().get(0).url;
                if(!url.startsWith("http://") && !url.startsWith("https://")) { // maybe relative url
                    url = feedUrl + url;
                    rssItem.getImages().get(0).url = url;
                    rssItem.getImages().get(0).md5 = URLEncoder.encode(url);
                }
            }
            return rssItem;
        }

        /**
         * Null guard for the setters; the fields passed here are kept non-null, so it returns them
         * unchanged in practice.
         */
        private String emptyOrNot(String p) {
            if (p == null) {
                return "";
            }
            return p;
        }
    }

    /**
     * Writes a warning of the form "Document problem. Wait <expected>, state: <position>" when an
     * event arrives that the current read state does not expect; the callers then continue with
     * the next event.
     */
    private void logIncorrectTag(String tag, String positionDesc) {
        Log log = LogFactory.get();
        StringBuilder strBuilder = new StringBuilder("Document problem. Wait ");
        strBuilder.append(tag);
        strBuilder.append(", state: ");
        strBuilder.append(positionDesc);
        log.w(RssChannelParser.class, strBuilder.toString());
    }

    /**
     * Turns a null parser value into an empty string and trims others, so each text piece is
     * stored without surrounding whitespace; adjacent pieces are concatenated with no separator.
     */
    private String notNullT(String p) {
        if (p == null) {
            return "";
        }
        return p.trim();
    }

    /**
     * Streams the XML with a pull parser and appends up to countItems items to chanel.
     * Channel-level elements outside items are skipped, so only the item list changes. The stream
     * is wrapped in a reader using the default charset and is not closed here. If countItems is
     * zero or negative, the loop ends before any event is read.
     */
    public void parserChannelFromStream(InputStream in, String url, RssChannel chanel, int countItems) {
        // Base for resolving relative image URLs in toRssItem; it stays empty if the url cannot be
        // split.
        String feedUrl = "";
        try {
            Uri uriFeed = Uri.parse(url);
            List<String> segments = uriFeed.getPathSegments();
            String path ="";
            for(int i=0;i<segments.size() - 1;i++) {
                path += segments.get(i)+ "/";
            }
            // getPort returns -1 when the URL names no port, and then no port is written.
            String port = uriFeed.getPort() != -1 ? ":" + String.valueOf(uriFeed.getPort()) : "";
            feedUrl = uriFeed.getScheme() + "://" + uriFeed.getHost() + port + "/" + path;
        } catch (Exception e) {
            // base url stays empty
        }

        try {
            int event;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // The factory's parser is not namespace-aware unless configured otherwise, so prefixed
            // names such as media:thumbnail are compared exactly as written.
            parser.setInput(new InputStreamReader(in));
            event = parser.getEventType();

            // parsingItem is set between an item or entry start tag and its end tag. readingToken
            // is set while one recognised element's content is collected, with tokenId naming
            // which. itemsCount counts emitted items.
            boolean parsingItem = false;
            boolean readingToken = false;
            int tokenId = -1;
            int itemsCount = 0;
            // When increment is false, the loop skips parser.next(), so the next iteration sees
            // the same START_TAG again, now in the reading state; this lets the handlers for Atom
            // link, content, summary and media:thumbnail read that start tag's attributes.
            boolean increment = true;
            InternalRssItem rssItem = new InternalRssItem();
            while (true) {
                // Stopping at countItems leaves the rest of the stream unread.
                if (event == XmlPullParser.END_DOCUMENT || itemsCount >= countItems) {
                    break;
                }
                // Outside an item, only a non-empty item or entry start tag changes state; an
                // empty one such as <item/> yields no item.
                if (!parsingItem) {
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            String tagName = parser.getName();
                            if (("item".equalsIgnoreCase(tagName) || "entry".equalsIgnoreCase(tagName))
                                    && !parser.isEmptyElementTag()) {
                                parsingItem = true;
                                // Resets the accumulator so values from a previous or unfinished
                                // item do not carry into this one.
                                rssItem.clear();
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    increment = true;
                } else if (readingToken) {
                    switch (tokenId) {
                        // Text pieces are trimmed and appended. Any other event, such as a nested
                        // tag, is logged and skipped without leaving the state, so later text
                        // still joins the title until </title>.
                        case INTAG_RSS_TITLE /*0*/:
                            if (parser.getEventType() == XmlPullParser.TEXT) {
                                rssItem.title += notNullT(parser.getText());
                                break;
                            } else if (parser.getEventType() == XmlPullParser.END_TAG
                                    && "title".equalsIgnoreCase(parser.getName())) {
                                readingToken = false;
                            } else {
                                logIncorrectTag("</title>", parser.getPositionDescription());
                                break;
                            }
                            break;
                        case INTAG_RSS_LINK /*1*/:
                            if (parser.getEventType() == XmlPullParser.TEXT) {
                                rssItem.link += notNullT(parser.getText());
                                break;
                            } else if (parser.getEventType() == XmlPullParser.END_TAG
                                    && "link".equalsIgnoreCase(parser.getName())) {
                                readingToken = false;
                            } else {
                                logIncorrectTag("</link>", parser.getPositionDescription());
                                break;
                            }
                            break;
                        // Entered with increment false, so the first event seen is the content
                        // start tag itself, and its type attribute chooses the mode. No type, text
                        // or html collects all text up to </content> into description; xhtml
                        // records the src of each img start tag, the last one winning. Any other
                        // type is logged and leaves the state active, so following events are
                        // handled here until </content> arrives.
                        case INTAG_ATOM_CONTENT /*9*/:
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                String type = parser.getAttributeValue(null, "type");
                                if (TextUtils.isEmpty(type) || "text".equalsIgnoreCase(type)
                                        || "text/plain".equalsIgnoreCase(type) || "html".equalsIgnoreCase(type)
                                        || "text/html".equalsIgnoreCase(type)) {
                                    // plain or html content is collected as description text
                                    parser.next();
                                    // Stops at the first </content> or at end of document, leaving
                                    // the parser on that event for the increment step to pass.
                                    while (parser.getEventType() != XmlPullParser.END_DOCUMENT
                                            && (parser.getEventType() != XmlPullParser.END_TAG
                                                    || !"content".equalsIgnoreCase(parser.getName()))) {
                                        if (parser.getEventType() == XmlPullParser.TEXT) {
                                            rssItem.description += notNullT(parser.getText());
                                        }
                                        parser.next();
                                    }
                                    readingToken = false;
                                } else if ("xhtml".equalsIgnoreCase(type) || "text/xhtml".equalsIgnoreCase(type)) {
                                    // xhtml content is scanned for an <img> source
                                    parser.next();
                                    while (parser.getEventType() != XmlPullParser.END_DOCUMENT
                                            && (parser.getEventType() != XmlPullParser.END_TAG
                                                    || !"content".equalsIgnoreCase(parser.getName()))) {
                                        if (parser.getEventType() == XmlPullParser.START_TAG
                                                && "img".equalsIgnoreCase(parser.getName())) {
                                            rssItem.contentImgUrl = notNullT(parser.getAttributeValue(null, "src"));
                                        }
                                        parser.next();
                                    }
                                    readingToken = false;
                                } else {
                                    logIncorrectTag("wait atom: <content>", parser.getPositionDescription());
                                }
                                break;
                            } else if (parser.getEventType() == XmlPullParser.END_TAG
                                    && "content".equalsIgnoreCase(parser.getName())
                                    || parser.isEmptyElementTag() && "content".equalsIgnoreCase(parser.getName())) {
                                // A closing or empty content tag ends the read; && binds tighter
                                // than ||, so each name test pairs with its own event test.
                                readingToken = false;
                            } else {
                                logIncorrectTag("wait atom: <content> or </content>",
                                        parser.getPositionDescription());
                                break;
                            }
                            break;
                        // Mirrors the content case for Atom summary, filling summary or
                        // summaryImgUrl, which toRssItem consults only after description and
                        // content.
                        case INTAG_ATOM_SUMMARY /*10*/:
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                String type = parser.getAttributeValue(null, "type");
                                if (TextUtils.isEmpty(type) || "text".equalsIgnoreCase(type)
                                        || "text/plain".equalsIgnoreCase(type) || "html".equalsIgnoreCase(type)
                                        || "text/html".equalsIgnoreCase(type)) {
                                    parser.next();
                                    while (parser.getEventType() != XmlPullParser.END_DOCUMENT
                                            && (parser.getEventType() != XmlPullParser.END_TAG
                                                    || !"summary".equalsIgnoreCase(parser.getName()))) {
                                        if (parser.getEventType() == XmlPullParser.TEXT) {
                                            rssItem.summary += notNullT(parser.getText());
                                        }
                                        parser.next();
                                    }
                                    readingToken = false;
                                } else if ("xhtml".equalsIgnoreCase(type) || "text/xhtml".equalsIgnoreCase(type)) {
                                    parser.next();
                                    while (parser.getEventType() != XmlPullParser.END_DOCUMENT
                                            && (parser.getEventType() != XmlPullParser.END_TAG
                                                    || !"summary".equalsIgnoreCase(parser.getName()))) {
                                        if (parser.getEventType() == XmlPullParser.START_TAG
                                                && "img".equalsIgnoreCase(parser.getName())) {
                                            rssItem.summaryImgUrl = notNullT(parser.getAttributeValue(null, "src"));
                                        }
                                        parser.next();
                                    }
                                    readingToken = false;
                                } else {
                                    logIncorrectTag("wait atom: <summary>", parser.getPositionDescription());
                                }
                                break;
                            } else if (parser.getEventType() == XmlPullParser.END_TAG
                                    && "summary".equalsIgnoreCase(parser.getName())
                                    || parser.isEmptyElementTag() && "summary".equalsIgnoreCase(parser.getName())) {
                                readingToken = false;
                            } else {
                                logIncorrectTag("wait atom: <summary> or </summary>",
                                        parser.getPositionDescription());
                                break;
                            }
                            break;
                        // XmlPullParser.next() reports CDATA sections and resolved entities as
                        // TEXT, so escaped or CDATA-wrapped HTML arrives here as text for
                        // toRssItem's img search. Raw unescaped markup instead yields tag events,
                        // which are logged and skipped while text between them is still appended.
                        case INTAG_RSS_DESCRIPTION /*2*/:
                            if (parser.getEventType() == XmlPullParser.TEXT) {
                                rssItem.description += notNullT(parser.getText());
                                break;
                            } else if (parser.getEventType() == XmlPullParser.END_TAG
                                    && "description".equalsIgnoreCase(parser.getName())) {
                                readingToken = false;
                            } else {
                                logIncorrectTag("</description>", parser.getPositionDescription());
                                break;
                            }
                            break;
                        // Handles both a plain-text image element and the nested form. After
                        // <image>, the first child start tag starts a scan to </image> that takes
                        // the text right after any url start tag, replacing the empty trimmed
                        // whitespace appended before.
                        case INTAG_RSS_IMAGE /*3*/:
                            if (parser.getEventType() == XmlPullParser.TEXT) {
                                rssItem.imageUrl += notNullT(parser.getText());
                                break;
                            } else if (parser.getEventType() == XmlPullParser.END_TAG &&
                                    "image".equalsIgnoreCase(parser.getName())
                                    || parser.isEmptyElementTag() && "image".equalsIgnoreCase(parser.getName())) {
                                readingToken = false;
                                break;
                            } else if (parser.getEventType() == XmlPullParser.START_TAG) {
                                while (parser.getEventType() != XmlPullParser.END_DOCUMENT
                                        && (parser.getEventType() != XmlPullParser.END_TAG
                                                || !"image".equalsIgnoreCase(parser.getName()))) {
                                    // parser.next() runs in the condition only for a url start
                                    // tag, so the event after it is tested as text; the trailing
                                    // next() then steps on.
                                    if (parser.getEventType() == XmlPullParser.START_TAG
                                            && "url".equalsIgnoreCase(parser.getName())
                                            && parser.next() == XmlPullParser.TEXT) {
                                        rssItem.imageUrl = notNullT(parser.getText());
                                    }
                                    parser.next();
                                }
                                readingToken = false;
                                break;
                            } else {
                                logIncorrectTag("</image>", parser.getPositionDescription());
                                break;
                            }
                        // Entered with increment false, so the start tag's url, width and height
                        // attributes are available. If either size is missing or not an integer,
                        // parseInt throws and both sizes become -1, even when the other had
                        // parsed. A later thumbnail in the same item replaces this one. A
                        // non-empty element stays in this state until </media:thumbnail>, logging
                        // events in between.
                        case INTAG_RSS_MEDIA_THUMBNAIL /*4*/:
                            if (parser.getEventType() == XmlPullParser.START_TAG ) {
                                String strUrl = notNullT(parser.getAttributeValue(null, "url"));
                                String strWidth = parser.getAttributeValue(null, "width");
                                String strHeight = parser.getAttributeValue(null, "height");
                                rssItem.mediaThumbnailUrl = strUrl;
                                try {
                                    rssItem.mediaThumbnailWidth = Integer.parseInt(strWidth);
                                    rssItem.mediaThumbnailHeight = Integer.parseInt(strHeight);
                                } catch (Exception e2) {
                                    rssItem.mediaThumbnailWidth = -1;
                                    rssItem.mediaThumbnailHeight = -1;
                                }
                                if (parser.isEmptyElementTag()) {
                                    readingToken = false;
                                }
                                break;
                            } else if (parser.getEventType() == XmlPullParser.END_TAG
                                    && "media:thumbnail".equalsIgnoreCase(parser.getName())) {
                                readingToken = false;
                                break;
                            } else {
                                logIncorrectTag("</media:thumbnail>", parser.getPositionDescription());
                                break;
                            }
                        // Collects keyword text; toRssItem compares the whole trimmed value with
                        // "image", so a list such as "image, photo" does not count.
                        case INTAG_RSS_MEDIA_THUMBNAIL_KEYWORDS /*5*/:
                            if (parser.getEventType() == XmlPullParser.TEXT) {
                                rssItem.mediaThumbnailKeyWorkds += notNullT(parser.getText());
                                break;
                            } else if (parser.getEventType() == XmlPullParser.END_TAG
                                    && "media:keywords".equalsIgnoreCase(parser.getName())) {
                                readingToken = false;
                            } else {
                                logIncorrectTag("</media:keywords>", parser.getPositionDescription());
                                break;
                            }
                            break;
                        // Collected as trimmed text; attributes of the source element are not
                        // read.
                        case INTAG_RSS_SOURCE /*6*/:
                            if (parser.getEventType() == XmlPullParser.TEXT) {
                                rssItem.source += notNullT(parser.getText());
                                break;
                            } else if (parser.getEventType() == XmlPullParser.END_TAG
                                    && "source".equalsIgnoreCase(parser.getName())
                                    || parser.isEmptyElementTag() && "source".equalsIgnoreCase(parser.getName())) {
                                readingToken = false;
                            } else {
                                logIncorrectTag("</source>", parser.getPositionDescription());
                                break;
                            }
                            break;
                        // Collected as trimmed text and copied to the item's guid.
                        case INTAG_RSS_GUID /*7*/:
                            if (parser.getEventType() == XmlPullParser.TEXT) {
                                rssItem.guid += notNullT(parser.getText());
                                break;
                            } else if (parser.getEventType() == XmlPullParser.END_TAG
                                    && "guid".equalsIgnoreCase(parser.getName())
                                    || parser.isEmptyElementTag() && "guid".equalsIgnoreCase(parser.getName())) {
                                readingToken = false;
                            } else {
                                logIncorrectTag("</guid>", parser.getPositionDescription());
                                break;
                            }
                            break;
                        // Reached only for an empty link tag, seen again with increment false.
                        // href is taken when rel is absent or alternate, so links with other rel
                        // values are ignored, and a later qualifying link replaces an earlier one.
                        case INTAG_ATOM_LINK /*8*/:
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                String strUrl = notNullT(notNullT(parser.getAttributeValue(null, "href")));
                                String strRel = notNullT(parser.getAttributeValue(null, "rel"));
                                if (TextUtils.isEmpty(strRel) || "alternate".equalsIgnoreCase(strRel)) {
                                    rssItem.link = strUrl;
                                }
                                if (parser.isEmptyElementTag()) {
                                    readingToken = false;
                                    break;
                                } else {
                                    logIncorrectTag("atom : <link/>", parser.getPositionDescription());
                                    break;
                                }
                            }
                            logIncorrectTag("</link>", parser.getPositionDescription());
                            break;
                        default:
                            break;
                    }
                    increment = true;
                } else {
                    // Inside an item with no element being read, start tags of known elements
                    // choose a tokenId and enter the reading state, and the closing item or entry
                    // tag emits the item; all other events are passed over. The closing tag is
                    // recognised only here, so only when no element read is in progress.
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            String tagName = parser.getName();
                            if (TextUtils.isEmpty(tagName)) {
                                increment = true;
                                break;
                            } else {
                                // A link with text or children is read as RSS link text, and any
                                // href on it is not read; an empty link is taken as an Atom link
                                // whose URL sits in attributes.
                                if ("link".equalsIgnoreCase(tagName)) {
                                    readingToken = true;
                                    if (parser.isEmptyElementTag()) {
                                        // atom link keeps its start tag to read the attributes
                                        increment = false;
                                        tokenId = INTAG_ATOM_LINK;
                                    } else {
                                        increment = true;
                                        tokenId = INTAG_RSS_LINK;
                                    }
                                } else if ("title".equalsIgnoreCase(tagName)) {
                                    // Empty elements contribute nothing and are skipped without
                                    // entering the reading state.
                                    if (parser.isEmptyElementTag()) {
                                        increment = true;
                                    } else {
                                        readingToken = true;
                                        tokenId = INTAG_RSS_TITLE;
                                        increment = true;
                                    }
                                } else if ("description".equalsIgnoreCase(tagName)) {
                                    if (parser.isEmptyElementTag()) {
                                        increment = true;
                                    } else {
                                        readingToken = true;
                                        tokenId = INTAG_RSS_DESCRIPTION;
                                        increment = true;
                                    }
                                } else if ("content".equalsIgnoreCase(tagName)) {
                                    // Content and summary keep increment false so their handlers
                                    // can read the type attribute from the start tag.
                                    if (parser.isEmptyElementTag()) {
                                        increment = true;
                                    } else {
                                        readingToken = true;
                                        increment = false;
                                        tokenId = INTAG_ATOM_CONTENT;
                                    }
                                } else if ("summary".equalsIgnoreCase(tagName)) {
                                    if (parser.isEmptyElementTag()) {
                                        increment = true;
                                    } else {
                                        readingToken = true;
                                        increment = false;
                                        tokenId = INTAG_ATOM_SUMMARY;
                                    }
                                } else if ("source".equalsIgnoreCase(tagName)) {
                                    if (parser.isEmptyElementTag()) {
                                        increment = true;
                                    } else {
                                        readingToken = true;
                                        tokenId = INTAG_RSS_SOURCE;
                                        increment = true;
                                    }
                                } else if ("guid".equalsIgnoreCase(tagName)) {
                                    if (parser.isEmptyElementTag()) {
                                        increment = true;
                                    } else {
                                        readingToken = true;
                                        tokenId = INTAG_RSS_GUID;
                                        increment = true;
                                    }
                                } else if ("media:thumbnail".equalsIgnoreCase(tagName)) {
                                    readingToken = true;
                                    increment = false;
                                    tokenId = INTAG_RSS_MEDIA_THUMBNAIL;
                                } else if ("media:keywords".equalsIgnoreCase(tagName)) {
                                    // tokenId is set even for an empty keywords tag, but without
                                    // readingToken it has no effect.
                                    tokenId = INTAG_RSS_MEDIA_THUMBNAIL_KEYWORDS;
                                    if (parser.isEmptyElementTag()) {
                                        increment = true;
                                    } else {
                                        readingToken = true;
                                        increment = true;
                                    }
                                } else if ("image".equalsIgnoreCase(tagName)) {
                                    if (parser.isEmptyElementTag()) {
                                        increment = true;
                                    } else {
                                        readingToken = true;
                                        tokenId = INTAG_RSS_IMAGE;
                                        increment = true;
                                    }
                                } else {
                                    increment = true;
                                }
                                break;
                            }
                        // A closing item or entry tag converts the accumulator, resolving relative
                        // image URLs with feedUrl, appends the result and counts it toward
                        // countItems; other end tags are ignored.
                        case XmlPullParser.END_TAG:
                            String name = parser.getName();
                            if (!"item".equalsIgnoreCase(name) && !"entry".equalsIgnoreCase(name)) {
                                increment = true;
                                break;
                            } else {
                                parsingItem = false;
                                RssItem rItem = rssItem.toRssItem(feedUrl);
                                // Cleared after conversion as well as at the next item start, so
                                // nothing stays in the reused object between items.
                                rssItem.clear();
                                chanel.getItems().add(rItem);
                                itemsCount++;
                                increment = true;
                                break;
                            }
                        default:
                            increment = true;
                            break;
                    }
                }
                // Failures while advancing the parser are logged with the feed URL and end the
                // method; items emitted so far remain in the channel.
                try {
                    if (increment) {
                        event = parser.next();
                    }
                } catch (IOException e) {
                    LogFactory.get().e(RssChannelParser.class, "Parse rss io error, url : " + url, e);
                    return;
                } catch (XmlPullParserException e3) {
                    LogFactory.get().e(RssChannelParser.class, "Parse rss xml error, url : " + url, e3);
                    return;
                } catch (Exception e4) {
                    LogFactory.get().e(RssChannelParser.class, "Parse rss error, url : " + url, e4);
                    return;
                }
            }
        } catch (IOException e6) {
            // Catches failures from creating the parser, from setInput, from handlers that advance
            // the parser themselves and from toRssItem, with the same outcome as above.
            LogFactory.get().e(RssChannelParser.class, "Parse rss io error, url : " + url, e6);
        } catch (XmlPullParserException e7) {
            LogFactory.get().e(RssChannelParser.class, "Parse rss xml error, url : " + url, e7);
        } catch (Exception e8) {
            LogFactory.get().e(RssChannelParser.class, "Parse rss error, url : " + url, e8);
        }
    }


    /**
     * DOM-based parse of a complete XML string. It sets the channel's image title and URL, title
     * and link, then appends up to countItems item elements with title, link, source, guid,
     * publication date, rssUrl and images. Empty xml or rssUrl returns before anything is set, and
     * a document with no channel element returns after parsing with nothing set. Atom entries are
     * not read, and image URLs are kept as given, without resolving relative ones.
     */
    public void parseChannel(String xml, String rssUrl, RssChannel rChannel, int countItems) {
        try {
            if (TextUtils.isEmpty(xml) || TextUtils.isEmpty(rssUrl)) return;
            // getBytes uses the platform default charset; the parser then detects the encoding
            // from the bytes and any XML declaration.
            ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes());

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Disables loading of external general and parameter entities; a factory that does
                // not support these features throws ParserConfigurationException, which is ignored
                // so parsing goes on with its defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // parser does not support these features
            }
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document xmlDoc = builder.parse(in);
            Element root = xmlDoc.getDocumentElement();
            // getElementsByTagName searches all descendants but not the element itself, so a
            // document whose root element is channel finds no match and returns; only the first
            // channel found is used.
            NodeList channelList = root.getElementsByTagName("channel");
            if (channelList == null || channelList.getLength() <= 0) return;
            Element channel = (Element) channelList.item(0);
            // Because this is a descendant search in document order, the first image found can be
            // one inside an item if no channel-level image precedes it; the title and link lookups
            // below work the same way.
            NodeList imageList = channel.getElementsByTagName("image");
            Element image;
            if (imageList != null && imageList.getLength() > 0) {
                image = (Element) imageList.item(0);
                NodeList imageName = image.getElementsByTagName("title");
                if (imageName != null && imageName.getLength() > 0) {
                    // getTextContent returns all descendant text untrimmed, whereas the item
                    // fields below read only the first child node's value.
                    rChannel.setImageTitle(imageName.item(0).getTextContent());
                } else {
                    rChannel.setImageTitle("");
                }
                NodeList imageUrl = image.getElementsByTagName("url");
                if (imageUrl != null && imageUrl.getLength() > 0) {
                    Node urlItem = imageUrl.item(0);
                    rChannel.setImageUrl(urlItem.getTextContent());
                } else {
                    rChannel.setImageUrl("");
                }
            } else {
                rChannel.setImageTitle("");
                rChannel.setImageUrl("");
            }


            // Missing title or link is set to "", so values already on the channel are replaced
            // rather than kept.
            NodeList channelTitleList = channel.getElementsByTagName("title");
            if (channelTitleList != null && channelTitleList.getLength() > 0) {
                Node channelTitleItem = channelTitleList.item(0);
                rChannel.setChannelTitle(channelTitleItem.getTextContent());
            } else {
                rChannel.setChannelTitle("");
            }

            NodeList channelLinkList = channel.getElementsByTagName("link");
            if (channelLinkList != null && channelLinkList.getLength() > 0) {
                Node channelLinkItem = channelLinkList.item(0);
                rChannel.setChannelLink(channelLinkItem.getTextContent());
            } else {
                rChannel.setChannelLink("");
            }

            // Only RSS item elements are read; the loop takes the first min(countItems, found) of
            // them, so a countItems of 0 or less adds none.
            NodeList itemList = channel.getElementsByTagName("item");
            if (itemList.getLength() > 0) {
                for (int i = 0; i < Math.min(countItems, itemList.getLength()); i++) {
                    Element item = (Element) itemList.item(i);
                    // item(0) returns null when the item has no title; that null is handled where
                    // the title is set below.
                    Element itemTitle = (Element) item.getElementsByTagName("title").item(0);
                    ArrayList<ImageInfo> imageInfos = new ArrayList<RssItem.ImageInfo>();
                    NodeList itemImageList = item.getElementsByTagName("image");
                    // Image order for each item: the first image element's url; otherwise every
                    // media:thumbnail that looks like an image; otherwise the first img src in the
                    // description. Several thumbnails can all be added here. An image element
                    // without a url child yields no image and no fallback.
                    if (itemImageList == null || itemImageList.getLength() <= 0) {
                        // The DOM factory is not namespace-aware unless configured, so the
                        // prefixed name matches literally.
                        itemImageList = item.getElementsByTagName("media:thumbnail");
                        if (itemImageList != null && itemImageList.getLength() > 0) {
                            Pattern patternImage = Pattern.compile("^.+(.png|.jpg|.jpeg|.gif|.bmp)(\\s*|\\?.*)$");

                            boolean isImage = false;
                            NodeList mediaKeywordsList = item.getElementsByTagName("media:keywords");
                            if (mediaKeywordsList != null && mediaKeywordsList.getLength() > 0) {
                                Element mediaKeywords = (Element) mediaKeywordsList.item(0);
                                if (mediaKeywords != null && mediaKeywords.getFirstChild() != null) {
                                    // Only the first child node's value is compared, so the
                                    // keyword text must equal "image" as a whole, ignoring case.
                                    String keyword = mediaKeywords.getFirstChild().getNodeValue();
                                    if (!TextUtils.isEmpty(keyword) && keyword.equalsIgnoreCase("image")) {
                                        isImage = true;
                                    }
                                }
                            }

                            for (int j = 0; j < itemImageList.getLength(); j++) {
                                Element imageItem = (Element) itemImageList.item(j);
                                // getAttribute returns an empty string for a missing attribute, so
                                // these values are never null and the size checks below test for
                                // emptiness.
                                String url = imageItem.getAttribute("url");
                                String width = imageItem.getAttribute("width");
                                String height = imageItem.getAttribute("height");
                                String credit = imageItem.getAttribute("credit");
                                if(isImage || patternImage.matcher(url).find()) {
                                    ImageInfo imageInfo = new ImageInfo();
                                    imageInfo.url = url;
                                    imageInfo.md5 = URLEncoder.encode(imageInfo.url);
                                    // A non-numeric width or height throws NumberFormatException,
                                    // which reaches the outer catch and ends parsing; items added
                                    // earlier stay in the channel.
                                    if (!TextUtils.isEmpty(width)) imageInfo.width = Integer.parseInt(width);
                                    if (!TextUtils.isEmpty(height)) imageInfo.height = Integer.parseInt(height);
                                    imageInfo.credit = credit;
                                    imageInfos.add(imageInfo);
                                }
                            }
                        } else {
                            // With neither image nor thumbnail, the value of the description's
                            // first child node, text or CDATA, is searched with the same two
                            // patterns as in toRssItem; there is no bare-URL fallback here.
                            Element itemDescription = (Element) item.getElementsByTagName("description").item(0);
                            if (null != itemDescription && null != itemDescription.getFirstChild()) {
                                String des = itemDescription.getFirstChild().getNodeValue();
                                String strImagePattern = "<\\s*img\\s+.*?src\\s*=\\s*\"[^>\"]*\".*?>";
                                Pattern primg = Pattern.compile(strImagePattern, 10);
                                Matcher mimg = primg.matcher(des);
                                if (mimg.find()) {
                                    String strutl = "src\\s*=\\s*\"([^>\"]*)\"";
                                    Pattern psrc = Pattern.compile(strutl, 8);
                                    Matcher msrc = psrc.matcher(mimg.group());
                                    if (msrc.find()) {
                                        String url = msrc.group(1);
                                        ImageInfo imageInfo = new ImageInfo();
                                        imageInfo.url = url;
                                        imageInfo.md5 = URLEncoder.encode(imageInfo.url);
                                        imageInfos.add(imageInfo);
                                    }
                                }
                            }
                        }

                    } else {
                        Element itemImage = (Element) itemImageList.item(0);
                        NodeList imageUrlList = itemImage.getElementsByTagName("url");
                        // The first child is checked so an empty url element adds no image.
                        if (imageUrlList != null && imageUrlList.getLength() > 0 && null != imageUrlList.item(0).getFirstChild()) {
                            Node urlItem = imageUrlList.item(0).getFirstChild();
                            String value = urlItem.getNodeValue();
                            ImageInfo imageInfo = new ImageInfo();
                            imageInfo.url = value;
                            imageInfo.md5 = URLEncoder.encode(imageInfo.url);
                            imageInfos.add(imageInfo);
                        }
                    }
                    //pubDate
                    Element itemPubDate = (Element) item.getElementsByTagName("pubDate").item(0);
                    Element itemLink = (Element) item.getElementsByTagName("link").item(0);
                    Element itemDesc = (Element) item.getElementsByTagName("description").item(0);
                    Element itemSource = null;
                    NodeList nListSource = item.getElementsByTagName("source");
                    if (null != nListSource) {
                        itemSource = (Element) nListSource.item(0);
                    }
                    Element itemGuid = null;
                    NodeList nListGuid = item.getElementsByTagName("guid");
                    if (null != nListGuid) {
                        itemGuid = (Element) nListGuid.item(0);
                    }
                    RssItem rssItem = new RssItem();
                    // The item records the feed URL it came from, which the stream route does not
                    // set.
                    rssItem.setRssUrl(rssUrl);
                    rssItem.setImages(imageInfos);
                    if (null != itemTitle && null != itemTitle.getFirstChild()) {
                        rssItem.setTitle(itemTitle.getFirstChild().getNodeValue());
                    } else {
                        rssItem.setTitle("");
                    }
                    if (null != itemPubDate && null != itemPubDate.getFirstChild()) {
                        try {
                            // The Date(String) constructor parses the text by Date.parse rules;
                            // text it cannot parse throws IllegalArgumentException and the current
                            // time is used instead, as it is when pubDate is missing.
                            rssItem.setPubDate(new Date(itemPubDate.getFirstChild().getNodeValue()));
                        } catch (IllegalArgumentException e) {
                            rssItem.setPubDate(new Date());
                        }
                    } else {
                        rssItem.setPubDate(new Date());
                    }
                    if (null != itemSource && null != itemSource.getFirstChild()) {
                        rssItem.setSource(itemSource.getFirstChild().getNodeValue());
                    } else {
                        rssItem.setSource("");
                    }
                    if (null != itemGuid && null != itemGuid.getFirstChild()) {
                        rssItem.setGuid(itemGuid.getFirstChild().getNodeValue());
                    } else {
                        rssItem.setGuid("");
                    }
                    if (null != itemLink && null != itemLink.getFirstChild()) {
                        rssItem.setLink(itemLink.getFirstChild().getNodeValue());
                    } else {
                        rssItem.setLink("");
                    }
                    // Appended to the channel's existing list, so repeated calls accumulate items.
                    rChannel.getItems().add(rssItem);
                }
            }
        } catch (Exception e) {
            // Any exception, including a malformed document, is logged with the feed URL or
            // <null>; fields and items set before the failure stay on the channel.
            LogFactory.get().e(TickerParser.class, "RssChannelParser got error! url = " + ((rssUrl == null) ? "<null>" : rssUrl), e);
        }
    }
}
