/*
 * Builds the fixed-asset increase and decrease record report as one DataSet drawn from three
 * sources: newly added financial cards, cards removed by audited clear bills, and original-value
 * entries on change bills. The report filter (organizations, depreciation use, start and end
 * period) is turned into QFilter lists by queryDataSet, and getDataSet runs the queries and
 * returns an array ordered add, reduce, change. Add and clear rows are left-joined to voucher
 * numbers by financial card id and get rowtype '1'; change rows get rowtype '0'. With subtotals,
 * querySum groups each source into rowtype '2' rows, aligns the columns and unions everything;
 * without them the three sets are only aligned and unioned, and both paths end in orderByDs. The
 * instance keeps the extra real-card fields and the select strings that getDataSet assigns, so
 * getDataSet must run before getFinDataSet and the card-based getAddDataSet.
 */
package kd.fi.fa.report.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.enums.changemode.ChangeModeTypeEnum;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.report.util.Rpt;

/**
 * 固定资产 -> 报表分析 -> 资产增减记录表：汇总新增卡片、清理单与变动单的增减数据
 */
public class FaAssetRecordListQuery extends AbstractReportListDataPlugin {

	private static final Log logger = LogFactory.getLog(FaAssetRecordListQuery.class);
	/**
	 * Passed as the algorithm key to every QueryServiceHelper.queryDataSet call in this class.
	 */
	private static final String ALGO_KEY = "kd.fi.fa.report.query.FaAssetRecordListQuery";

	/**
	 * Select list for fa_card_fin built by getSelectFields; assigned in getDataSet and read by
	 * getFinDataSet and the card-based getAddDataSet, so those must run after it is set.
	 */
	private String querySelector;

	/**
	 * Comma-separated column list from getOrderFields, assigned in getDataSet and used only to
	 * build orderVoucher.
	 */
	private String orderSelector;

	/**
	 * Extra card fields that each query call adds with addAll and that are never cleared here, so
	 * fields from earlier calls on the same instance stay; getQingFeilds prefixes them to select
	 * lists.
	 */
	private Set<String> otherRealFields = new HashSet<>(1);

	// 变动单增加行的增减方式
	private static final String ADDRED_METHOD_NAME_ADD_ID = "1455098287437775872";
	// 变动单减少行的增减方式
	private static final String ADDRED_METHOD_NAME_REDUCE_ID = "1455100429317956608";

	/**
	 * 数据源加工，带小计
	 */
	@Override
	public DataSet query(ReportQueryParam queryParam, Object select) throws Throwable {
		// Framework entry point: always asks for subtotals with no extra fields, and the select
		// argument is not used.
		return query(queryParam, new HashSet<>(), Boolean.TRUE);
	}

	/**
	 * 数据源加工
	 *
	 * @param param
	 * @param otherFields 额外查询的实物卡片字段
	 * @param isSum 是否计算小计
	 * @return
	 */
	public DataSet query(ReportQueryParam param, Set<String> otherFields, Boolean isSum) {
		// Fields merge into the instance set rather than replacing it.
		otherRealFields.addAll(otherFields);
		DataSet[] dataSet = null;
		FilterInfo filterInfo = param.getFilter();
		DynamicObjectCollection forgs = filterInfo.getDynamicObjectCollection("q_org");
		DynamicObject fdepreUse = filterInfo.getDynamicObject("depreuse");
		DynamicObject fstartPeriod = filterInfo.getDynamicObject("period_start");
		DynamicObject fendPeriod = filterInfo.getDynamicObject("period_end");

		List<Long> orgs = new LinkedList<>();
		// Collects each selected organization's primary key as a Long; the cast requires Long
		// keys.
		for (DynamicObject org : forgs) {
			orgs.add((Long) org.getPkValue());
		}

		// 期间范围内的会计期间
		List<Long> periodIds = FaPeriodUtils.getPeriodIdByRange((Long) fstartPeriod.getPkValue(),(Long)fendPeriod.getPkValue());
		//分别获取新增、减少、变动的数据源
		dataSet = queryDataSet(orgs, periodIds, filterInfo, fdepreUse,(Long)fstartPeriod.getPkValue(),(Long)fendPeriod.getPkValue());

		DataSet result = null;
		// isSum chooses between subtotal rows via operateDataSet and a plain union of detail rows.
		if(isSum){
			result = operateDataSet(dataSet);
		} else {
			// Only the change set carries aftervalue and beforevalue from its query, so the add
			// and reduce sets get null columns with those names to match it.
			dataSet[0] = dataSet[0].addField("null", "aftervalue");
			dataSet[0] = dataSet[0].addField("null", "beforevalue");
			dataSet[1] = dataSet[1].addField("null", "aftervalue");
			dataSet[1] = dataSet[1].addField("null", "beforevalue");
			// The add set's column order is the template, and select reorders the other two sets
			// so union gets the same columns in the same order.
			String[] fieldNames = dataSet[0].getRowMeta().getFieldNames();
			dataSet[1] = dataSet[1].select(fieldNames);
			dataSet[2] = dataSet[2].select(fieldNames);
			// Detail rows are unioned as add, reduce, change; orderByDs then sets the display
			// order.
			result = dataSet[0].union(dataSet[1]).union(dataSet[2]);
			result = orderByDs(result);
		}
		return result;
	}

