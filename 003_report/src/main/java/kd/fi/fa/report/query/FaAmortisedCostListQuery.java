/*
 * Builds one report row per latest lease-contract version of the chosen orgs, returned as an
 * in-memory DataSet. It collects contract versions and their termination dates, then drops those
 * ended before the query month unless terminated contracts are wanted. It loads interest details,
 * and also the query period's depreciation data, reached through the contracts' real cards and the
 * orgs' main books. Each contract's interest entries are summed by date into month, year and
 * accumulated rent and interest, and later entries go into the closing lease liability and its
 * aging bands. The aging amounts go to the app cache under the page id, while the aging columns of
 * the rows stay null.
 */
package kd.fi.fa.report.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSets;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 简化摊余成本表数据源：所选组织的租赁合同（每个主表ID取最新版本）各一行。租赁负债取合同利息明细，截至查询月末
 * （合同在此前终止的截至终止日）；使用权资产取合同资产卡片在查询期间的折旧数据。期末租赁负债按到期日所在账龄段
 * 写入页面缓存（合同主表ID_split_aging行号 : 金额），由表单插件填入 aging 列。已终止合同由表单插件重算。
 */
public class FaAmortisedCostListQuery extends AbstractReportListDataPlugin {

	/**
	 * Suffix of the app-cache key; it is prefixed with the page id so each report page keeps its
	 * own values.
	 */
	private static final String DIM_VALUE_CACHE = "fa_rpt_amortisedCost.dim_values";
	private static final String AGING = "aging";
	/**
	 * Column names in the order the row array is built below; aging0, aging1 and so on are
	 * appended after them.
	 */
	private static final String[] FIELDS = {"leasecontract", "endleaseliab", "rent", "interest", "rptaddupyearrent", "rptaddupyearinterest",
			"rptaccumrent", "rptaccuminterest", "finterestdays", "startleaseliab", "istermination", "startnetamount", "monthdepre",
			"addupyeardepre", "accumdepre", "endnetamount"};

