/* Stand-in for axhive's repackaged Apache HttpClient (com.axhive.apachehttp): only the members
   TuneKast3 calls, handed on to Apache HttpClient 4.5 (org.apache.httpcomponents:httpclient). */
package com.axhive.apachehttp.impl.client;

import com.axhive.apachehttp.client.methods.CloseableHttpResponse;
import com.axhive.apachehttp.client.methods.HttpGet;

import java.io.Closeable;
import java.io.IOException;

public class CloseableHttpClient implements Closeable {
	private final org.apache.http.impl.client.CloseableHttpClient client;

	CloseableHttpClient(org.apache.http.impl.client.CloseableHttpClient client) {
		this.client = client;
	}

	public CloseableHttpResponse execute(HttpGet request) throws IOException {
		return new CloseableHttpResponse(client.execute(request));
	}

	@Override
	public void close() throws IOException {
		client.close();
	}
}
