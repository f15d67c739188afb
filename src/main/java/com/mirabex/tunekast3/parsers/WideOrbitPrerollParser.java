/*
 * Pull-parses an XML preroll ad response into a video URL and a list of tracking URLs. A matching
 * start tag sets a flag, and the next TEXT event consumes that flag and clears it. Parse errors,
 * IO errors or a null input return null instead of a preroll.
 */
package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.WideOrbitPreroll;
import com.axhive.logging.LogFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser to process Wide Orbit preroll
 * 
 */
public class WideOrbitPrerollParser implements Parser<WideOrbitPreroll> {

	@Override
	public WideOrbitPreroll parse(String xmlValue) {

		// Each flag marks that the next text event belongs to a matched element. A matched element
		// with no text passes its flag on to whatever text comes next.
		boolean isWosImpression = false;
		boolean isMediaFileUrl = false;
		List<String> tracingUrls = new ArrayList<String>();
		String videoUrl = "";

		try {
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory
					.newInstance();
			XmlPullParser parser = xmlFactoryObject.newPullParser();
			parser.setInput(new StringReader(xmlValue));
			// The loop reads the current event first and advances with next() at the bottom, so
			// the first START_DOCUMENT event is seen once and ignored.
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				int event = parser.getEventType();
				switch (event) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("Impression")) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							if (parser.getAttributeName(i).equals("id")
									&& parser.getAttributeValue(i).equals(
											"WOS Media Impression")) {
								isWosImpression = true;
							}
						}
					} else if (parser.getName().equals("Tracking")) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							if (parser.getAttributeName(i).equals("event")
									&& parser.getAttributeValue(i).equals(
											"creativeView")) {
								// A Tracking element with event="creativeView" reuses the
								// impression flag, so its text also goes into tracingUrls.
								isWosImpression = true;
							}
						}
					} else if (parser.getName().equals("MediaFile")) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							if (parser.getAttributeName(i).equals("type")
									&& parser.getAttributeValue(i).equals(
											"video/mp4")) {
								isMediaFileUrl = true;
							}
						}
					}
					break;
				case XmlPullParser.TEXT:
					// The text is taken as reported, including any whitespace around it. Tracking
					// text is checked first.
					if (isWosImpression) {
						tracingUrls.add(parser.getText());
					} else if (isMediaFileUrl) {
						// Later mp4 media files overwrite earlier ones, so with two mp4 entries
						// the second one's URL is kept.
						videoUrl = parser.getText();
					}
					// Both flags are cleared on every text event, so only the first text after a
					// matched tag is captured.
					isWosImpression = false;
					isMediaFileUrl = false;
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				}
				parser.next();
			}

		} catch (XmlPullParserException e) {
			LogFactory.get().e(
					WideOrbitPrerollParser.class, "Parser error: ", e);
			return null;
		} catch (IOException e) {
			LogFactory.get().e(
					WideOrbitPrerollParser.class, "Parser error: ", e);
			return null;
		} catch (NullPointerException e) {
			LogFactory.get().e(
					WideOrbitPrerollParser.class, "Parser error: ", e);
			return null;
		}

		final WideOrbitPreroll wideOrbitPreroll = new WideOrbitPreroll();
		wideOrbitPreroll.setVideoUrl(videoUrl);
		// Tracking URLs keep document order. The video URL stays "" when no mp4 media file was
		// found.
		wideOrbitPreroll.setTracingUrl(tracingUrls
				.toArray(new String[tracingUrls.size()]));
		System.gc();

		return wideOrbitPreroll;
	}
}
