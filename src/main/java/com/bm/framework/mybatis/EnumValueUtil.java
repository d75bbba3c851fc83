package com.bm.framework.mybatis;

/**
 * 可设置公共枚举类的工具类
 *
 * @Project: bm-framework
 */
public abstract class EnumValueUtil {

	/**
	 * @Description 根据枚举的值获取指定枚举类的实例，找不到时返回null
	 *
	 * @MethodsName valueOf
	 * @param T，需要转换的枚举类型，该枚举类型需要实现IEnumValue接口
	 * @param value，整形值
	 * @return
	 */
	public static <T extends Enum<T> & IEnumValue> T valueOf(Class<T> enumType, int value) {
		// getEnumConstants returns a fresh array on every call, so each lookup scans linearly; if
		// two constants share a value, the first declared one wins.
		T[] enums = enumType.getEnumConstants();
		for (T e : enums) {
			if (e.getValue() == value) {
				return e;
			}
		}
		// An unmatched value yields null rather than an exception, so callers must check for it.
		return null;
	}

	/**
	 * 
	 * @Description 根据一个枚举值获取另外一个枚举类的实例
	 *
	 * @MethodsName valueOf
	 * @param <T>，要转换的目标枚举类型，是一个实现了IEnumValue接口的枚举类
	 * @param destEnumType,目标枚举的类型
	 * @param sourceEnum,一个源枚举值，需要实现IEnumValue接口
	 * @return
	 */
	public static <T extends Enum<T> & IEnumValue> T valueOf(Class<T> destEnumType, IEnumValue sourceEnum) {
		// Matching is by integer value alone, not by name, so source and target enums must agree
		// on their numbering.
		return EnumValueUtil.valueOf(destEnumType, sourceEnum.getValue());
	}

}
