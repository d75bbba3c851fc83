package com.bm.framework.mybatis;

/**
 * 用于取到友好的枚举对象
 * 
 * @Project: bm-framework
 */
public interface IEnumObject {

	/**
	 * Raw Enum type: callers receive an untyped constant and must cast it themselves.
	 */
	public Enum getObject();
}
