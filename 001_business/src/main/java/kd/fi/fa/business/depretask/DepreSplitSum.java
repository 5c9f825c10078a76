/*
 * Maintains department split rows in t_fa_depresplitdetail for the book's current period. deduct
 * removes rows for the given financial cards after looking up the book of each card's org and
 * depreciation use. updateDepreSplit4ChangeBill replaces the current-period rows of real cards
 * with amounts computed from their fa_depresplitsetup ratios and the summed monthly depreciation
 * of their financial cards.
 */
package kd.fi.fa.business.depretask;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaUtils;

/**
 * 折旧拆分：卡片每期折旧按 fa_depresplitsetup 设置的部门比例拆分，明细存于 t_fa_depresplitdetail
 */
public class DepreSplitSum {

	/**
	 * 扣减卡片在账簿当前期间的拆分记录（卡片重算后重新累计）。
	 * @param isDelete 卡片已删除：当前及以后期间的拆分记录都扣减
	 * @param allDepreUse 扣减实物卡片所有折旧用途的拆分记录
	 */
	public void deduct(DynamicObject[] finCards, boolean isDelete, boolean allDepreUse) {
		if (finCards == null || finCards.length == 0) {
			return;
		}
		Set<Long> orgIds = new HashSet<>();
		for (DynamicObject finCard : finCards) {
			orgIds.add(finCard.getLong("org_id"));
		}
		Map<String, Long> curPeriods = new HashMap<>();
		// Current periods are keyed by "org_depreuse"; cards whose key has no book are skipped
		// below.
		for (DynamicObject book : QueryServiceHelper.query("fa_assetbook", "org,depreuse,curperiod",
				new QFilter[] {new QFilter("org", "in", orgIds)})) {
			curPeriods.put(book.getLong("org") + "_" + book.getLong("depreuse"), book.getLong("curperiod"));
		}
		List<Object[]> params = new ArrayList<>(finCards.length);
		for (DynamicObject finCard : finCards) {
			Long curPeriod = curPeriods.get(finCard.getLong("org_id") + "_" + finCard.getLong("depreuse_id"));
			if (curPeriod == null) {
				continue;
			}
			// Parameter order must match the placeholders in the SQL below: real card, period,
			// then depreciation use only when a single use is targeted.
			params.add(allDepreUse ? new Object[] {finCard.getLong("realcard_id"), curPeriod}
					: new Object[] {finCard.getLong("realcard_id"), curPeriod, finCard.getLong("depreuse_id")});
		}
		if (params.isEmpty()) {
			return;
		}
		// Example: isDelete true and allDepreUse false gives "... fperiodid >= ? and fdepreuseid =
		// ?", removing the current and later periods for that use only.
		String sql = "delete from t_fa_depresplitdetail where frealcardid = ? and fperiodid " + (isDelete ? ">=" : "=") + " ?"
				+ (allDepreUse ? "" : " and fdepreuseid = ?");
		DB.executeBatch(DBRoute.of("fa"), sql, params);
	}

	/**
	 * 变更后按拆分设置重新拆分实物卡片在账簿当前期间的折旧：当期财务卡片的月折旧额按设置的部门比例拆分
	 */
	public void updateDepreSplit4ChangeBill(long orgId, long depreuseId, Set<Long> realCardIds) {
		DynamicObject book = FaBizUtils.getAsstBookByOrgAndDepreuse(orgId, depreuseId, "curperiod");
		if (book == null || realCardIds == null || realCardIds.isEmpty()) {
			return;
		}
		long curPeriod = book.getLong("curperiod");
		DynamicObject[] setups = BusinessDataServiceHelper.load("fa_depresplitsetup", "realcard,entryentity.dept,entryentity.ratio",
				new QFilter[] {new QFilter("realcard", "in", realCardIds), new QFilter("depreuse", "=", depreuseId)});
		Map<Long, BigDecimal> totals = new HashMap<>();
		for (DynamicObject fin : FaUtils.queryFinCards(new HashSet<>(realCardIds), depreuseId)) {
			// A real card can have several financial cards here, and their monthly depreciation is
			// summed into one total per real card.
			totals.merge(fin.getLong("realcard_id"), fin.getBigDecimal("monthdepre"), BigDecimal::add);
		}
		List<DynamicObject> newRows = new ArrayList<>();
		List<Object[]> delParams = new ArrayList<>();
		for (DynamicObject setup : setups) {
			long realCardId = setup.getLong("realcard_id");
			DynamicObjectCollection depts = setup.getDynamicObjectCollection("entryentity");
			BigDecimal total = totals.get(realCardId);
			// Setups with no matching financial card or no department rows are skipped, and their
			// existing split rows are left in place.
			if (total == null || depts.isEmpty()) {
				continue;
			}
			delParams.add(new Object[] {realCardId, depreuseId, curPeriod});
			BigDecimal rest = total;
			for (int i = 0; i < depts.size(); i++) {
				DynamicObject dept = depts.get(i);
				// The last department takes the remainder, so the parts add up to the total
				// exactly and its own ratio is not used. Example: 10.01 at 33/33/34 gives 3.30,
				// 3.30 and 3.41.
				BigDecimal amount = i == depts.size() - 1 ? rest
						: total.multiply(dept.getBigDecimal("ratio")).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
				rest = rest.subtract(amount);
				DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_depresplitdetail"));
				row.set("org_id", orgId);
				row.set("depreuse_id", depreuseId);
				row.set("period_id", curPeriod);
				row.set("realcard_id", realCardId);
				row.set("dept_id", dept.getLong("dept_id"));
				row.set("ratio", dept.getBigDecimal("ratio"));
				row.set("amount", amount);
				newRows.add(row);
			}
		}
		// Old current-period rows are deleted before the new ones are saved, so repeating the call
		// does not duplicate rows. Nothing is written when no setup qualified.
		if (!delParams.isEmpty()) {
			DB.executeBatch(DBRoute.of("fa"), "delete from t_fa_depresplitdetail where frealcardid = ? and fdepreuseid = ? and fperiodid = ?", delParams);
			SaveServiceHelper.save(newRows.toArray(new DynamicObject[0]));
		}
	}
}
