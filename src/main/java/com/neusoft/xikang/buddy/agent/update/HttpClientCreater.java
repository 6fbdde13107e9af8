/*
 * Builds a fresh Apache HttpClient whose pooled connection manager knows only the http scheme and
 * whose route planner asks the default ProxySelector for each request's proxy.
 */
package com.neusoft.xikang.buddy.agent.update;

import org.apache.http.client.HttpClient;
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

	/**
	 * A new client for each upload attempt, so a reply the caller leaves unread holds no
	 * connection of a later attempt. It registers plain http only (the upload URL is http):
	 * Android's own copies of a few org.apache.http classes, which come first on its class path
	 * (and under Robolectric), lack members httpclient's SSL socket factory needs.
	 */
	public static HttpClient getHttpClient() {
		// An https request fails at connect, because no socket factory is registered for that
		// scheme; when the selector returns no proxy, the route is direct.
		return HttpClients.custom()
				.setConnectionManager(new PoolingHttpClientConnectionManager(
						RegistryBuilder.<ConnectionSocketFactory>create()
								.register("http", PlainConnectionSocketFactory.getSocketFactory())
								.build()))
				.setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()))
				.build();
	}
}
