/*
 * Flattens any enum constant into a serializable holder of a numeric code, its name, a
 * description, an optional English description, and the data source and description from a
 * PublicDict annotation on the enum type. The enum constructor fills the fields from the constant,
 * while the no-argument constructor and setters let the holder be filled field by field instead.
 */
package com.bm.framework.beans;

import com.baomidou.mybatisplus.core.enums.IEnum;
import com.bm.framework.annotation.PublicDict;
import com.bm.framework.mybatis.IEnumDesc;
import com.bm.framework.mybatis.IEnumEnDesc;
import com.bm.framework.mybatis.IEnumValue;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

public class EnumWrapper implements Serializable {


    private static final long serialVersionUID = -151489614951466980L;

    private Integer code;

    private String value;

    private String desc;

    private String enDesc;

    private String dataSource;

    private String descr;

    public EnumWrapper(){

    }

    public EnumWrapper(Enum<?> e) {

        Preconditions.checkNotNull(e);
        // The first matching interface wins, so an enum implementing both IEnumValue and IEnum
        // takes its code from IEnumValue; a plain enum falls back to its ordinal, e.g. the third
        // constant gets code 2.
        if (e instanceof IEnumValue) {
            code = ((IEnumValue) e).getValue();
        } else if (e instanceof IEnum<?>) {
            // The IEnum value is cast, so it must be an Integer; any other value type throws
            // ClassCastException here.
            code = (Integer) ((IEnum<?>) e).getValue();
        } else {
            code = e.ordinal();
        }

        value = e.name();

        if (e instanceof IEnumDesc) {
            desc = ((IEnumDesc) e).getDesc();
        } else {
            // Without IEnumDesc the constant name doubles as the description, whereas enDesc is
            // simply left null.
            desc = value;
        }

        if (e instanceof IEnumEnDesc) {
            enDesc = ((IEnumEnDesc) e).getEnDesc();
        }

        // Read from the declaring class so constants with their own bodies still see the enum
        // type's annotation; without it dataSource and descr stay null.
        PublicDict annotation = e.getDeclaringClass().getAnnotation(PublicDict.class);
        if (Objects.nonNull(annotation)){
            this.dataSource = annotation.dataSource();
            this.descr = annotation.descr();
        }
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    public String getEnDesc() {
        return enDesc;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setEnDesc(String desc) {
        this.enDesc = desc;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }
}