	@SuppressWarnings("unchecked")
	@Override
	public DataSet query(ReportQueryParam queryParam, Object select) throws Throwable {
		FilterInfo filter = queryParam.getFilter();
		List<Long> orgIds = filter.getDynamicObjectCollection("q_org").stream().map(v -> (Long) v.getPkValue()).collect(Collectors.toList());
		Date queryDate = filter.getDate("q_period");
		// Month bounds and year start of the query date, used as cut-offs for the month, year and
		// accumulated sums and as the base of the aging bands.
		Date firstDate = DateUtil.getMinDateOfMonth(queryDate);
		Date lastDate = DateUtil.getMaxDateOfMonth(queryDate);
		Date firstDateOfYear = DateUtil.getMinDateOfYear(queryDate);
		int queryYear = DateUtil.getDateField(queryDate, Calendar.YEAR);
		// 账龄段（表单账龄分录行的"下限 - 上限"年数，上限非数字为不设置）：到期日在 (月末+下限年, 月末+上限年] 内
		List<String> ranges = (List<String>) filter.getFilterItem("OVERDUERANGE").getValue();
		List<Date[]> bands = new ArrayList<>(ranges.size());
		for (String range : ranges) {
			// An empty range still adds a null band, so band i keeps lining up with column aging
			// i.
			String[] years = StringUtils.isEmpty(range) ? null : range.split(" - ");
			// With month end 2024-05-31, the range 1 - 2 gives the band (2025-05-31, 2026-05-31];
			// a non-numeric upper bound leaves the band open.
			bands.add(years == null ? null : new Date[] {addYears(lastDate, Integer.parseInt(years[0].trim())),
					years[1].trim().matches("\\d+") ? addYears(lastDate, Integer.parseInt(years[1].trim())) : null});
		}

		// 合同：按ID升序，同一主表ID的后一版本覆盖前一版本；终止日取主表合同
		QFilter[] contractFilters = {new QFilter("org", "in", orgIds), new QFilter("leasestartdate", "<=", lastDate)};
		// Only contracts starting by month end are read; ordering by id makes the last version of
		// each master ID win in the map below.
		DynamicObjectCollection contracts = QueryServiceHelper.query("fa_lease_contract", Fa.comma("id", "masterid", "org", "leaseterminationdate",
				"sysswitchdate", "addupyearrent", "addupyearinterest", "accumrent", "accuminterest"), contractFilters, "id");
		// Keyed by master ID. Re-putting a key replaces the value but keeps its first position, so
		// rows follow the order of each contract's first version.
		Map<Long, DynamicObject> latest = new LinkedHashMap<>(contracts.size());
		// Keyed by each version's own id. Lookups by master ID therefore read the date stored on
		// the version whose id equals that master ID.
		Map<Long, Date> terminationDates = new HashMap<>(contracts.size());
		for (DynamicObject contract : contracts) {
			latest.put(contract.getLong("masterid"), contract);
			terminationDates.put(contract.getLong("id"), contract.getDate("leaseterminationdate"));
		}
		// 不含已终止合同时，去掉查询月以前终止的合同
		if (!filter.getBoolean("q_includetermination")) {
			latest.values().removeIf(c -> {
				Date terminationDate = terminationDates.get(c.getLong("masterid"));
				// For a May query, a contract ended on 2024-04-30 is removed and one ended on
				// 2024-05-10 stays.
				return terminationDate != null && DateUtil.compareDate(terminationDate, firstDate) < 0;
			});
		}

		// Interest details are loaded for the latest version ids, not for the master IDs.
		Set<Long> contractIds = latest.values().stream().map(c -> c.getLong("id")).collect(Collectors.toSet());
		Map<Long, DynamicObject> interestDetails = new HashMap<>(contractIds.size());
		for (DynamicObject detail : BusinessDataServiceHelper.loadFromCache("fa_interest_detail",
				new QFilter("leasecontract", "in", contractIds).toArray()).values()) {
			// One detail is kept per contract id.
			interestDetails.put(detail.getLong(Fa.id("leasecontract")), detail);
		}
		// 合同资产卡片（实物卡片来源单据为合同主表）及其在查询期间的折旧数据
		QFilter[] cardFilters = {new QFilter("isbak", "=", '0'), new QFilter("srcbillid", "in", latest.keySet())};
		// Keyed by srcbillid, which the filter limits to master IDs; if one contract has several
		// cards, the last one read stays.
		Map<Long, String> contractCards = new HashMap<>(latest.size());
		// Card numbers are grouped by org so that each org's main book is asked only for its own
		// cards.
		Map<Long, Set<String>> orgCards = new HashMap<>(orgIds.size());
		for (DynamicObject card : QueryServiceHelper.query("fa_card_real", Fa.comma("number", "srcbillid", "org"), cardFilters)) {
			contractCards.put(card.getLong("srcbillid"), card.getString("number"));
			orgCards.computeIfAbsent(card.getLong("org"), k -> new HashSet<>()).add(card.getString("number"));
		}
		Map<String, Map<String, Object>> cardDepreData = queryCardDepreData(orgCards, queryDate);

		List<Object[]> rows = new ArrayList<>(latest.size());
		HashMap<String, BigDecimal> dimValues = new HashMap<>(16);
		for (DynamicObject contract : latest.values()) {
			long masterId = contract.getLong("masterid");
			Date terminationDate = terminationDates.get(masterId);
			// Ended means terminated on or before month end. Such a contract sums only up to its
			// termination date and gets no closing liability or aging.
			boolean ended = terminationDate != null && DateUtil.compareDate(terminationDate, lastDate) <= 0;
			Date endDate = ended ? terminationDate : lastDate;
			// 月租金、月利息、本年租金、本年利息、累计租金、累计利息、期末租赁负债
			BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
			BigDecimal[] aging = new BigDecimal[bands.size()];
			// Counts the entries dated from the first of the month up to the end date.
			int interestDays = 0;
			DynamicObject interestDetail = interestDetails.get(contract.getLong("id"));
			// A contract without an interest detail gets zero sums and an interestdays of 0.
			DynamicObjectCollection entries = interestDetail == null ? new DynamicObjectCollection() : interestDetail.getDynamicObjectCollection("detailentry");
			for (DynamicObject entry : entries) {
				Date date = entry.getDate("date");
				BigDecimal rent = entry.getBigDecimal("leaseliabpay");
				BigDecimal interest = entry.getBigDecimal("leaseliabint");
				// For a May 2024 query, an entry of 2024-03-15 adds to the accumulated and year
				// sums but not the month sums, while one of 2023-11-15 adds only to accumulated.
				if (DateUtil.compareDate(date, endDate) <= 0) {
					add(sums, 4, rent, interest);
					if (DateUtil.compareDate(date, firstDateOfYear) >= 0) {
						add(sums, 2, rent, interest);
					}
					if (DateUtil.compareDate(date, firstDate) >= 0) {
						add(sums, 0, rent, interest);
						interestDays++;
					}
				} else if (!ended) {
					// 月末以后各期付款中的本金（租金 - 利息）之和即期末租赁负债，按到期日归入账龄段
					BigDecimal principal = rent.subtract(interest);
					sums[6] = sums[6].add(principal);
					for (int i = 0; i < bands.size(); i++) {
						Date[] band = bands.get(i);
						// A date equal to a band's lower bound is left out of that band, since the
						// lower end uses after while the upper end allows equality.
						if (band != null && date.after(band[0]) && (band[1] == null || !date.after(band[1]))) {
							aging[i] = aging[i] == null ? principal : aging[i].add(principal);
						}
					}
				}
			}
			// 系统切换前的累计数：切换日在查询年度时计入本年累计，有切换日时计入累计
			Date sysSwitchDate = contract.getDate("sysswitchdate");
			// Example: a switch date in 2023 with a 2024 query adds the header's accumrent and
			// accuminterest, but not its year totals.
			if (sysSwitchDate != null && DateUtil.getDateField(sysSwitchDate, Calendar.YEAR) == queryYear) {
				add(sums, 2, contract.getBigDecimal("addupyearrent"), contract.getBigDecimal("addupyearinterest"));
			}
			if (sysSwitchDate != null) {
				add(sums, 4, contract.getBigDecimal("accumrent"), contract.getBigDecimal("accuminterest"));
			}
			for (int i = 0; i < bands.size(); i++) {
				// Nothing is cached for null bands or ended contracts; a band that received no
				// principal stores zero.
				if (bands.get(i) != null && !ended) {
					dimValues.put(masterId + "_split_" + AGING + i, aging[i] == null ? BigDecimal.ZERO : aging[i]);
				}
			}
			// A contract without a card, or whose card has no data in the period, gets an empty
			// map and null depreciation columns.
			Map<String, Object> depre = cardDepreData.getOrDefault(contractCards.get(masterId), new HashMap<>(0));
			BigDecimal netAmount = (BigDecimal) depre.get("netamount");
			// 账龄列留空，由表单插件填写
			rows.add(Arrays.copyOf(new Object[] {contract.getLong("id"), sums[6], sums[0], sums[1], sums[2], sums[3], sums[4], sums[5], interestDays, null, ended,
					netAmount == null ? null : netAmount.add((BigDecimal) depre.get("monthdepre")), depre.get("monthdepre"),
					depre.get("addupyeardepre"), depre.get("accumdepre"), netAmount}, FIELDS.length + bands.size()));
		}
		// The whole map is serialized to Base64 so it can be stored as a single string value.
		AppCache.get("fa").put(queryParam.getCustomParam().get("pageId") + DIM_VALUE_CACHE, SerializationUtils.serializeToBase64(dimValues));

		List<String> fields = new ArrayList<>(List.of(FIELDS));
		for (int i = 0; i < bands.size(); i++) {
			fields.add(AGING + i);
		}
		// The column list matches the row length: FIELDS plus one aging column per band.
		return DataSets.of(fields.toArray(new String[0]), rows);
	}

