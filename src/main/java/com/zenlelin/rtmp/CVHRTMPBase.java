package com.zenlelin.rtmp;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Holds the trust manager that RtmpClient gives the TLS context of rtmps:// and rtmpts:// sessions.
 */
public class CVHRTMPBase {

	/**
	 * Accepts the server's certificate chain as it is, so RTMPS servers with self-signed
	 * certificates can be reached.
	 */
	public static class RTMPSTrustManager implements X509TrustManager {

		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
