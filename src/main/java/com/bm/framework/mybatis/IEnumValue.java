package com.bm.framework.mybatis;

/**
 * 
 * 枚举类中需要值的需要实现此接口
 *
 * @Project: bm-framework
 */
public interface IEnumValue {

	/**
	 * This integer is the key that EnumValueUtil matches on, so values should be unique within one
	 * enum.
	 */
	public int getValue();

}
