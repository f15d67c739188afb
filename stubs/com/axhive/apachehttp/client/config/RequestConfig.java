/* Stand-in for axhive's repackaged Apache HttpClient (com.axhive.apachehttp): only the members
   TuneKast3 calls, handed on to Apache HttpClient 4.5 (org.apache.httpcomponents:httpclient). */
package com.axhive.apachehttp.client.config;

public class RequestConfig {
	private final org.apache.http.client.config.RequestConfig config;

	private RequestConfig(org.apache.http.client.config.RequestConfig config) {
		this.config = config;
	}

	public static Builder custom() {
		return new Builder();
	}

	/** The Apache HttpClient configuration this one hands on to. */
	public org.apache.http.client.config.RequestConfig getConfig() {
		return config;
	}

	public static class Builder {
		private final org.apache.http.client.config.RequestConfig.Builder builder =
				org.apache.http.client.config.RequestConfig.custom();

		public Builder setSocketTimeout(int timeout) {
			builder.setSocketTimeout(timeout);
			return this;
		}

		public Builder setConnectTimeout(int timeout) {
			builder.setConnectTimeout(timeout);
			return this;
		}

		public Builder setRedirectsEnabled(boolean redirectsEnabled) {
			builder.setRedirectsEnabled(redirectsEnabled);
			return this;
		}

		public RequestConfig build() {
			return new RequestConfig(builder.build());
		}
	}
}
