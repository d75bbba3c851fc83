package com.bm.framework.basic;

/**
 * 基础层-包扫描
 */
public interface pkg {

}