	private static void add(BigDecimal[] sums, int index, BigDecimal rent, BigDecimal interest) {
		// Adds rent at index and interest at index + 1, so index 0, 2 and 4 pick the month, year
		// and accumulated pair.
		sums[index] = sums[index].add(rent);
		sums[index + 1] = sums[index + 1].add(interest);
	}

	private static Date addYears(Date date, int years) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Calendar clamps the day, so 2024-02-29 plus one year gives 2025-02-28.
		c.add(Calendar.YEAR, years);
		return c.getTime();
	}

	/**
	 * 各组织卡片在查询日期所在期间（主账簿的期间类型）的折旧数据：卡片编码 -> 数据
	 */
	private static Map<String, Map<String, Object>> queryCardDepreData(Map<Long, Set<String>> orgCards, Date queryDate) {
		// Only the main books of orgs that own contract cards are read.
		QFilter[] bookFilters = {new QFilter("org", "in", orgCards.keySet()), new QFilter("ismainbook", "=", true)};
		Map<String, Map<String, Object>> result = new HashMap<>(16);
		for (DynamicObject book : QueryServiceHelper.query("fa_assetbook", Fa.comma("org", "depreuse", "periodtype"), bookFilters)) {
			// The period id is looked up per book because each book has its own period type.
			long periodId = PeriodUtil.getPeriodByDate(queryDate, "id", book.getLong("periodtype")).getLong("id");
			// Results from all books merge into one map keyed by card number.
			result.putAll(FaDepreUtil.depreHisCardHandle(book.getLong("org"), book.getLong("depreuse"), periodId, orgCards.get(book.getLong("org"))));
		}
		return result;
	}
}
