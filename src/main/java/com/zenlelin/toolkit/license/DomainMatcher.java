package com.zenlelin.toolkit.license;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DomainMatcher {

	/**
	 * Non-exact mode hashes the URL's host and then each parent suffix (a.b.c, then b.c, then c).
	 * It returns true if any hex MD5 appears anywhere in domainHashes, ignoring case. Exact mode
	 * hashes the whole URL string.
	 */
	public static boolean matchesDomainHash(String urlString, String domainHashes, boolean exact) {
	
		boolean returned = false;
		
		// String.format turns a null URL into the text "null" instead of throwing.
		urlString = String.format("%s", urlString);
				
		if (!exact) {
		
			int schemeSepIdx = urlString.indexOf("://");
			if (schemeSepIdx <= 0)
				return false; // not a valid URL
			String hostname = urlString.substring(schemeSepIdx+3);
			int slashIdx = hostname.indexOf('/');
			int colonIdx = hostname.indexOf(':');
			// The host ends at the first '/' or ':', whichever comes first, which drops the path
			// and the port.
			if (slashIdx >= 0 && colonIdx >= 0)
				slashIdx = Math.min(slashIdx, colonIdx);
			if (slashIdx < 0)
				slashIdx = colonIdx;
			if (slashIdx == 0)
				return false; // not a valid hostname
			if (slashIdx >= 0)
				hostname = hostname.substring(0, slashIdx);
					
			while (!returned && hostname.length() > 0) {
				
				try {
	
					MessageDigest md = MessageDigest.getInstance("MD5");
					md.update(hostname.toLowerCase().getBytes(), 0, hostname.length());
					BigInteger i = new BigInteger(1,md.digest());
					
					// BigInteger.toString(16) drops leading zeros, so the text searched for can be
					// shorter than 32 digits.
					returned = domainHashes.toUpperCase().indexOf(i.toString(16).toUpperCase()) >= 0;
					
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();				
				}
			
				// move to next domain part
				if (hostname.indexOf('.') > 0)
					hostname = hostname.substring(hostname.indexOf('.') + 1);
				else
					break;
			
			}
		
		} else {
						
			try {

				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(urlString.toLowerCase().getBytes(), 0, urlString.length());
				BigInteger i = new BigInteger(1,md.digest());
				
				returned = domainHashes.toUpperCase().indexOf(i.toString(16).toUpperCase()) >= 0;
				
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();				
			}
			
		}
		
		return returned;
		
	}

}
