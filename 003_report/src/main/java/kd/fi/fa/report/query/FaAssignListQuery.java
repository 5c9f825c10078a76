/*
 * Builds the depreciation-assignment report rows. One query reads the detail entries of
 * t_fa_depredetailentry for the chosen org, depreciation use and period range. A group-by over a
 * copy of those rows yields one total row. A second query over the subentries of the same entries
 * then adds one empty tp__ column for each distinct fasstype. Both queries go through the private
 * query helper, so they share one where clause and one parameter list.
 */
package kd.fi.fa.report.query;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.fi.fa.business.utils.FaPeriodUtils;

/**
 * 固定资产 -> 报表分析 -> 折旧分摊表：所选组织、折旧用途、期间范围内的折旧分摊明细分录，末行合计；
 * 每个分摊维度类型一列 tp__维度类型（值由表单插件填写）
 */
public class FaAssignListQuery extends AbstractReportListDataPlugin {

	/**
	 * Passed as the algo key of each DB.queryDataSet call made here.
	 */
	private static final String ALGO_KEY = "kd.fi.fa.report.query.FaAssignListQuery";

	@Override
	public DataSet query(ReportQueryParam queryParam, Object select) throws Throwable {
		FilterInfo filter = queryParam.getFilter();
		// The order matters: the org key binds the first placeholder of the helper's where clause
		// and the depreciation use binds the second.
		Object[] params = {filter.getDynamicObject("q_org").getPkValue(), filter.getDynamicObject("depreuse").getPkValue()};
		Object[] periodIds = FaPeriodUtils.getPeriodIdByRange((Long) filter.getDynamicObject("period_start").getPkValue(),
				(Long) filter.getDynamicObject("period_end").getPkValue()).toArray();
		DataSet detail = query("select e.fentryid entryid, e.frealcardid realcard, e.famount amount, '0' summarytype from t_fa_depredetailentry e",
				params, periodIds, "e.frealcardid, e.fperiodid, e.fentryid");
		// 合计行：无实际卡片，summarytype = "1"
		DataSet sum = detail.copy().groupBy(new String[]{"summarytype"}).sum("amount").finish()
				.select(new String[]{"0 entryid", "0 realcard", "amount", "'1' summarytype"});
		// union pairs columns by position, so the total row must keep entryid, realcard, amount,
		// summarytype in that order; e.g. amounts 11 and 21 end in the row 0, 0, 32, '1'.
		DataSet result = detail.union(sum);

		// Sorting by s.fasstype fixes the order of the added columns; when there are no
		// subentries, no tp__ column is added.
		for (Row row : query("select distinct s.fasstype from t_fa_depredetailsubentry s inner join t_fa_depredetailentry e on e.fentryid = s.fentryid",
				params, periodIds, "s.fasstype")) {
			// addField returns a new data set, so result is reassigned on each pass; the new
			// column is null in every row.
			result = result.addField("null", "tp__" + row.getString("fasstype"));
		}
		return result;
	}

	/** 所选组织、折旧用途、期间范围内的折旧分摊明细分录 e（及所联表）的查询 */
	private static DataSet query(String selectFrom, Object[] params, Object[] periodIds, String orderBy) {
		SqlBuilder sql = new SqlBuilder();
		// selectFrom must alias the detail entry table as e, since this clause reads e.forgid,
		// e.fdepreuseid and e.fperiodid.
		sql.append(selectFrom + " where e.forgid = ? and e.fdepreuseid = ? and ", params);
		sql.appendIn("e.fperiodid", periodIds);
		sql.append(" order by " + orderBy);
		return DB.queryDataSet(ALGO_KEY, DBRoute.of("fa"), sql);
	}
}
