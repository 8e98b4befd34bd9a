package com.zenlelin.rtmp;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Holds the trust manager that RtmpClient gives the TLS context of rtmps:// and rtmpts:// sessions.
 */
public class CVHRTMPBase {

	/**
	 * Checks the server's certificate chain against the JVM's trusted certificate authorities.
	 */
	public static class RTMPSTrustManager implements X509TrustManager {

		protected X509TrustManager platform;

		public RTMPSTrustManager() {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers())
					if (manager instanceof X509TrustManager)
						platform = (X509TrustManager) manager;
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			}
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (platform == null)
				throw new CertificateException("no trust manager");
			platform.checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (platform == null)
				throw new CertificateException("no trust manager");
			platform.checkServerTrusted(chain, authType);
		}

		public X509Certificate[] getAcceptedIssuers() {
			return platform == null ? new X509Certificate[0] : platform.getAcceptedIssuers();
		}
	}
}