	/**
	 * 处理数据集合
	 *
	 * @param dataSet
	 * @return
	 */
	private DataSet operateDataSet(DataSet[] dataSet) {
		// Subtotals are built first and the sort runs last, so each rowtype '2' row sorts after
		// the '0' and '1' detail rows that share its org, category, method type and method.
		return orderByDs(querySum(dataSet));
	}

	private DataSet orderByDs(DataSet dataSet) {
		// Sort keys in priority order; currency and period are not among them.
		return dataSet.orderBy(new String[]{
				"orgid",
				"assetcat",
				"addredmethodtype",
				"addredmethod",
				"rowtype",
				"assetnumber"
		});
	}

	/**
	 * 求合计结果
	 *
	 * @param dataSet
	 * @return
	 */
	private DataSet querySum(DataSet[] dataSet) {

		// Keeps change rows whose case expression produced 'ADD'; rows with equal before and after
		// values have '' and pass neither this filter nor the REDUCE one, so they are left out of
		// the subtotal result.
		DataSet changeAdd = dataSet[2].filter("addredmethodtype = 'ADD'");
		// 变更 增加-小计
		DataSet sumChangeAddDataSet = changeAdd.groupBy(
				new String[]{"orgid","currency", "assetcat", "addredmethod"})
				.sum("fincardid")
				.sum("null", "addredperoid")
				.sum("null", "assetnumber")
				.sum("null", "assetname")
				.sum("assetamount")
				.sum("originalval")
				.sum("0", "accumdepre")
				.sum("networth")
				.sum("decval")
				.sum("netamount")
				.sum("null", "preusingamount")
				.sum("null", "depredamount")
				.sum("null", "remianamount")
				.sum("null", "vouchernumber")
				.finish();
		// Each subtotal row is keyed by org, currency, category and method, sums fincardid and the
		// amounts, holds null in the descriptive columns and 0 in accumdepre, and then gets
		// realcard 0, the ADD type, rowtype '2' and the localized increase label in addredtype.
		sumChangeAddDataSet = sumChangeAddDataSet.addField( "0L", "realcard");
		sumChangeAddDataSet = sumChangeAddDataSet.addField(String.format("'%s'",
				ChangeModeTypeEnum.ADD.getValue()), "addredmethodtype");
		sumChangeAddDataSet = sumChangeAddDataSet.addField("'2'", "rowtype");
		sumChangeAddDataSet = sumChangeAddDataSet.addField(String.format("'%s'",
				ResManager.loadKDString("增加", "FaAssetRecordListQuery_0",
						"fi-fa-report", new Object[0])), "addredtype");

		// Same subtotal steps for change rows whose type is 'REDUCE'.
		DataSet changeReduce = dataSet[2].filter("addredmethodtype = 'REDUCE'");
		// 变更 减少-小计
		DataSet sumChangeReduceDataSet = changeReduce.groupBy(
				new String[]{"orgid","currency", "assetcat", "addredmethod"})
				.sum("fincardid").sum("null", "addredperoid")
				.sum("null", "assetnumber")
				.sum("null",  "assetname")
				.sum("assetamount")
				.sum("originalval")
				.sum("0",  "accumdepre")
				.sum("networth")
				.sum("decval")
				.sum("netamount")
				.sum("null", "preusingamount")
				.sum("null",  "depredamount")
				.sum("null",  "remianamount")
				.sum("null","vouchernumber")
				.finish();
		// Marks the change-reduce subtotal rows with realcard 0, the REDUCE type, rowtype '2' and
		// the localized decrease label.
		sumChangeReduceDataSet = sumChangeReduceDataSet.addField( "0L", "realcard");
		sumChangeReduceDataSet = sumChangeReduceDataSet.addField(String.format("'%s'",
				ChangeModeTypeEnum.REDUCE.getValue()), "addredmethodtype");
		sumChangeReduceDataSet = sumChangeReduceDataSet.addField(
				"'2'", "rowtype");
		sumChangeReduceDataSet = sumChangeReduceDataSet.addField(String.format("'%s'",
				ResManager.loadKDString("减少", "FaAssetRecordListQuery_1",
						"fi-fa-report", new Object[0])), "addredtype");

		// 增加-小计
		DataSet sumADataSet = dataSet[0].groupBy(
				new String[]{"orgid","currency", "assetcat", "addredmethod"})
				.sum("fincardid").sum("null", "addredperoid")
				.sum("null", "assetnumber")
				.sum("null", "assetname")
				.sum("assetamount")
				.sum("originalval")
				.sum("accumdepre")
				.sum("networth")
				.sum("decval")
				.sum("netamount")
				.sum("null", "preusingamount")
				.sum("null", "depredamount")
				.sum("null", "remianamount")
				.sum("null","vouchernumber")
				.finish();
		// Subtotals of newly added cards sum accumdepre from the data, unlike the change
		// subtotals, and carry the ADD type, rowtype '2' and the increase label.
		sumADataSet = sumADataSet.addField( "0L", "realcard");
		sumADataSet = sumADataSet.addField(String.format("'%s'",
				ChangeModeTypeEnum.ADD.getValue()), "addredmethodtype");
		sumADataSet = sumADataSet.addField("'2'", "rowtype");
		sumADataSet = sumADataSet.addField(String.format("'%s'",
				ResManager.loadKDString("增加", "FaAssetRecordListQuery_0",
						"fi-fa-report", new Object[0])), "addredtype");

		// 减少-小计
		DataSet sumCDataSet = dataSet[1].groupBy(
				new String[]{"orgid", "assetcat", "addredmethod","currency"})
				.sum("fincardid").sum("null", "addredperoid")
				.sum("null", "assetnumber")
				.sum("null", "assetname")
				.sum("assetamount")
				.sum("originalval")
				.sum("accumdepre")
				.sum("networth")
				.sum("decval")
				.sum("netamount")
				.sum("null", "preusingamount")
				.sum("null", "depredamount")
				.sum("null", "remianamount")
				.sum("null", "vouchernumber")
				.finish();
		// Clear-bill subtotals list their group keys in a different order, but the later select
		// with the shared column list puts the columns back in the template order; they carry the
		// REDUCE type and the decrease label.
		sumCDataSet = sumCDataSet.addField("0L", "realcard");
		sumCDataSet = sumCDataSet.addField(String.format("'%s'",
				ChangeModeTypeEnum.REDUCE.getValue()), "addredmethodtype");
		sumCDataSet = sumCDataSet.addField("'2'", "rowtype");
		sumCDataSet = sumCDataSet.addField(String.format("'%s'",
				ResManager.loadKDString("减少", "FaAssetRecordListQuery_1",
						"fi-fa-report", new Object[0])), "addredtype");
		// Logs the column metadata of each detail set next to its subtotal set before the columns
		// are aligned.
		logger.info("dataSet[0]-sumADataSet---------");
		Rpt.getRowMetaLog(dataSet[0], sumADataSet, logger);

		logger.info("dataSet[1]-sumCDataSet---------");
		Rpt.getRowMetaLog(dataSet[1], sumCDataSet, logger);
		// Only subtotal rows have a label in addredtype, so detail sets get a null column of that
		// name to match.
		dataSet[0] = dataSet[0].addField("null", "addredtype");
		dataSet[1] = dataSet[1].addField("null", "addredtype");
		changeAdd= changeAdd.addField("null", "addredtype");
		changeReduce=changeReduce.addField("null", "addredtype");


		// aftervalue and beforevalue exist only on the change sets, so every other set gets null
		// columns with those names.
		dataSet[0] = dataSet[0].addField("null", "aftervalue");
		dataSet[0] = dataSet[0].addField("null", "beforevalue");
		dataSet[1] = dataSet[1].addField("null", "aftervalue");
		dataSet[1] = dataSet[1].addField("null", "beforevalue");
		sumADataSet= sumADataSet.addField("null", "aftervalue");
		sumADataSet= sumADataSet.addField("null", "beforevalue");
		sumCDataSet= sumCDataSet.addField("null", "aftervalue");
		sumCDataSet= sumCDataSet.addField("null", "beforevalue");
		sumChangeAddDataSet= sumChangeAddDataSet.addField("null", "aftervalue");
		sumChangeAddDataSet= sumChangeAddDataSet.addField("null", "beforevalue");
		sumChangeReduceDataSet = sumChangeReduceDataSet.addField("null", "aftervalue");
		sumChangeReduceDataSet = sumChangeReduceDataSet.addField("null", "beforevalue");
		// The add subtotal's column list becomes the template, and the sets below are selected
		// into that order before the union.
		final String[] fieldNames = sumADataSet.getRowMeta().getFieldNames();
		sumADataSet = sumADataSet.select(fieldNames);
		dataSet[0] = dataSet[0].select(fieldNames);
		sumCDataSet = sumCDataSet.select(fieldNames);
		dataSet[1] = dataSet[1].select(fieldNames);
		sumChangeAddDataSet = sumChangeAddDataSet.select(fieldNames);
		changeAdd=changeAdd.select(fieldNames);
		changeReduce=changeReduce.select(fieldNames);

		// 最终结果集
		DataSet result = sumADataSet.union(dataSet[0]).union(sumCDataSet)
				.union(dataSet[1]).union(sumChangeAddDataSet).union(changeAdd).union(sumChangeReduceDataSet).union(changeReduce);
		logger.info("result---------");
		Rpt.getRowMetaLog(dataSet[1], null, logger);
		// The union order does not decide display order, because operateDataSet sorts the result
		// afterwards.
		return result;
	}

