/* Stand-in for axhive's repackaged Apache HttpClient (com.axhive.apachehttp): only the members
   TuneKast3 calls, handed on to Apache HttpClient 4.5 (org.apache.httpcomponents:httpclient). */
package com.axhive.apachehttp.client.methods;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;

import java.io.Closeable;
import java.io.IOException;

public class CloseableHttpResponse implements Closeable {
	private final org.apache.http.client.methods.CloseableHttpResponse response;

	public CloseableHttpResponse(org.apache.http.client.methods.CloseableHttpResponse response) {
		this.response = response;
	}

	public StatusLine getStatusLine() {
		return response.getStatusLine();
	}

	public HttpEntity getEntity() {
		return response.getEntity();
	}

	@Override
	public void close() throws IOException {
		response.close();
	}
}
