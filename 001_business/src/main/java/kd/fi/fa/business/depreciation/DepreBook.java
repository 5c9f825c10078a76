/*
 * Books this period's depreciation on financial cards of one asset book. BizInfoPool caches the
 * book's current period and the type of each depreciation method, and initBizPool must run before
 * depreFinCards, which reads both. depreFinCards filters the cards, backs out depreciation already
 * booked this period, gets the new amount from calcMonthDepre, rewrites the derived totals and
 * saves on request.
 */
package kd.fi.fa.business.depreciation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 资产账簿折旧：按账簿当前期间，对财务卡片按其折旧方法实时计提本期折旧。
 */
public class DepreBook {

	/** 折旧方法类型：双倍余额递减法、年数总和法、工作量法；其余按平均年限法（动态） */
	private static final String DOUBLE_DECLINING = "2";
	private static final String SUM_OF_YEARS = "3";
	private static final String WORKLOAD = "5";

	private final DynamicObject assetBook;

	/**
	 * Filled only by initBizPool; until then curPeriodId is 0 and the type map is empty.
	 */
	private final BizInfoPool bizInfoPool = new BizInfoPool();

	public DepreBook(DynamicObject assetBook) {
		this.assetBook = assetBook;
	}

	public BizInfoPool getBizInfoPool() {
		return bizInfoPool;
	}

	/**
	 * 计提财务卡片本期折旧。只处理业务期间为账簿当前期间、需要计提折旧（isneeddepre）的卡片；
	 * 工作量法卡片待录入本期工作量后计提，此处不处理。已折旧期间 depredamount 为本期以前的期间数，
	 * 累计折旧 accumdepre、本年累计折旧 addupyeardepre 含本期折旧 monthdepre。
	 *
	 * @param finCardIds 财务卡片ID
	 * @param save 是否保存计提结果
	 * @param ignoreNeedDepre 为 true 时不看 isneeddepre，所有卡片都计提
	 * @param keepNeedDepre 为 true 时计提后保留 isneeddepre 标记
	 * @return 计提了折旧的卡片
	 */
	public DynamicObject[] depreFinCards(Set<Long> finCardIds, boolean save, boolean ignoreNeedDepre, boolean keepNeedDepre) {
		DynamicObject[] cards = BusinessDataServiceHelper.load(finCardIds.toArray(),
				EntityMetadataCache.getDataEntityType("fa_card_fin"));
		List<DynamicObject> depred = new ArrayList<>(cards.length);
		for (DynamicObject card : cards) {
			// A method id missing from the pool gives null, which matches no type and falls to the
			// straight-line branch.
			String methodType = bizInfoPool.depreMethodTypes.get(card.getLong("depremethod_id"));
			if (card.getLong("bizperiod_id") != bizInfoPool.curPeriodId || WORKLOAD.equals(methodType)
					|| !(ignoreNeedDepre || card.getBoolean("isneeddepre"))) {
				continue;
			}
			BigDecimal oldMonthDepre = nz(card.getBigDecimal("monthdepre"));
			// Subtracting the stored monthdepre makes a rerun replace rather than add. For
			// example, accumdepre 1400 with monthdepre 200 restarts from 1200 and, booking 200
			// again, ends at 1400.
			BigDecimal accumDepre = nz(card.getBigDecimal("accumdepre")).subtract(oldMonthDepre);
			// If the real card's use status is not marked for depreciation, monthDepre is zero,
			// but the totals are still rewritten.
			BigDecimal monthDepre = card.getBoolean("realcard.usestatus.isdepre") ? calcMonthDepre(card, methodType, accumDepre, nz(card.getBigDecimal("depredamount"))) : BigDecimal.ZERO;
			accumDepre = accumDepre.add(monthDepre);
			BigDecimal netWorth = nz(card.getBigDecimal("originalval")).subtract(accumDepre);
			card.set("monthdepre", monthDepre);
			card.set("accumdepre", accumDepre);
			card.set("addupyeardepre", nz(card.getBigDecimal("addupyeardepre")).subtract(oldMonthDepre).add(monthDepre));
			card.set("networth", netWorth);
			card.set("netamount", netWorth.subtract(nz(card.getBigDecimal("decval"))));
			if (!keepNeedDepre) {
				card.set("isneeddepre", false);
			}
			depred.add(card);
		}
		DynamicObject[] result = depred.toArray(new DynamicObject[0]);
		// Nothing is saved if save is false or no card qualified; the changed objects are returned
		// either way.
		if (save && result.length > 0) {
			SaveServiceHelper.save(result);
		}
		return result;
	}

