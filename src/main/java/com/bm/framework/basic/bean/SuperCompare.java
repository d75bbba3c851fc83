/*
 * Serializable base whose setProvider compareDiff calls with each parsed bean.
 */
package com.bm.framework.basic.bean;

import java.io.Serializable;

public abstract class SuperCompare implements Serializable {

    private static final long serialVersionUID = 1L;

    protected abstract void setProvider(SuperCompare provider);
}
