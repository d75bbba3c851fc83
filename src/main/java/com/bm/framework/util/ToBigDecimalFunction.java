package com.bm.framework.util;

import java.math.BigDecimal;

/**
 * Like ToIntFunction but returning BigDecimal, for use as a lambda or method reference.
 */
@FunctionalInterface
public interface ToBigDecimalFunction<T> {
	/**
	 * Applies this function to the given argument.
	 *
	 * @param value
	 *            the function argument
	 * @return the function result
	 */
	BigDecimal applyAsBigDecimal(T value);
}
