package com.zenlelin.toolkit.permission;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HostChecker {
	/*
	* Checks urls and hosts against MD5 checksums,
	* typically for permission checking.
	* If wholeUrl is true, will only match complete urls.
	* Returns true if matched.
	*/
	public static boolean matchesHost(String url, String checksum, boolean wholeUrl) {
		// Formatting with %s turns a null url into the text "null", so it fails the scheme check
		// instead of throwing.
		String urlIn = String.format("%s", url);
		boolean match = false;
		if(!wholeUrl) {
			int pos;

			pos = urlIn.indexOf("://");
			if(pos <= 0) {
				/* no protocol specification, give up */
				return false;
			}

			urlIn = urlIn.substring(pos+3);

			pos = urlIn.indexOf('/');
			int colon = urlIn.indexOf(':');
			if(pos >= 0 && colon >= 0) {
				pos = (pos < colon) ? pos : colon;
			}

			if(pos < 0) {
				pos = colon;
			}

			if(pos == 0) {
				/* no hostname specification, give up */
				return false;
			}

			if(pos >= 0) {
				/* found path or port specification */
				urlIn = urlIn.substring(0, pos);
			}

			/* loop while not matched and there is host to check */
			while(!match && urlIn.length() > 0) {
				try {
					MessageDigest md5 = MessageDigest.getInstance("MD5");
					md5.update(urlIn.toLowerCase().getBytes(), 0, urlIn.length());
					BigInteger i = new BigInteger(1, md5.digest());
					// This is a case-insensitive substring search, so checksum may hold several
					// hashes. toString(16) drops leading zeros, and a 31-digit result is still
					// found.
					match = (checksum.toUpperCase().indexOf(i.toString(16).toUpperCase()) >= 0);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}

				pos = urlIn.indexOf('.');
				// A leading dot also stops the walk.
				if(pos <= 0) {
					/* no more upper levels to check, give up */
					break;
				}

				urlIn = urlIn.substring(pos+1);
			}
		} else {
			try {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(urlIn.toLowerCase().getBytes(), 0, urlIn.length());
				BigInteger i = new BigInteger(1, md5.digest());
				match = (checksum.toUpperCase().indexOf(i.toString(16).toUpperCase()) >= 0);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}

		return match;
	}

	/**
	 * Uses the same host extraction as matchesHost. The literal host "server" is accepted;
	 * otherwise only site-local or loopback addresses pass.
	 */
	public static boolean isLocalServer(String url) {
		String urlIn = String.format("%s", url);
		int pos;

		pos = urlIn.indexOf("://");
		if(pos <= 0) {
			/* no protocol specification, give up */
			return false;
		}

		urlIn = urlIn.substring(pos+3);

		pos = urlIn.indexOf('/');
		int colon = urlIn.indexOf(':');
		if(pos >= 0 && colon >= 0) {
			pos = (pos < colon) ? pos : colon;
		}

		if(pos < 0) {
			pos = colon;
		}

		if(pos == 0) {
			/* no hostname specification, give up */
			return false;
		}

		if(pos >= 0) {
			/* found path or port specification */
			urlIn = urlIn.substring(0, pos);
		}

		if(urlIn.equals("server")) return true;

		try {
			// getByName may perform a DNS lookup. An unresolvable host is printed and yields
			// false.
			if (InetAddress.getByName(urlIn).isSiteLocalAddress() || InetAddress.getByName(urlIn).isLoopbackAddress()) {
				return true;
			}
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}
		return false;
	}
}
