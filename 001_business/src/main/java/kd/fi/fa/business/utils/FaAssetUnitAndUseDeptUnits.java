/*
 * Checks a department's organization against a card's asset unit.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 资产组织与使用部门
 */
public class FaAssetUnitAndUseDeptUnits {

	/**
	 * 部门是否属于卡片的资产组织（无资产组织时按核算组织）
	 */
	public static boolean checkUseDeptByAssetUnit(DynamicObject org, DynamicObject assetUnit, long deptId) {
		// The asset unit is preferred over the org; with both null the check returns false without
		// querying.
		DynamicObject unit = assetUnit != null ? assetUnit : org;
		return unit != null && QueryServiceHelper.exists("bos_adminorg",
				new QFilter[] {new QFilter("id", "=", deptId), new QFilter("org", "=", unit.getLong("id"))});
	}
}
