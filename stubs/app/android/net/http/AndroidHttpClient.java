/*
 * Stand-in for android.net.http.AndroidHttpClient, which is gone from the Android SDK (35) that the
 * app runs on here. It hands on to Apache HttpClient's DefaultHttpClient; routes follow
 * ProxySelector.getDefault(), so the standard http(s).proxyHost and http(s).proxyPort settings
 * can point the app's fixed hosts at this machine. Like the platform's class, it refuses to run
 * on the main thread.
 */
package android.net.http;

import android.os.Looper;

import java.io.IOException;
import java.net.ProxySelector;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {
	private final DefaultHttpClient client = new DefaultHttpClient();

	/**
	 * Unlike the platform's class, which also sets one-minute timeouts and turns off redirects,
	 * only the user agent and route planner are set here.
	 */
	private AndroidHttpClient(String userAgent) {
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		client.setRoutePlanner(new ProxySelectorRoutePlanner(
				client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
			throw new RuntimeException("This thread forbids HTTP requests");
		}
		return client.execute(request);
	}

	public void close() {
		client.getConnectionManager().shutdown();
	}
}
