/*
 * Hashes the string with MD5 and returns the 16-byte digest as unpadded URL-safe Base64, 22
 * characters long.
 */
package com.bm.framework.util.codec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * md5加密工具类
 */
public abstract class Md5Utils {

	/**
	 * 摘要,返回URL安全的base64编码的md5值
	 */
	public static String base64Md5(String data) {
		return Base64.encodeBase64URLSafeString(DigestUtils.md5(data));
	}
}
