/*
 * Returns the id of the user in the current request context.
 */
package kd.fi.fa.common.util;

import kd.bos.context.RequestContext;

/**
 * 当前上下文
 */
public class ContextUtil {

	public static Long getUserId() {
		return RequestContext.get().getCurrUserId();
	}
}
