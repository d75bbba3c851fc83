/*
 * Test enum registered as a public dictionary with a description and a data source. Each constant
 * carries a numeric value plus Chinese and English descriptions, and the tests expect PAID to wrap
 * as code 20 with those texts.
 */
package com.bm.app;

import com.bm.framework.annotation.PublicDict;
import com.bm.framework.mybatis.IEnumDesc;
import com.bm.framework.mybatis.IEnumEnDesc;
import com.bm.framework.mybatis.IEnumValue;

/** A public dictionary of the application. */
@PublicDict(descr = "订单状态", dataSource = "orders")
public enum OrderStatus implements IEnumValue, IEnumDesc, IEnumEnDesc {
    /**
     * Values 10 and 20 differ from ordinals 0 and 1, so lookups by value can be told apart from
     * lookups by position.
     */
    NEW(10, "新建", "new"), PAID(20, "已支付", "paid");

    private final int value;
    private final String desc;
    private final String enDesc;

    OrderStatus(int value, String desc, String enDesc) {
        this.value = value;
        this.desc = desc;
        this.enDesc = enDesc;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    @Override
    public String getEnDesc() {
        return enDesc;
    }
}
