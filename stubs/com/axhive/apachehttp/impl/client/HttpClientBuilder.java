/* Stand-in for axhive's repackaged Apache HttpClient (com.axhive.apachehttp): only the members
   TuneKast3 calls, handed on to Apache HttpClient 4.5 (org.apache.httpcomponents:httpclient). */
package com.axhive.apachehttp.impl.client;

import com.axhive.apachehttp.client.config.RequestConfig;
import com.axhive.apachehttp.impl.conn.BasicHttpClientConnectionManager;

public class HttpClientBuilder {
	private final org.apache.http.impl.client.HttpClientBuilder builder =
			org.apache.http.impl.client.HttpClientBuilder.create();

	private HttpClientBuilder() {
	}

	public static HttpClientBuilder create() {
		return new HttpClientBuilder();
	}

	public HttpClientBuilder setConnectionManager(BasicHttpClientConnectionManager connectionManager) {
		builder.setConnectionManager(connectionManager);
		return this;
	}

	public HttpClientBuilder setDefaultRequestConfig(RequestConfig config) {
		builder.setDefaultRequestConfig(config.getConfig());
		return this;
	}

	public HttpClientBuilder setRedirectStrategy(LaxRedirectStrategy redirectStrategy) {
		builder.setRedirectStrategy(redirectStrategy);
		return this;
	}

	public CloseableHttpClient build() {
		return new CloseableHttpClient(builder.build());
	}
}