	/***
	 * 获取凭证的过滤条件
	 *
	 * @param forg
	 * @param periodIds
	 * @return
	 */
	private List<QFilter> getVoucherFilter(List<Long> forg, List<Long> periodIds) {
		// Vouchers are limited to the selected organizations and the periods from start to end.
		List<QFilter> voucherFilters = new ArrayList<QFilter>();
		QFilter org = new QFilter("org", "in", forg);
		QFilter acperiod = new QFilter("period", "in",periodIds);
		voucherFilters.add(org);
		voucherFilters.add(acperiod);
		return voucherFilters;
	}

	/***
	 * 只查询对应期间已审核的财务卡片
	 *
	 * @param orgs
	 * @param periodIds
	 * @param fdepreUse
	 * @return
	 */
	public List<QFilter> getFinFilters(List<Long> orgs, List<Long> periodIds,
			DynamicObject fdepreUse) {
		// Financial cards must belong to a selected organization, have a business period in the
		// range, match the depreciation use and have bill status C.
		List<QFilter> finCardFilters = new ArrayList<QFilter>();
		// 组织
		QFilter cOrg = new QFilter("org", "in", orgs);
		QFilter cPeriod = new QFilter("bizperiod", "in",
				periodIds);
		// Uses "in" with a single primary key value.
		QFilter cDepreUse = new QFilter("depreuse", "in",
				fdepreUse.getPkValue());
		QFilter cStatusFilter = new QFilter("billstatus", "=", "C");
		finCardFilters.add(cOrg);
		finCardFilters.add(cPeriod);
		finCardFilters.add(cDepreUse);
		finCardFilters.add(cStatusFilter);
		return finCardFilters;
	}

