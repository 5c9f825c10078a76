/*
 * Resolves accounting periods in bd_period for asset books: the period holding a change date plus
 * the one before it, the ids between two periods, and an order test. All three rely on period ids
 * growing with time, so "earlier" means "smaller id" and a time range is an id range.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 账簿期间工具（期间id随时间递增）
 */
public class FaPeriodUtils {

	/**
	 * 各账簿的变更期间和前一期间：键 "orgId_depreuseId"，值 {变更期间, 前一期间(无则0)}。
	 * 变更期间为包含changeDate的期间，日期为空或找不到时取账簿当前期间。
	 */
	public static Map<String, Long[]> getAssetBookPeriodMap(DynamicObjectCollection assetBooks, Date changeDate) {
		// One entry per distinct org and depreciation-use pair; a later book with the same pair
		// overwrites an earlier one.
		Map<String, Long[]> map = new HashMap<>(assetBooks.size());
		for (DynamicObject book : assetBooks) {
			long periodTypeId = book.getLong("periodtype");
			// Used as the change period when changeDate is null or no non-adjusting period of the
			// book's period type covers it.
			long changePeriodId = book.getLong("curperiod");
			if (changeDate != null) {
				DynamicObject period = PeriodUtil.getPeriodByDate(changeDate, "id", periodTypeId);
				if (period != null) {
					changePeriodId = period.getLong("id");
				}
			}
			// Stays 0 when no earlier non-adjusting period exists, e.g. a change in the first
			// period ever defined.
			long prevPeriodId = 0L;
			QFilter[] filters = new QFilter[] {new QFilter("periodtype", "=", periodTypeId),
					new QFilter("id", "<", changePeriodId), new QFilter("isadjustperiod", "=", false)};
			// Takes the largest id below the change period, skipping adjusting periods. With
			// periods 202401..202403 and a change date of 2024-02-10, the change period is 202402
			// and the previous one is 202401.
			for (DynamicObject period : QueryServiceHelper.query("bd_period", "id", filters)) {
				prevPeriodId = Math.max(prevPeriodId, period.getLong("id"));
			}
			// Key example: org 1 and use 1 give "1_1".
			map.put(book.getLong("org") + "_" + book.getLong("depreuse"), new Long[] {changePeriodId, prevPeriodId});
		}
		return map;
	}

	/**
	 * 起止期间（含）之间、与起始期间同一期间类型的期间id，按时间排序
	 */
	public static List<Long> getPeriodIdByRange(long startPeriodId, long endPeriodId) {
		DynamicObject start = QueryServiceHelper.queryOne("bd_period", "periodtype", new QFilter("id", "=", startPeriodId).toArray());
		List<Long> ids = new ArrayList<>();
		// An unknown start id gives an empty list rather than null.
		if (start == null) {
			return ids;
		}
		QFilter[] filters = new QFilter[] {new QFilter("periodtype", "=", start.getLong("periodtype")),
				new QFilter("id", ">=", startPeriodId), new QFilter("id", "<=", endPeriodId)};
		// Sorted by id, which is time order; an end id below the start yields an empty list.
		for (DynamicObject period : QueryServiceHelper.query("bd_period", "id", filters, "id")) {
			ids.add(period.getLong("id"));
		}
		return ids;
	}

	/**
	 * a晚于b返回1，相同返回0，早于返回-1
	 */
	public static int compare2period(long a, long b) {
		// A plain id comparison, meaningful only because ids rise with time.
		return Long.compare(a, b);
	}
}
