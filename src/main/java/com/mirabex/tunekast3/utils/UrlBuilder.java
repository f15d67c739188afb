/*
 * Builds a URL string by applying parameters in turn through MirabexHttpUtils.replaceParameter,
 * returning itself so that calls chain.
 */
package com.mirabex.tunekast3.utils;

import android.text.TextUtils;

public class UrlBuilder {

    private String url;

    public UrlBuilder(String url) {
        this.url = url;
    }

    public UrlBuilder add(String paramName, String paramValue) {
        // Empty or null names and null values are skipped, leaving the URL unchanged.
        if(!TextUtils.isEmpty(paramName) && paramValue != null) {
            url = MirabexHttpUtils.replaceParameter(url, paramName, paramValue);
        }
        return this;
    }

    @Override
    public String toString() {
        return url;
    }

    public static UrlBuilder fromStr(String url) {
        return new UrlBuilder(url);
    }
}
