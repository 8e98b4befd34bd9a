/*
 * Builds a one-line connection diagnostic for a URL and runs as a PrivilegedAction. run opens a
 * connection to the URL and fetches its content to record success or the exception text, then asks
 * the default ProxySelector which proxies apply to that URL. It returns the two parts joined as
 * "<result> | <proxies>".
 */
package com.zenlelin.toolkit;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.PrivilegedAction;
import java.util.List;

class ConnectionProbe implements PrivilegedAction {
	
	final CToolkitImpl toolkit;
	private final String url;

	ConnectionProbe(CToolkitImpl tk, String url) {
		toolkit = tk;
		this.url = url;
	}

	@Override
	public String run() {
		String st = "Connection to " + url + " has failed. Cause: ";
		HttpURLConnection test = null;
		URI url_uri = null;
		String proxy = "";

		try {
			test = (HttpURLConnection) (new URL(url)).openConnection();
			// getContent forces the request to be made; any IOException, including
			// UnknownHostException, has its text appended to the failure message.
			test.getContent();
			st = "Connection to " + url + " was successful.";
		} catch (UnknownHostException e) {
			st += e.toString();
		} catch (IOException e) {
			st += e.toString();
		}

		try {
			url_uri = new URI(url);
		} catch (URISyntaxException ue) {
			proxy = "Invalid URI.";
		}

		if (url_uri != null) {
			ProxySelector proxy_select = ProxySelector.getDefault();
			List proxy_list = proxy_select.select(url_uri);
			// Entries such as a direct connection have a null address and are skipped; each listed
			// address is followed by a space.
			for (int i = 0; i < proxy_list.size(); i++) {
				InetSocketAddress address = (InetSocketAddress) ((Proxy) proxy_list
						.get(i)).address();
				if (address != null)
					proxy += address.toString() + " ";
			}
		}
		if (proxy.equals(""))
			proxy = "No proxies found.";
		return st + " | " + proxy;
	}
}
