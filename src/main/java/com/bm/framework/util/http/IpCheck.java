package com.bm.framework.util.http;

import java.util.Arrays;

public class IpCheck {

	public static boolean checkIp(String ipv4) {
		if (ipv4 == null || ipv4.length() == 0) {
			return false;
		}
		// split drops trailing empty parts, so "1.2.3." gives three parts and fails the length
		// check.
		String[] parts = ipv4.split("\\.");
		System.out.println(Arrays.toString(parts));
		if (parts.length != 4) {
			return false;
		}
		// Only the first three parts are checked here; the fourth goes to checkSubNet.
		for (int i = 0; i < parts.length - 1; i++) {
			try {
				int n = Integer.parseInt(parts[i]);
				if (n < 0 || n > 255) {
					return false;
				}
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return checkSubNet(parts[3]);
	}

	private static Boolean checkSubNet(String subnet) {
		try {
			int n = Integer.parseInt(subnet);
			if (n < 0 || n > 255) {
				return false;
			}
		} catch (Exception e) {
			// digits alone are a number too big for a part; anything else, such as "0/24", is left
			// to the pattern check below
			if (subnet.matches("[0-9]+")) {
				return false;
			}
		}
		// The fourth part may also hold digits, '/' or '+', so a suffix like "0/24" passes even
		// though it is not a number.
		String regex = "[(0-9)(/)(+)]+";
		return subnet.matches(regex);
	}

}
