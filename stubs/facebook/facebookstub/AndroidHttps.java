/*
 * Wraps the JDK's https connection for the SDK's requests in tests, holding back chunked streaming
 * mode until a body is written.
 */
package facebookstub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * A stand-in for the part of Android's HTTP stack that Robolectric lacks: Android's connection
 * ignores setChunkedStreamingMode on a request that writes no body, while the JDK's then fails
 * every GET. This https handler wraps the JDK's connection and applies the chunk mode only when
 * the body is written. Installed once per JVM.
 */
public class AndroidHttps extends URLStreamHandler {
	private static boolean installed = false;
	private final URL base;

	private AndroidHttps(URL base) {
		this.base = base;
	}

	public static synchronized void install() throws IOException {
		if (!installed) {
			// A URL made before the factory is set keeps the JDK's own https handler.
			final AndroidHttps handler = new AndroidHttps(new URL("https://localhost/"));
			URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? handler : null);
			installed = true;
		}
	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		return new Connection(url, (HttpsURLConnection) new URL(base, url.toString()).openConnection());
	}

	/**
	 * Only the overridden methods reach the real connection, so getHeaderFields gives an empty map
	 * here, unlike the JDK's connection, which gives the response's headers.
	 */
	private static class Connection extends HttpsURLConnection {
		private final HttpsURLConnection real;
		private int chunkLength = -1;

		Connection(URL url, HttpsURLConnection real) {
			super(url);
			this.real = real;
		}

		@Override
		public void setChunkedStreamingMode(int chunkLength) {
			this.chunkLength = chunkLength;
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			if (chunkLength >= 0) {
				real.setChunkedStreamingMode(chunkLength);
			}
			return real.getOutputStream();
		}

		@Override
		public void setDoOutput(boolean doOutput) {
			real.setDoOutput(doOutput);
		}

		@Override
		public boolean getDoOutput() {
			return real.getDoOutput();
		}

		@Override
		public void setRequestMethod(String method) throws java.net.ProtocolException {
			real.setRequestMethod(method);
		}

		@Override
		public String getRequestMethod() {
			return real.getRequestMethod();
		}

		@Override
		public void setRequestProperty(String key, String value) {
			real.setRequestProperty(key, value);
		}

		@Override
		public String getRequestProperty(String key) {
			return real.getRequestProperty(key);
		}

		@Override
		public void setConnectTimeout(int timeout) {
			real.setConnectTimeout(timeout);
		}

		@Override
		public void setReadTimeout(int timeout) {
			real.setReadTimeout(timeout);
		}

		@Override
		public void setInstanceFollowRedirects(boolean followRedirects) {
			real.setInstanceFollowRedirects(followRedirects);
		}

		@Override
		public void connect() throws IOException {
			real.connect();
		}

		@Override
		public void disconnect() {
			real.disconnect();
		}

		@Override
		public boolean usingProxy() {
			return real.usingProxy();
		}

		@Override
		public int getResponseCode() throws IOException {
			return real.getResponseCode();
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return real.getInputStream();
		}

		@Override
		public InputStream getErrorStream() {
			return real.getErrorStream();
		}

		@Override
		public String getHeaderField(String name) {
			return real.getHeaderField(name);
		}

		@Override
		public String getCipherSuite() {
			return real.getCipherSuite();
		}

		@Override
		public Certificate[] getLocalCertificates() {
			return real.getLocalCertificates();
		}

		@Override
		public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
			return real.getServerCertificates();
		}
	}
}
