/* Stand-in for the AdMarvel SDK's XmlDataDecoder (not served by the registry): turns XML-escaped
   ad data (&lt; &gt; &quot; &apos; &amp; and numeric references) back into text. */
package com.admarvel.android.ads.internal.util;

public class XmlDataDecoder {

    public String decode(String data) {
        if (data == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(data.length());
        int i = 0;
        while (i < data.length()) {
            char c = data.charAt(i);
            int end = c == '&' ? data.indexOf(';', i) : -1;
            String decoded = end > i ? entity(data.substring(i + 1, end)) : null;
            if (decoded == null) {
                out.append(c);
                i++;
            } else {
                out.append(decoded);
                i = end + 1;
            }
        }
        return out.toString();
    }

    private static String entity(String name) {
        if ("lt".equals(name)) return "<";
        if ("gt".equals(name)) return ">";
        if ("quot".equals(name)) return "\"";
        if ("apos".equals(name)) return "'";
        if ("amp".equals(name)) return "&";
        if (name.length() > 1 && name.charAt(0) == '#') {
            try {
                boolean hex = name.charAt(1) == 'x' || name.charAt(1) == 'X';
                int code = hex ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                return new String(Character.toChars(code));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }
}
