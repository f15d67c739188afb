/* Stand-in for the AdMarvel SDK's AdMarvelXMLReader (not served by the registry): parses an XML
   string with SAX into AdMarvelXMLElement, with only the members the first commit's AdMarvel code
   calls. */
package com.admarvel.android.ads.internal;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

public class AdMarvelXMLReader {
    private AdMarvelXMLElement root;

    public void parseXMLString(String xml) throws SAXException, IOException, ParserConfigurationException {
        root = null;
        final Deque<AdMarvelXMLElement> open = new ArrayDeque<AdMarvelXMLElement>();
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                AdMarvelXMLElement element = new AdMarvelXMLElement(qName);
                for (int i = 0; i < attributes.getLength(); i++) {
                    element.getAttributes().put(attributes.getQName(i), attributes.getValue(i));
                }
                if (open.isEmpty()) {
                    root = element;
                } else {
                    open.peek().addChild(element);
                }
                open.push(element);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                open.pop();
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                if (!open.isEmpty()) {
                    open.peek().appendData(ch, start, length);
                }
            }
        });
    }

    public AdMarvelXMLElement getParsedXMLData() {
        return root;
    }
}
