/*
 * Produces the MD5 digest of a string's UTF-8 bytes as hex text.
 */
package com.evroto.xiaohei.utils;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * MD5 摘要
 */
public class MD5 {

	/**
	 * @return 32 位小写十六进制（UTF-8 编码）
	 */
	public static String getMD5(String str) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			// A BigInteger with signum 1 treats the digest as unsigned, and %032x restores the
			// leading zeros the number would drop.
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