	/**
	 * 资产清理单过滤条件：已审核、折旧用途、组织、清理期间在期间范围内
	 *
	 * @param orgs
	 * @param depreuse
	 * @param periodIds
	 * @return
	 */
	public List<QFilter> getClearBillFilters(List<Long> orgs,
			DynamicObject depreuse, List<Long> periodIds) {
		List<QFilter> clearBillFilters = new ArrayList<QFilter>();
		// Clear bills must have status C, a detail entry with the chosen depreciation use, a
		// selected organization and a clear period in the range.
		QFilter cStatusFilter = new QFilter("billstatus", "=", "C");
		QFilter cDepreuseFilter = new QFilter("detail_entry.depreuse", "=",
				depreuse.getPkValue());
		QFilter cFilter = new QFilter("org", "in", orgs);
		QFilter clearFilter = new QFilter("clearperiod", "in",
				periodIds);
		clearBillFilters.add(cStatusFilter);
		clearBillFilters.add(cDepreuseFilter);
		clearBillFilters.add(cFilter);
		clearBillFilters.add(clearFilter);
		return clearBillFilters;
	}

	/**
	 * 获取单据来源方式:是否包含调拨
	 *
	 * @param filterInfo
	 * @return
	 */
	private QFilter getSourceFlagsFilters(FilterInfo filterInfo) {
		QFilter qFilter = null;
		List<String> sourceflags = new ArrayList<String>();
		// The filter item value is unboxed to boolean, so a missing item or a null value throws.
		boolean showDispatch = (boolean) filterInfo.getFilterItem("showdispatch").getValue();
		if (!showDispatch) {
			// false则排除
			sourceflags.add("DISPATCH");
		}
		// Returns null when showdispatch is true; otherwise it returns a filter that excludes
		// cards whose real card source flag is DISPATCH.
		if (sourceflags.size() > 0) {
			qFilter = new QFilter("realcard.sourceflag", "not in", sourceflags);
		}
		return qFilter;
	}

	/**
	 * Same dispatch rule as getSourceFlagsFilters, but on the sourceflag field of fa_card_real
	 * itself, for the real-card query in getClearDataSet.
	 */
	private QFilter getRealSourceFlagsFilters(FilterInfo filterInfo) {
		QFilter qFilter = null;
		List<String> sourceflags = new ArrayList<String>();
		boolean showDispatch = (boolean) filterInfo.getFilterItem("showdispatch").getValue();
		if (!showDispatch) {
			// false则排除
			sourceflags.add("DISPATCH");
		}
		if (sourceflags.size() > 0) {
			qFilter = new QFilter("sourceflag", "not in", sourceflags);
		}
		return qFilter;
	}

	/**
	 * 查询数据集
	 *
	 * @param orgs
	 * @param periodIds
	 * @param filterInfo
	 * @param depreUse
	 * @param startPeriod
	 * @param endPeriod
	 * @return 增加、减少和变动
	 */
	private DataSet[] queryDataSet(List<Long> orgs, List<Long> periodIds, FilterInfo filterInfo,
			DynamicObject depreUse, Long startPeriod, Long endPeriod) {
		// Each filter set is built from the same organizations, periods and depreciation use.
		List<QFilter> voucherFilters = getVoucherFilter(orgs, periodIds);
		List<QFilter> finCardFilters = getFinFilters(orgs, periodIds, depreUse);
		List<QFilter> clearBillFilters = getClearBillFilters(orgs, depreUse,
				periodIds);
		//变动单主要取状态为C  、depreuse 、日期在所选日期之内、是原值的变动
		List<QFilter> changeBillFilterList = getChangeBillFilter(orgs, depreUse, startPeriod, endPeriod);
		// The dispatch rule is added before the snapshot below, so it applies both to cards joined
		// with clear bills and to new cards.
		finCardFilters.add(getSourceFlagsFilters(filterInfo));
		// This snapshot is taken before addFilter and addPeriodFilter are appended, so the fin card set
		// joined to clear bills is not restricted to new cards.
		QFilter[] filters = finCardFilters.toArray(new QFilter[0]);
		// 新增卡片：增加方式且入账期间为业务期间
		QFilter addFilter = new QFilter("realcard.originmethod.type", "=",
				ChangeModeTypeEnum.ADD);
		// Keeps cards whose business period equals their own period, which the javadoc reads as
		// being booked in their business period.
		QFilter addPeriodFilter = QFilter.of("bizperiod.id = period.id");
		finCardFilters.add(addFilter);
		finCardFilters.add(addPeriodFilter);
		// addFilters is the shared card filter plus the ADD origin type and the period equality.
		QFilter[] addFilters = finCardFilters.toArray(new QFilter[0]);

		// The depreciation use primary key is passed as a Long for the clear-bill sub-queries.
		return getDataSet(voucherFilters.toArray(new QFilter[0]), filters,
				addFilters, clearBillFilters, (Long) depreUse.getPkValue(),
				orgs, filterInfo, changeBillFilterList);

	}

