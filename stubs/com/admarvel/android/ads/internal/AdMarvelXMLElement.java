/* Stand-in for the AdMarvel SDK's AdMarvelXMLElement (not served by the registry): one parsed XML
   element (attributes, text, children by name), with only the members the first commit's AdMarvel
   code calls. */
package com.admarvel.android.ads.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdMarvelXMLElement {
    private final String name;
    private final Map<String, String> attributes = new HashMap<String, String>();
    private final Map<String, List<AdMarvelXMLElement>> children = new HashMap<String, List<AdMarvelXMLElement>>();
    private final StringBuilder data = new StringBuilder();

    AdMarvelXMLElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public Map<String, List<AdMarvelXMLElement>> getChildren() {
        return children;
    }

    public String getData() {
        return data.toString().trim();
    }

    void addChild(AdMarvelXMLElement child) {
        List<AdMarvelXMLElement> list = children.get(child.name);
        if (list == null) {
            list = new ArrayList<AdMarvelXMLElement>();
            children.put(child.name, list);
        }
        list.add(child);
    }

    void appendData(char[] ch, int start, int length) {
        data.append(ch, start, length);
    }
}
