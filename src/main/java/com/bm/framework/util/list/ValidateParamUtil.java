/*
 * Checks method arguments for presence. One overload passes each tuple's two fields to
 * BusinessExceptionUtil.checkNotNull. The other checks each argument in turn under a 1-based index
 * and also rejects an empty List.
 */
package com.bm.framework.util.list;

import com.bm.framework.exception.BusinessException;
import com.bm.framework.exception.BusinessExceptionUtil;

import java.util.List;

import org.springframework.util.CollectionUtils;

public class ValidateParamUtil {

	/**
	 * 校验参数
	 * 
	 * @param params
	 */
    @SuppressWarnings("rawtypes")
	public static void validateParam(Tuple<Object, String>... params) {
		for (Tuple<Object, String> param : params) {
			BusinessExceptionUtil.checkNotNull(param._1, param._2);
		}
	}

	/**
	 * 校验参数
	 * 
	 * @param prefix
	 * @param params
	 */
	public static void validateParam(String prefix, Object... params) {
		int i = 0;
		for (Object param : params) {
			i ++;
			// i is 1-based, so the third argument yields "index : 3"; a null prefix becomes an
			// empty string in the message.
			BusinessExceptionUtil.checkNotNull(param,
					(prefix == null ? "" : prefix) + String.format("非法参数！index : %s 不能为空", i));
			if(param instanceof List) {
				@SuppressWarnings("rawtypes")
				List list = (List) param;
				// Only List arguments are tested for emptiness; other collections and arrays pass
				// this step.
				if(CollectionUtils.isEmpty(list)) {
					throw new BusinessException((prefix == null ? "" : prefix) + String.format("非法参数！index : %s 不能为空", i));
				}
			}
		}
	}
}
