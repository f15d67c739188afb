package com.admarvel.android.ads.internal.net;

import java.util.Map;

public class Request {

    private String url;
    private String body;
    private Map<String,String> headers;
    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }
    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @param headers the headers to set
     */
    public void setHeaders(Map<String,String> headers) {
        this.headers = headers;
    }
    /**
     * @return the body
     */
    public String getBody() {
        return body;
    }
    /**
     * @param nVPair the body to set
     */
    public void setBody(String nVPair) {
        this.body = nVPair;
    }
    /**
     * @return the headers
     */
    public Map<String,String> getHeaders() {
        return this.headers;
    }



}
