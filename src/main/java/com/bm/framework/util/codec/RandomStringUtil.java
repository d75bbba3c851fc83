/*
 * Produces random strings of a requested length. It draws from letters, digits, printable ASCII or
 * a caller-supplied character set. Every method delegates to RandomStringUtils with one shared
 * SHA1PRNG SecureRandom created when the class loads.
 */
package com.bm.framework.util.codec;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 随机字符串生成工具,内含有一个Random静态属性
 */
public class RandomStringUtil {

	private final static Logger logger = LoggerFactory.getLogger(RandomStringUtil.class);

	/**
	 * Created once at class init; if SHA1PRNG is unavailable, the RuntimeException makes class
	 * initialization fail, so no method here can be used.
	 */
	private static final Random RANDOM = getRandom();

	private static Random getRandom() {
		try {
			return SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			logger.error("cant get SecureRandom,may not suppert by jdk", e);
			throw new RuntimeException(e);
		}
	}

	public static String randomAlphabetic(final int count) {
		return random(count, true, false, null);
	}

	public static String randomAlphanumeric(final int count) {
		return random(count, true, true, null);
	}

	public static String randomAscii(final int count) {
		// End 127 is exclusive, so the characters are codes 32 to 126, printable ASCII including
		// space.
		return RandomStringUtils.random(count, 32, 127, false, false, null, RANDOM);
	}

	public static String randomNumeric(final int count) {
		return random(count, false, true, null);
	}

	public static String random(final int count, final String chars) {
		if (chars == null) {
			return random(count, false, false, null);
		}
		final char[] charArr = chars.toCharArray();
		// Indexes 0 to length-1 into the supplied characters, so a character repeated in chars is
		// chosen proportionally more often.
		return RandomStringUtils.random(count, 0, charArr.length, false, false, charArr, RANDOM);
	}

	private static String random(final int count, final boolean letters, final boolean numbers, final char[] chars) {
		// Start and end of 0 let RandomStringUtils pick its default range from the letters and
		// numbers flags.
		return RandomStringUtils.random(count, 0, 0, letters, numbers, chars, RANDOM);
	}

}