	/**
	 * Change-bill entries must match the organizations, the entry depreciation use, status C and
	 * the originalval field, with changedate from the start period's begin date to the end
	 * period's end date, both inclusive.
	 */
	private List<QFilter> getChangeBillFilter(List<Long> orgs, DynamicObject depreUse, Long periodIdStart, Long periodIdEnd) {
		List<QFilter> finCardFilters = new ArrayList<QFilter>();
		// 组织
		QFilter cOrg = new QFilter("org", "in", orgs);
		QFilter cDepreUse = new QFilter("fieldentry.depreuse1", "in", depreUse.getPkValue());
		QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
		QFilter fieldFilter = new QFilter("fieldentry.field", "=", "fa_card_fin.originalval");

		// Loads both period records through the bd_period DAO to read their begin and end dates.
		DynamicObject periodStart = FaBaseDaoFactory.getInstance("bd_period").queryOne(periodIdStart);
		DynamicObject periodEnd = FaBaseDaoFactory.getInstance("bd_period").queryOne(periodIdEnd);

		finCardFilters.add(cOrg);
		finCardFilters.add(cDepreUse);
		finCardFilters.add(billStatusFilter);
		finCardFilters.add(fieldFilter);
		finCardFilters.add(new QFilter("changedate", ">=", periodStart.getDate("begindate")));
		finCardFilters.add(new QFilter("changedate", "<=", periodEnd.getDate("enddate")));
		return finCardFilters;
	}

	/**
	 * @param vFilters
	 * @param finCardFilters
	 * @param addFilters
	 * @param clearBillFilters
	 * @param fdepreUse
	 * @param orgIds
	 * @param filterInfo
	 * @param changeBillFilterList
	 * @return 0为增加，1为减少，2为变动
	 */
	private DataSet[] getDataSet(QFilter[] vFilters,
			QFilter[] finCardFilters, QFilter[] addFilters,
			List<QFilter> clearBillFilters, Long fdepreUse, List<Long> orgIds,
			FilterInfo filterInfo, List<QFilter> changeBillFilterList) {

		// Assigns the instance select strings before any query below reads them.
		querySelector = getSelectFields();
		orderSelector = getOrderFields();
		String qingFeild = getQingFeilds(otherRealFields);
		// The split yields one select item per comma: extra fields first, then the order fields
		// (the last computes remianamount), then voucher and method columns; with no extra fields
		// the list starts at assetcat.
		final String[] orderVoucher = (qingFeild + orderSelector
				+ ",vouchernumber,addredmethod,addredmethodname"
				+ ", realcard,addredmethodtype")
						.split(",");
		// 新增的财务卡片，关联凭证号
		DataSet addQueryDs = getAddDataSet(addFilters);
		logger.info("添加的财务卡片-----------");
		Rpt.getRowMetaLog(addQueryDs, null, logger);
		// 凭证信息 billno vouchernumber
		DataSet vQueryDs = getVoucherDataSet(vFilters);
		// The left join keeps cards with no voucher, whose vouchernumber is null; a card matched
		// by two vouchers yields two rows.
		DataSet addResult = getAddDataSet(addQueryDs, vQueryDs, orderVoucher);

		// 财务卡片
		DataSet queryDs = getFinDataSet(finCardFilters);
		// 财务卡片清理记录
		DataSet clearQueryDs = getClearDataSet(clearBillFilters, fdepreUse,
				orgIds, filterInfo);
		// Clear records are completed from the financial card set, then given voucher numbers.
		DataSet deResult = getDeDataSet(queryDs, clearQueryDs, vQueryDs,
				orderVoucher);
		// 变动单的变动金额是变动后金额大于变动前为增加，小于变动前金额为减少
		DataSet changeBillDataSet = getChangeBillDataSet(changeBillFilterList);

		// Index 0 holds added cards, 1 cleared cards and 2 change entries; query and querySum read
		// the sets by these positions.
		return new DataSet[] { addResult, deResult, changeBillDataSet };
	}

