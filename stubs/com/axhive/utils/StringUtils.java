/* Stand-in for the axhive utils library's StringUtils (not served by the registry): only the members TuneKast3 calls. */
package com.axhive.utils;

public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    public static String nullAsEmpty(String text) {
        return text == null ? "" : text;
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