	/**
	 * 本期折旧额。应计折旧额 = 原值 - 预计净残值 - 减值准备 - 期初累计折旧，剩余期间 = 预计使用期间 - 已折旧期间：
	 * 平均年限法 = 应计折旧额 / 剩余期间；双倍余额递减法 = (原值 - 减值准备 - 期初累计折旧) × 2 / 预计使用期间，
	 * 最后 24 期改按平均年限法；年数总和法 = (原值 - 预计净残值 - 减值准备) × 剩余期间 / 期间数总和。
	 * 不超过应计折旧额，剩余期间不大于 0 时不再计提；工作量法不按期间计提，为 0。已折旧期间取 depredAmount。
	 */
	public static BigDecimal calcMonthDepre(DynamicObject card, String methodType, BigDecimal accumDepre, BigDecimal depredAmount) {
		if (WORKLOAD.equals(methodType)) {
			return BigDecimal.ZERO;
		}
		BigDecimal originalVal = nz(card.getBigDecimal("originalval"));
		BigDecimal decVal = nz(card.getBigDecimal("decval"));
		BigDecimal depreciable = originalVal.subtract(nz(card.getBigDecimal("preresidualval"))).subtract(decVal);
		BigDecimal remain = depreciable.subtract(accumDepre);
		BigDecimal usingPeriods = nz(card.getBigDecimal("preusingamount"));
		BigDecimal remainPeriods = usingPeriods.subtract(depredAmount);
		// Stops once the periods are used up or the depreciable amount has been reached.
		if (remainPeriods.signum() <= 0 || remain.signum() <= 0) {
			return BigDecimal.ZERO;
		}
		BigDecimal monthDepre;
		// Example: original 12000, no residual or impairment, 60 periods and none used give 12000
		// × 2 / 60 = 400.00, while more than 24 periods remain.
		if (DOUBLE_DECLINING.equals(methodType) && remainPeriods.compareTo(BigDecimal.valueOf(24)) > 0) {
			monthDepre = originalVal.subtract(decVal).subtract(accumDepre).multiply(BigDecimal.valueOf(2))
					.divide(usingPeriods, 2, RoundingMode.HALF_UP);
		} else if (SUM_OF_YEARS.equals(methodType)) {
			// This is the sum of 1 to n: with 60 periods, 60 × 61 / 2 = 1830, so the first period
			// gives 12000 × 60 / 1830 = 393.44.
			BigDecimal sum = usingPeriods.multiply(usingPeriods.add(BigDecimal.ONE)).divide(BigDecimal.valueOf(2));
			monthDepre = depreciable.multiply(remainPeriods).divide(sum, 2, RoundingMode.HALF_UP);
		} else {
			// Spreads what is left evenly: 12000 / 60 = 200.00; double declining also ends up here
			// in its last 24 periods.
			monthDepre = remain.divide(remainPeriods, 2, RoundingMode.HALF_UP);
		}
		// The cap keeps accumDepre plus this amount from passing the depreciable amount.
		return monthDepre.min(remain);
	}

	private static BigDecimal nz(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	/**
	 * 折旧业务数据池：账簿当前期间、折旧方法类型。
	 */
	public class BizInfoPool {
		private long curPeriodId;
		private final Map<Long, String> depreMethodTypes = new HashMap<>();

		public void initBizPool() {
			curPeriodId = assetBook.getLong("curperiod_id");
			// Cleared first, so a repeat call reloads the types instead of mixing in old entries.
			depreMethodTypes.clear();
			// The null filter loads every depreciation method, not only the ones the cards use.
			for (DynamicObject method : QueryServiceHelper.query("fa_depremethod", "id,type", null)) {
				depreMethodTypes.put(method.getLong("id"), method.getString("type"));
			}
		}
	}
}