	/**
	 * 变动单的变动金额是变动后金额大于变动前为增加，小于变动前金额为减少
	 * @param changeBillFilterList
	 * @return
	 */
	private DataSet getChangeBillDataSet(List<QFilter> changeBillFilterList) {
		// Localized method names are wrapped in single quotes so they go into the select as string
		// literals.
		String addredmethodnameAdd = String.format("'%s'", ResManager.loadKDString(
				"变更增加", "FaAssetRecordListQuery_3",
				"fi-fa-report", new Object[0]));
		String addredmethodnameReduce = String.format("'%s'", ResManager.loadKDString(
				"变更减少", "FaAssetRecordListQuery_2",
				"fi-fa-report", new Object[0]));

		String joinQingFieldStr = "";
		// Each extra field is read through the change entry's real card and keeps its original
		// name as alias, so "realcard.number" becomes "fa_change_dept.fieldentry.realcard1.number
		// realcard.number".
		if (!otherRealFields.isEmpty()){
			String qingFeild = getQingFeilds(otherRealFields);
			String[] split = qingFeild.split(",");
			List<String> qingFeildList = new ArrayList<>(split.length);
			for (String s : split){
				qingFeildList.add(s.replace("realcard", "fa_change_dept.fieldentry.realcard1") + " " + s);
			}
			joinQingFieldStr = String.join(", ", qingFeildList) + ",";
		}

		// The case expressions pick the type, name and method id from the value direction: before
		// 1000 and after 1200 gives ADD, before 1000 and after 800 gives REDUCE, and equal values
		// give '' and a null method.
		DataSet changeBillDataSet = QueryServiceHelper.queryDataSet(ALGO_KEY,
				"fa_change_dept",
				joinQingFieldStr +
						" org orgid, changedate addredperoid, fa_change_dept.fieldentry.realcard1 realcard, fa_change_dept.fieldentry.realcard1.assetcat assetcat, fa_change_dept.fieldentry.realcard1.assetname assetname, fa_change_dept.fieldentry.realcard1.number assetnumber, fa_change_dept.fieldentry.realcard1.assetamount assetamount, fa_change_dept.fieldentry.basecurrency1 currency, " +
						"fa_change_dept.fieldentry.fincard1 fincardid, fa_change_dept.fieldentry.aftervalue aftervalue, fa_change_dept.fieldentry.beforevalue beforevalue, " +
						"case when fa_change_dept.fieldentry.beforevalue > fa_change_dept.fieldentry.aftervalue then 'REDUCE'" +
						"when fa_change_dept.fieldentry.beforevalue < fa_change_dept.fieldentry.aftervalue then 'ADD'" +
								"else '' end as addredmethodtype, " +
						"case when fa_change_dept.fieldentry.beforevalue > fa_change_dept.fieldentry.aftervalue then " + addredmethodnameReduce + "" +
						"when fa_change_dept.fieldentry.beforevalue < fa_change_dept.fieldentry.aftervalue then " + addredmethodnameAdd + "" +
								"else '' end as addredmethodname, " +
						"case when fa_change_dept.fieldentry.beforevalue > fa_change_dept.fieldentry.aftervalue then " + ADDRED_METHOD_NAME_REDUCE_ID +
								" when fa_change_dept.fieldentry.beforevalue < fa_change_dept.fieldentry.aftervalue then " + ADDRED_METHOD_NAME_ADD_ID +
						" else null end as addredmethod, " +
						"0 accumdepre, " +
						"0 decval, " +
						"fa_change_dept.fieldentry.fincard1.preusingamount preusingamount, fa_change_dept.fieldentry.fincard1.depredamount depredamount, " +
						"null vouchernumber, " +
						"'0' rowtype",
				changeBillFilterList.toArray(new QFilter[0]),
				null);

		// The amount columns hold the absolute difference, so both 1000 to 1200 and 1000 to 800
		// give 200, and the direction shows only in addredmethodtype.
		changeBillDataSet = changeBillDataSet.addField("abs(cast(aftervalue as decimal) - cast(beforevalue as decimal))",  "originalval");
		changeBillDataSet = changeBillDataSet.addField("abs(cast(aftervalue as decimal) - cast(beforevalue as decimal))",  "networth");
		changeBillDataSet = changeBillDataSet.addField("abs(cast(aftervalue as decimal) - cast(beforevalue as decimal))",  "netamount");
		// Remaining quantity is the card's expected usage minus what has already been depreciated.
		changeBillDataSet = changeBillDataSet.addField("preusingamount - depredamount",  "remianamount");
		return changeBillDataSet;
	}

	private DataSet getDeDataSet(DataSet queryDs, DataSet clearQueryDs,
			DataSet vQueryDs, String[] orderVoucher) {
		// Left-joins clear rows to the filtered card set to take category, number, name and usage
		// amounts; clear rows whose card is not in that set keep null in those columns.
		clearQueryDs = clearQueryDs
				.join(queryDs, JoinType.LEFT).on("fincardid", "fincardid")
				.select(new String[] { "addredmethod", "addredmethodtype",
						"fincardid", "realcard", "addredperoid", "originalval",
						"accumdepre", "networth", "decval", "netamount",
						"depredamount", "assetamount", "addredmethodname",
						"orgid", "currency" },
						(getQingFeilds(otherRealFields)
								+ "assetcat,assetnumber,assetname,preusingamount,preusingamount-depredamount remianamount")
										.split(","))
				.finish();
		// Adds voucher numbers by financial card id and selects the shared orderVoucher columns.
		DataSet deFinVoucher = clearQueryDs
				.join(vQueryDs, JoinType.LEFT).on("fincardid", "fincardid")
				.select(orderVoucher).finish();
		// Clear detail rows get rowtype '1', like added cards.
		deFinVoucher = deFinVoucher.addField("'1'", "rowtype");
		return deFinVoucher;
	}

	private DataSet getAddDataSet(DataSet addQueryDs, DataSet vQueryDs,
			String[] orderVoucher) {
		DataSet addVoucher = addQueryDs
				.join(vQueryDs, JoinType.LEFT).on("fincardid", "fincardid")
				.select(orderVoucher).finish();

		// Added-card detail rows get rowtype '1'.
		addVoucher = addVoucher.addField("'1'", "rowtype");
		return addVoucher;
	}

