/*
 * Looks up bd_period rows: the non-adjusting period of a period type that contains a date, and a
 * period's number within its year.
 */
package kd.fi.fa.business.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.DateUtil;

/**
 * 会计期间工具
 */
public class PeriodUtil {

	/**
	 * 期间类型下包含该日期的非调整期间，没有时返回null
	 */
	public static DynamicObject getPeriodByDate(Date date, String selectFields, long periodTypeId) {
		// begindate is compared with the full date but enddate with the start of that day. So
		// 2024-01-31 15:00 still matches a period whose enddate is 2024-01-31 00:00.
		QFilter[] filters = new QFilter[] {
				new QFilter("periodtype", "=", periodTypeId),
				new QFilter("begindate", "<=", date),
				new QFilter("enddate", ">=", DateUtil.getCurrentDayStart(date)),
				new QFilter("isadjustperiod", "=", false)};
		return QueryServiceHelper.queryOne("bd_period", selectFields, filters);
	}

	/**
	 * 期间号（年内第几期）
	 */
	public static int getPeriodNumberById(Long periodId) {
		DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodnumber", new QFilter("id", "=", periodId).toArray());
		// An unknown period id returns 0 rather than throwing.
		return period == null ? 0 : period.getInt("periodnumber");
	}
}
