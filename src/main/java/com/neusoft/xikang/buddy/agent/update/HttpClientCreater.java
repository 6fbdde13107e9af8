package com.neusoft.xikang.buddy.agent.update;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;

import java.net.ProxySelector;

/**
 * Makes the HTTP client of the sport upload. It follows the JVM's standard proxy settings
 * (http.proxyHost / http.proxyPort), which the default ProxySelector reads at each request.
 */
public class HttpClientCreater {

	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int SOCKET_TIMEOUT = 30 * 1000;

	private static HttpClient httpClient;

	/**
	 * The shared client, made at the first call. It registers plain http only (the upload URL is
	 * http): Android's own copies of a few org.apache.http classes, which come first on its class
	 * path (and under Robolectric), lack members httpclient's SSL socket factory needs.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (httpClient == null) {
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(CONNECT_TIMEOUT)
					.setConnectionRequestTimeout(CONNECT_TIMEOUT)
					.setSocketTimeout(SOCKET_TIMEOUT)
					.build();
			PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory>create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory())
							.build());
			httpClient = HttpClients.custom()
					.setConnectionManager(connectionManager)
					.setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()))
					.setDefaultRequestConfig(config)
					.build();
		}
		return httpClient;
	}
}