	/**
	 * @param clearBillFilters
	 * @param fdepreUse
	 * @param orgIds
	 * @param filterInfo
	 * @return
	 */
	private DataSet getClearDataSet(List<QFilter> clearBillFilters,
			Long fdepreUse, List<Long> orgIds, FilterInfo filterInfo) {
		// 清理单
		DataSet cDs = QueryServiceHelper.queryDataSet(ALGO_KEY,
				"fa_clearbill", "id,billstatus,changemode addredmethod, "
						+ "changemode.type addredmethodtype,"
						+ "detail_entry.realcard.masterid realcardid,"
						+ "cleardate addredperoid, "
						+ "detail_entry.assetvalue originalval, "
						+ "detail_entry.addupdepre accumdepre, "
						+ "detail_entry.assetvalue-detail_entry.addupdepre networth, "
						+ "detail_entry.decval decval, "
						+ "detail_entry.depredamount depredamount, "
						+ "detail_entry.netamount netamount,"
						+ "clearperiod, detail_entry.clearqty assetamount,"
						+ "changemode.name addredmethodname,"
						+ "detail_entry.realcard.org orgid,"
						+ "detail_entry.basecurrency currency",
				clearBillFilters.toArray(new QFilter[0]), null);

		// 条件过滤：过滤掉不是该组织的数据 + 该组织下财务数据的条件
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		// Null when dispatch cards are shown.
		QFilter realSourceFlagsFilters = getRealSourceFlagsFilters(filterInfo);
		QFilter depreUseFilter = new QFilter("depreuse", "=", fdepreUse);
		// Maps each real card's masterid to its id so clear entries, which store the master id,
		// can reach financial cards.
		DataSet realCardDs = QueryServiceHelper.queryDataSet(ALGO_KEY,
				"fa_card_real", "masterid, id realcardid",
				new QFilter[] { orgFilter, realSourceFlagsFilters },
				null);
		// Financial cards of the same organizations and depreciation use, with their business and
		// end periods for the range check below.
		DataSet finCardDs = QueryServiceHelper.queryDataSet(ALGO_KEY,
				"fa_card_fin",
				"id fincardid, realcard.id realcardid, bizperiod, endperiod",
				new QFilter[] { orgFilter, depreUseFilter }, null);

		// 清理记录匹配真实卡片
		cDs = cDs.join(realCardDs, JoinType.FULL).on("realcardid", "masterid")
				.select(("id,billstatus,addredmethod, "
						+ "addredmethodtype," + "addredperoid,"
						+ "originalval, " + "accumdepre,depredamount,"
						+ "networth,decval," + "netamount,"
						+ "clearperiod, " + "assetamount, "
						+ "addredmethodname,orgid,currency").split(","),
						("realcardid").split(","))
				.finish();

		// 清理记录匹配财务卡片
		cDs = cDs.join(finCardDs, JoinType.INNER).on("realcardid", "realcardid")
				.select(("id,billstatus,addredmethod, "
						+ "addredmethodtype," + "addredperoid,"
						+ "originalval, " + "accumdepre,depredamount,"
						+ "networth,decval," + "netamount,"
						+ "clearperiod, " + "assetamount, "
						+ "addredmethodname,orgid,currency").split(","),
						("fincardid, bizperiod, endperiod, realcardid realcard").split(","))
				.finish();

		// 过滤掉 录入期间>清理期间 或者 清理期间 >= 财务卡endPeriod的清理卡片
		cDs = cDs.filter("bizperiod <= clearperiod and clearperiod < endperiod");
		// Only clears with bizperiod <= clearperiod < endperiod remain: a card with business
		// period P3 and end period P9 cleared in P5 stays, while one cleared in P9 is dropped.
		return cDs;
	}

	/**
	 * @param finCardFilters
	 * @return
	 */
	private DataSet getFinDataSet(QFilter[] finCardFilters) {
		// Requires querySelector to have been assigned by getDataSet.
		return QueryServiceHelper.queryDataSet(ALGO_KEY,
				"fa_card_fin", getQingFeilds(otherRealFields) + querySelector,
				finCardFilters, null);
	}

	/**
	 * @param vFilters
	 * @return
	 */
	private DataSet getVoucherDataSet(QFilter[] vFilters) {
		// sourcebill is aliased to fincardid so vouchers join to the financial cards they were
		// generated from.
		return QueryServiceHelper.queryDataSet(ALGO_KEY,
				"gl_voucher", "billno vouchernumber,sourcebill fincardid",
				vFilters, null);
	}

