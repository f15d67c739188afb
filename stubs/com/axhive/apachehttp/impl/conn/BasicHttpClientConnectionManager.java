/* Stand-in for axhive's repackaged Apache HttpClient (com.axhive.apachehttp): only the members
   TuneKast3 calls, handed on to Apache HttpClient 4.5 (org.apache.httpcomponents:httpclient).
   Android's framework (and Robolectric's android-all) still carries a few old org.apache.http
   classes (conn.ssl.*, conn.ConnectTimeoutException) that win over HttpClient 4.5's own copies:
   HttpClient's SSLConnectionSocketFactory then fails to initialise (NoSuchFieldError) and a
   connect time-out fails to build its ConnectTimeoutException (NoSuchMethodError). This manager
   therefore connects its sockets itself and never reaches those classes. */
package com.axhive.apachehttp.impl.conn;

import org.apache.http.HttpHost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class BasicHttpClientConnectionManager extends org.apache.http.impl.conn.BasicHttpClientConnectionManager {

	public BasicHttpClientConnectionManager() {
		super(RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", new SocketFactory(false))
				.register("https", new SocketFactory(true))
				.build());
	}

	private static class SocketFactory implements LayeredConnectionSocketFactory {
		private final boolean secure;

		SocketFactory(boolean secure) {
			this.secure = secure;
		}

		@Override
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
				InetSocketAddress remoteAddress, InetSocketAddress localAddress,
				HttpContext context) throws IOException {
			Socket sock = socket != null ? socket : createSocket(context);
			try {
				if (localAddress != null) {
					sock.bind(localAddress);
				}
				sock.connect(remoteAddress, connectTimeout);
			} catch (IOException e) {
				try {
					sock.close();
				} catch (IOException ignore) {
				}
				// reported as a failed connection (HttpHostConnectException), see above
				ConnectException connectException = new ConnectException(
						"Connect to " + remoteAddress + " failed: " + e.getMessage());
				connectException.initCause(e);
				throw connectException;
			}
			return secure ? createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context) : sock;
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port,
				HttpContext context) throws IOException {
			SSLSocket sslSocket = (SSLSocket) ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory
					.getDefault()).createSocket(socket, target, port, true);
			SSLParameters parameters = sslSocket.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(parameters);
			try {
				sslSocket.startHandshake();
			} catch (IOException e) {
				sslSocket.close();
				throw e;
			}
			return sslSocket;
		}
	}
}
