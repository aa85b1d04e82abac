/*
 * Hashes a string to the lowercase hex MD5 of its UTF-8 bytes; null or empty input, or any
 * exception along the way, yields null instead of a digest.
 */
package com.obdenex.bcst.support;

import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;

public class MD5Helper {
	public static String MD5(String key) {
		String ret = null;
		if (key!=null && !key.equals("")) {
			try{
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				byte[] b = key.getBytes("UTF-8");
				md5.update(b);
				byte[] hash = md5.digest();
				if (hash.length > 0) {
					ret = new String(Hex.encodeHex(hash));
				}
			}
			catch (Exception e){
				e.printStackTrace();	
			}
		}
		return ret;
	}
}
