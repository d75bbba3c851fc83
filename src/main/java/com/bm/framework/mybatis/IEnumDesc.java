package com.bm.framework.mybatis;

/**
 * @Description 枚举类中需要描述信息的需要实现此接口
 *
 */
public interface IEnumDesc {

	/**
	 * @Description 获取枚举描述值
	 *
	 * @MethodsName getDesc
	 * @return
	 */
	public String getDesc();
}
