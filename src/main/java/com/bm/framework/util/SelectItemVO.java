/*
 * Holds an Integer value and String label pair, and builds lists of them from row maps or from any
 * objects through two accessor functions. Each list has one item per input element, in iteration
 * order.
 */
package com.bm.framework.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class SelectItemVO {
	Integer value;
	String label;

	public Integer getValue() {
		return value;
	}

	public void setValue(Integer value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@SuppressWarnings("unchecked")
	@Deprecated
	public static List<SelectItemVO> getSelectItemVOList(List<Map<String, Object>> list, String valueStr,
			String labelStr) {
		List<SelectItemVO> items = new ArrayList<SelectItemVO>();
		for (@SuppressWarnings("rawtypes")
		Map map : list) {
			SelectItemVO selectItemVO = new SelectItemVO();
			// MapUtils converts the entry to an Integer and gives null when the map lacks the key,
			// rather than throwing.
			selectItemVO.setValue(MapUtils.getInteger(map, valueStr));
			selectItemVO.setLabel(MapUtils.getString(map, labelStr));
			items.add(selectItemVO);
		}
		return items;

	}
	
	public static <T> List<SelectItemVO> getSelectItemVOList(Collection<T> list,
			Function<T,Integer> valueMethod, Function<T,String> labelMethod) {
		// Null functions or a null or empty collection return an immutable empty list, so callers
		// must not add to the result in that case.
		if (null == valueMethod || null == labelMethod || CollectionUtils.isEmpty(list)) {
			return Collections.emptyList();
		}
		List<SelectItemVO> items = new ArrayList<SelectItemVO>(list.size());
		for (T t : list) {
			SelectItemVO selectItemVO = new SelectItemVO();
			selectItemVO.setValue(valueMethod.apply(t));
			selectItemVO.setLabel(labelMethod.apply(t));
			items.add(selectItemVO);
		}
		return items;

	}

}
