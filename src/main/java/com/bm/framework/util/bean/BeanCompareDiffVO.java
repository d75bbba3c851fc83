/*
 * Lombok data holder for one changed field. The four-argument constructor sets the name, the
 * description and the shown values, while the raw values stay null and dateFlag stays false until
 * set.
 */
package com.bm.framework.util.bean;

import java.io.Serializable;

import lombok.Data;

/**
 * 对象字段差异:字段名、描述、展示用的旧值/新值及原始旧值/新值
 */
@Data
public class BeanCompareDiffVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;

    private String fieldDesc;

    private Object oldVal;

    private Object newVal;

    private Object rawOldVal;

    private Object rawNewVal;

    /**
     * 值为日期时为true
     */
    private boolean dateFlag;

    public BeanCompareDiffVO(String fieldName, String fieldDesc, Object oldVal, Object newVal) {
        this.fieldName = fieldName;
        this.fieldDesc = fieldDesc;
        this.oldVal = oldVal;
        this.newVal = newVal;
    }
}
