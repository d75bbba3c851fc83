/*
 * Turns classes into their package names, either as an array matching the argument order or joined
 * with commas, e.g. String.class gives "java.lang".
 */
package com.bm.framework.util;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class ClassUtil {

	public static String[] getPackageName(Class<?> ...classes){
		String[] pkgs = new String[classes.length];
		for (int i = 0; i < classes.length; i++) {
			pkgs[i] = ClassUtils.getPackageName(classes[i]);
		}
		return pkgs;
	}
	
	public static String getPackageNameAsCommaDelimitedString(Class<?> ...classes){
		return StringUtils.join(getPackageName(classes), ',');
	}
}
