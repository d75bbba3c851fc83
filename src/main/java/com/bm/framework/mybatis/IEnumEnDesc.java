package com.bm.framework.mybatis;

/**
 * 枚举类中需要英文描述信息的需要实现此接口
 *
 * @Project: bm-framework
 */
public interface IEnumEnDesc {
	
	/** 
	* @Description 获取英文描述信息
	*
	* @MethodsName getEnDesc
	* @return
	 */
	public String getEnDesc();
}
