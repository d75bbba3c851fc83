/*
 * Tests, ignoring case, whether a host name is the matched domain or any subdomain of it.
 */
package com.bm.framework.util.http;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public abstract class KrDomainUtil {

	private static final Pattern DOMAIN_REX = Pattern.compile("^(.+\\.)?examplecorp\\.(cn|com|vip|63319)$",
			Pattern.CASE_INSENSITIVE);

	public static boolean isbmDomain(final String domain) {
		// Null and empty input return false without matching.
		if (StringUtils.isEmpty(domain)) {
			return false;
		}
		return DOMAIN_REX.matcher(domain).matches();
	}
}
