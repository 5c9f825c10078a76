/*
 * Depreciation helpers. They repoint current-period split rows to snapshot cards, read a card's
 * depreciation figures as of a past period, and find which depreciation sums or detail bills
 * already have gl_voucher vouchers. The voucher checks all go through voucheredIds, which gathers
 * matching bill ids and then keeps those that appear as a voucher source bill of the same entity
 * type.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 折旧工具
 */
public class FaDepreUtil {

	/**
	 * 当前期间的折旧拆分明细由实物卡片改为关联其快照
	 * @param realCardIdMap 实物卡片ID -> 快照ID
	 */
	public static void updateRefRCard4CurPeriodSplitDetail(long periodId, Map<Object, Object> realCardIdMap) {
		List<Object[]> params = new ArrayList<>(realCardIdMap.size());
		for (Map.Entry<Object, Object> entry : realCardIdMap.entrySet()) {
			// Parameter order follows the SQL: new id (snapshot), period, then old real card id.
			params.add(new Object[] {entry.getValue(), periodId, entry.getKey()});
		}
		if (!params.isEmpty()) {
			DB.executeBatch(DBRoute.of("fa"), "update t_fa_depresplitdetail set frealcardid = ? where fperiodid = ? and frealcardid = ?", params);
		}
	}

	/**
	 * 卡片在某期间的折旧数据，取该期间有效的财务卡片版本（bizperiod <= 期间 < endperiod）。
	 * 版本不在该期间所在年度时本年累计折旧为 0，业务期间不是该期间时本期折旧为 0。
	 * @return 卡片编码 -> {number, netamount, monthdepre, addupyeardepre, accumdepre}
	 */
	public static Map<String, Map<String, Object>> depreHisCardHandle(long orgId, long depreUseId, long periodId, Set<String> cardNumbers) {
		// The period's year is needed to decide whether a version's year-to-date figure still
		// applies.
		int periodYear = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period").getInt("periodyear");
		// bizperiod <= periodId < endperiod selects the financial card version in force during the
		// period.
		QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId), new QFilter("number", "in", cardNumbers),
				new QFilter("bizperiod", "<=", periodId), new QFilter("endperiod", ">", periodId)};
		DynamicObjectCollection cards = QueryServiceHelper.query("fa_card_fin",
				"number,bizperiod,bizperiod.periodyear periodyear,netamount,monthdepre,addupyeardepre,accumdepre", filters);
		Map<String, Map<String, Object>> result = new HashMap<>(cards.size());
		for (DynamicObject card : cards) {
			Map<String, Object> data = new HashMap<>(8);
			data.put("number", card.getString("number"));
			data.put("netamount", card.getBigDecimal("netamount"));
			// Example: a version with bizperiod earlier than periodId reports 0 monthly
			// depreciation; only a version starting in periodId reports its stored value.
			data.put("monthdepre", card.getLong("bizperiod") == periodId ? card.getBigDecimal("monthdepre") : BigDecimal.ZERO);
			// Year-to-date depreciation of a version from an earlier year is reported as 0.
			data.put("addupyeardepre", card.getInt("periodyear") == periodYear ? card.getBigDecimal("addupyeardepre") : BigDecimal.ZERO);
			data.put("accumdepre", card.getBigDecimal("accumdepre"));
			result.put(card.getString("number"), data);
		}
		return result;
	}

	/**
	 * 组织+折旧用途的折旧汇总在该期间以后（includeCurPeriod 时含该期间）是否已生成凭证
	 */
	public static boolean hasVoucher(long orgId, long depreUseId, long periodId, boolean includeCurPeriod) {
		QFilter[] filters = {new QFilter("assetbook.org", "=", orgId), new QFilter("assetbook.depreuse", "=", depreUseId),
				new QFilter("period", includeCurPeriod ? ">=" : ">", periodId)};
		return !voucheredIds("fa_depre_sum", filters).isEmpty();
	}

	/**
	 * 已生成凭证的单据id（凭证 gl_voucher 的来源单据）
	 */
	public static Set<Long> hasVoucher(List<Object> ids, String entityName) {
		Set<Long> result = new HashSet<>();
		// A bill counts when any voucher names it as source bill with this entity name as source
		// type. Ids of bills with several vouchers appear once.
		QFilter[] filters = {new QFilter("sourcebill", "in", ids), new QFilter("sourcebilltype", "=", entityName)};
		for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", "sourcebill", filters)) {
			result.add(voucher.getLong("sourcebill"));
		}
		return result;
	}

	/**
	 * 组织+折旧用途已生成凭证的折旧明细单（fa_depredetail）id；periodId 不为空时只取该期间及以后的
	 */
	public static Set<Long> getVoucherIds(Long orgId, Long depreuseId, Long periodId) {
		QFilter[] filters = {new QFilter("detailentry.org", "=", orgId), new QFilter("detailentry.depreuse", "=", depreuseId),
				periodId == null ? null : new QFilter("detailentry.period", ">=", periodId)};
		return voucheredIds("fa_depredetail", filters);
	}

	/**
	 * 按条件取单据，返回其中已生成凭证的单据id
	 */
	private static Set<Long> voucheredIds(String entityName, QFilter[] filters) {
		List<Object> ids = new ArrayList<>();
		// Only ids are read here; the voucher lookup itself is done by hasVoucher on the collected
		// list.
		for (DynamicObject bill : QueryServiceHelper.query(entityName, "id", filters)) {
			ids.add(bill.getLong("id"));
		}
		return hasVoucher(ids, entityName);
	}
}
