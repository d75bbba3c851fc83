/*
 * Hands out HttpClients that all share one multi-threaded connection pool. A static block sizes
 * that pool and registers HTTPS before any client is built.
 */
package com.bm.framework.util.httpclient;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;

public class FWHttpConnectionManager {
	private static MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();

	static {
		connectionManager.setMaxConnectionsPerHost(1000);
		connectionManager.setMaxTotalConnections(3000);
		connectionManager.setConnectionStaleCheckingEnabled(true);
		try {
			Protocol.registerProtocol("https", new Protocol("https", new SSLProtocolSocketFactory(), 443));
		} catch (Exception e) {
		}
	}

	public static HttpConnectionManager getInstance() {
		return connectionManager;
	}

	public static HttpClient getHttpClient() {
		HttpClient localHttpClient = new HttpClient(connectionManager);
		// These params belong to the shared manager, so each call resets the timeouts for every
		// client: 6000 ms for reads and 2000 ms for connecting.
		localHttpClient.getHttpConnectionManager().getParams().setSoTimeout(6000);
		localHttpClient.getHttpConnectionManager().getParams().setConnectionTimeout(2000);
		return localHttpClient;
	}

}
