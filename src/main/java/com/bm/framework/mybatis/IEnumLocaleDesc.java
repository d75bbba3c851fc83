/*
 * Lets an enum return its description text for a given locale.
 */
package com.bm.framework.mybatis;

import java.util.Locale;

/**
 * 支持国际化的枚举，根据传入的语言，返回枚举描述信息
 *
 * @Project: bm-framework
 */
public interface IEnumLocaleDesc {

	public String getDesc(Locale locale);
}
