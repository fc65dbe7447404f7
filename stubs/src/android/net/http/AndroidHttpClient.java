// Stand-in for the device's legacy HTTP client (absent from current Android): hands the work on to
// Apache HttpClient 4.5 with the user agent and the request's connection and socket timeouts.
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class AndroidHttpClient {

	private final CloseableHttpClient delegate;

	private AndroidHttpClient(String userAgent) {
		// An own connection manager, so that httpclient's TLS socket factory, which clashes with the
		// platform's org.apache.http classes, is never loaded.
		delegate = HttpClientBuilder.create()
				.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder
						.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
				.setUserAgent(userAgent).disableCookieManagement().build();
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		if (request instanceof HttpRequestBase) {
			HttpParams params = request.getParams();
			((HttpRequestBase) request).setConfig(RequestConfig.custom()
					.setConnectTimeout(HttpConnectionParams.getConnectionTimeout(params))
					.setSocketTimeout(HttpConnectionParams.getSoTimeout(params)).build());
		}
		return delegate.execute(request);
	}

	public void close() {
		try {
			delegate.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
