/*
 * Reads one boolean setting for an org from fa_sysparam by parameter number.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 固定资产系统参数（fa_sysparam：组织 + 参数编码 → 值）
 */
public class SystemParamHelper {

	/**
	 * 组织的参数值；未设置时返回defaultValue
	 */
	public static boolean getBooleanParam(String key, long orgId, boolean defaultValue) {
		DynamicObject param = QueryServiceHelper.queryOne("fa_sysparam", "value",
				new QFilter[] {new QFilter("org", "=", orgId), new QFilter("number", "=", key)});
		// No row, a null value or an empty string give the default.
		if (param == null || param.getString("value") == null || param.getString("value").isEmpty()) {
			return defaultValue;
		}
		String value = param.getString("value").trim();
		// After trimming, only "1" or "true" in any case is true. "0", "yes" or a value of blanks
		// only give false, not the default.
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}
}