	/**
	 * @param addFilters
	 * @return
	 */
	private DataSet getAddDataSet(QFilter[] addFilters) {
		// 新增卡片，数量加回部分清理的数量
		DataSet addDs = QueryServiceHelper.queryDataSet(ALGO_KEY,
				"fa_card_fin", getQingFeilds(otherRealFields) + querySelector,
				addFilters, null);
		// 获取期初或新增的卡片对应的分次清理单
		Set<Long> realCardIdSet = new HashSet<>(16);
		// Iterates a copy so that addDs itself is still available for the join below.
		for (Row row : addDs.copy()) {
			realCardIdSet.add(row.getLong("realcard"));
		}
		// Partial clears are those with isclearall "2" and status C for these real cards, with no
		// period limit.
		QFilter[] filters = new QFilter[] {
				new QFilter("detail_entry.realcard", "in", realCardIdSet),
				new QFilter("detail_entry.isclearall", "=", "2"),
				new QFilter("billstatus", "=", "C")
		};
		String selectFields = "detail_entry.realcard realcardid, detail_entry.clearqty clearqty";
		DataSet partClearDs = QueryServiceHelper.queryDataSet(ALGO_KEY,
				"fa_clearbill", selectFields, filters, null);
		// Adds up cleared quantity per real card so the join below matches at most one row per
		// card.
		partClearDs = partClearDs.groupBy(new String[] {"realcardid"}).sum("clearqty").finish();

		String joinAddDsFields = getQingFeilds(otherRealFields)
				+ "orgid,currency,fincardid,realcard,assetcat,addredmethod,addredmethodname,addredmethodtype,addredperoid,assetnumber,assetname,assetamount,originalval,accumdepre,networth,decval,netamount,preusingamount,depredamount";
		String joinPartClearDsFields = "realcardid,clearqty";

		// The left join keeps cards that were never partially cleared, with a null clearqty.
		addDs = addDs.join(partClearDs, JoinType.LEFT)
				.on("realcard", "realcardid")
				.select(joinAddDsFields.split(","), joinPartClearDsFields.split(","))
				.finish();

		// The cleared quantity is added back so the row shows the quantity at the time of
		// addition. For example, 10 remaining plus 3 cleared gives 13; a card with no partial clear keeps its quantity.
		String mergeFields = getQingFeilds(otherRealFields)
				+ "orgid,currency,fincardid, realcard, assetcat, addredmethod,addredmethodname, addredmethodtype, addredperoid, assetnumber, assetname, case when clearqty is null then assetamount else assetamount + clearqty end assetamount, "
				+ "originalval, accumdepre, networth, decval, netamount, preusingamount, depredamount";

		addDs = addDs.select(mergeFields);

		addDs.addField("0", "remianamount");
		return addDs;
	}

		/**
         * 查询字段
         *
		 */
	private String getSelectFields() {
		// A LinkedHashSet keeps insertion order; every entry except the last ends with a comma, so
		// plain concatenation gives a valid list placed after the extra-field prefix.
		Set<String> querySet = new LinkedHashSet<>(20);
		querySet.add("id fincardid,");
		querySet.add("realcard.org orgid,");
		querySet.add("assetbook.basecurrency currency,");
		querySet.add("realcard realcard,");
		querySet.add("assetcat.masterid assetcat,");
		querySet.add("realcard.originmethod addredmethod,");// 增减方式
		querySet.add("realcard.originmethod.type addredmethodtype,");// 变动方式类型
		querySet.add("realcard.originmethod.name addredmethodname,");
		querySet.add("finaccountdate addredperoid,");// 增减日期
		querySet.add("realcard.number assetnumber,");// 资产编号
		querySet.add("realcard.assetname assetname,");// 资产名称
		querySet.add("realcard.assetamount assetamount,");// 主资产数量
		querySet.add("originalval originalval,");// 原值
		querySet.add("accumdepre accumdepre,");// 累计折旧
		querySet.add("networth networth,");// 净值
		querySet.add("decval decval,");// 减值累计
		querySet.add("netamount netamount,");// 资产净额
		querySet.add("PREUSINGAMOUNT preusingamount,");// 预计使用数量
		querySet.add("depredamount depredamount");// 已折旧数量
		StringBuilder tempStr = new StringBuilder(querySet.size());
		for (String field : querySet) {
			tempStr.append(field);
		}
		return tempStr.toString();
	}

	/**
	 * 排序字段
	 *
	 * @return
	 */
	private String getOrderFields() {
		// The final item computes remianamount from the two usage columns when this list is used
		// in a select.
		StringBuilder tempStr = new StringBuilder(14);
		tempStr.append("assetcat,");
		tempStr.append("fincardid,");
		tempStr.append("orgid,");
		tempStr.append("currency,");
		tempStr.append("addredperoid,"); // 增减期间
		tempStr.append("assetnumber,"); // 资产编号
		tempStr.append("assetname,"); // 资产名称
		tempStr.append("assetamount,");// 主资产数量
		tempStr.append("originalval,");// 原值
		tempStr.append("accumdepre,"); // 累计折旧
		tempStr.append("networth,"); // 净值
		tempStr.append("decval,"); // 减值累计
		tempStr.append("netamount,"); // 净额
		tempStr.append("preusingamount,"); // 预计使用数量
		tempStr.append("depredamount,"); // 已折旧数量
		tempStr.append("preusingamount-depredamount remianamount"); // 剩余数量
		return tempStr.toString();
	}

	/**
	 * @param otherRealFields
	 * @return
	 */
	private String getQingFeilds(Set<String> otherRealFields) {
		// Each field is followed by a comma, the last one too, so the result can be put directly
		// in front of another list; an empty set gives an empty string.
		StringBuilder tempStr = new StringBuilder();
		for (String feild : otherRealFields) {
			tempStr.append(feild).append(",");
		}
		return tempStr.toString();
	}
}
