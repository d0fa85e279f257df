// Stand-in for the platform's android.net.http.AndroidHttpClient, which later Android releases
// dropped and so cannot be had here. It hands each request on to Apache HttpClient 4.5, so
// requests really go over HTTP. Only http:// is registered: under Robolectric the android-all jar
// shadows Apache's org.apache.http.conn.ssl classes, so HttpClient's SSL factory cannot load.
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;

public final class AndroidHttpClient {
	private final CloseableHttpClient delegate;

	private AndroidHttpClient(CloseableHttpClient delegate) {
		this.delegate = delegate;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory())
						.build());
		return new AndroidHttpClient(HttpClientBuilder.create()
				.setUserAgent(userAgent)
				.setConnectionManager(connections)
				.build());
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
		return delegate.execute(request, context);
	}

	public void close() {
		try {
			delegate.close();
		} catch (IOException e) {
			// Nothing left to release.
		}
	}
}
