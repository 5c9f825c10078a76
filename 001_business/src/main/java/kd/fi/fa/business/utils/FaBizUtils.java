/*
 * Queries fa_assetbook rows by organization, by organization and depreciation use, or for the main
 * book, returning flat query rows with the requested fields.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 账簿查询工具
 */
public class FaBizUtils {

	/**
	 * 期间id = 年度 * YEAR_PERIOD_L + 期间号，期间id / YEAR_PERIOD_L 即年度
	 */
	public static final long YEAR_PERIOD_L = 100L;

	/**
	 * Default field list for getAllBookByOrg; references such as org and curperiod come back as
	 * ids.
	 */
	private static final String BOOK_FIELDS = "id,org,depreuse,curperiod,periodtype,ismainbook,status";

	/**
	 * 组织的全部账簿（平铺行，引用取id）
	 */
	public static DynamicObjectCollection getAllBookByOrg(Long orgId) {
		return getAsstBookFieldsByOrg(orgId, BOOK_FIELDS);
	}

	public static DynamicObjectCollection getAsstBookFieldsByOrg(long orgId, String selectFields) {
		return QueryServiceHelper.query("fa_assetbook", selectFields, new QFilter("org", "=", orgId).toArray());
	}

	/**
	 * Org plus depreciation use is expected to identify a single book. Callers choose the fields,
	 * for example curperiod.begindate begindate to alias the current period's start.
	 */
	public static DynamicObject getAsstBookByOrgAndDepreuse(Long orgId, long depreuseId, String selectFields) {
		return QueryServiceHelper.queryOne("fa_assetbook", selectFields,
				new QFilter[] {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId)});
	}

	/**
	 * 组织的主账簿，带当前期间的起止日期（begindate、enddate），没有时返回null
	 */
	public static DynamicObject getAsstBookByOrg(Long orgId) {
		return QueryServiceHelper.queryOne("fa_assetbook",
				"id,org,depreuse,curperiod,periodtype,curperiod.begindate begindate,curperiod.enddate enddate",
				new QFilter[] {new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", "1")});
	}
}
