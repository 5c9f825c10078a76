package kd.fi.fa.business.depretask;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 折旧预测：按卡片的折旧方法，从账簿当前期间起逐期推算折旧（不保存）。
 */
public class DailyDepreImpl {

	/** 折旧方法类型：双倍余额递减法、年数总和法、工作量法；其余按平均年限法 */
	private static final String DOUBLE_DECLINING = "2";
	private static final String SUM_OF_YEARS = "3";
	private static final String WORKLOAD = "5";

	/**
	 * 预测仍需计提折旧（isneeddepre）的当前卡片到某期间的折旧。账簿当前期间尚未计提，从它起逐期计提，跨年时本年累计折旧清零；
	 * 工作量法卡片不预测。
	 *
	 * @param period 预测到的期间（bd_period）
	 * @param eachPeriod 为 true 时返回每个预测期间的数据，否则只返回最后一期
	 * @param includePeriod 为 true 时含 period 本期的折旧，否则推算到其上一期
	 * @return 卡片编码 -> 期间ID -> {number, netamount, monthdepre, addupyeardepre, accumdepre}
	 */
	public Map<String, Map<String, Map<String, Object>>> predictPeriodDepe(long orgId, long depreUseId, DynamicObject period,
			boolean eachPeriod, boolean includePeriod, Set<String> cardNumbers) {
		DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "curperiod.begindate begindate,periodtype",
				new QFilter[] {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)});
		QFilter[] periodFilters = {new QFilter("periodtype", "=", book.getLong("periodtype")), new QFilter("isadjustperiod", "=", false),
				new QFilter("begindate", ">=", book.getDate("begindate")),
				new QFilter("begindate", includePeriod ? "<=" : "<", period.getDate("begindate"))};
		DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,periodyear", periodFilters, "begindate");
		QFilter[] cardFilters = {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId), new QFilter("number", "in", cardNumbers),
				new QFilter("endperiod", "=", 99999999999L), new QFilter("isneeddepre", "=", true)};
		DynamicObjectCollection cards = QueryServiceHelper.query("fa_card_fin", "number,depremethod.type methodtype,originalval,"
				+ "preresidualval,decval,monthdepre,addupyeardepre,accumdepre,preusingamount,depredamount", cardFilters);
		Map<String, Map<String, Map<String, Object>>> result = new HashMap<>(cards.size());
		for (DynamicObject card : cards) {
			// 卡片的累计折旧含当前期间已算的本期折旧，先扣除
			BigDecimal monthDepre = nz(card.getBigDecimal("monthdepre"));
			BigDecimal accumDepre = nz(card.getBigDecimal("accumdepre")).subtract(monthDepre);
			BigDecimal yearDepre = nz(card.getBigDecimal("addupyeardepre")).subtract(monthDepre);
			BigDecimal depredAmount = nz(card.getBigDecimal("depredamount"));
			int year = periods.isEmpty() ? 0 : periods.get(0).getInt("periodyear");
			Map<String, Map<String, Object>> periodData = new LinkedHashMap<>();
			for (int i = 0; i < periods.size(); i++) {
				DynamicObject p = periods.get(i);
				if (p.getInt("periodyear") != year) {
					year = p.getInt("periodyear");
					yearDepre = BigDecimal.ZERO;
				}
				monthDepre = calcMonthDepre(card, accumDepre, depredAmount);
				accumDepre = accumDepre.add(monthDepre);
				yearDepre = yearDepre.add(monthDepre);
				depredAmount = depredAmount.add(BigDecimal.ONE);
				if (eachPeriod || i == periods.size() - 1) {
					Map<String, Object> data = new HashMap<>(8);
					data.put("number", card.getString("number"));
					data.put("netamount", nz(card.getBigDecimal("originalval")).subtract(accumDepre).subtract(nz(card.getBigDecimal("decval"))));
					data.put("monthdepre", monthDepre);
					data.put("addupyeardepre", yearDepre);
					data.put("accumdepre", accumDepre);
					periodData.put(p.getString("id"), data);
				}
			}
			result.put(card.getString("number"), periodData);
		}
		return result;
	}

	/**
	 * 一期折旧额。应计折旧额 = 原值 - 预计净残值 - 减值准备 - 期初累计折旧，剩余期间 = 预计使用期间 - 已折旧期间：
	 * 平均年限法 = 应计折旧额 / 剩余期间；双倍余额递减法 = (原值 - 减值准备 - 期初累计折旧) × 2 / 预计使用期间，
	 * 最后 24 期改按平均年限法；年数总和法 = (原值 - 预计净残值 - 减值准备) × 剩余期间 / 期间数总和。不超过应计折旧额。
	 */
	private static BigDecimal calcMonthDepre(DynamicObject card, BigDecimal accumDepre, BigDecimal depredAmount) {
		String methodType = card.getString("methodtype");
		BigDecimal originalVal = nz(card.getBigDecimal("originalval"));
		BigDecimal decVal = nz(card.getBigDecimal("decval"));
		BigDecimal depreciable = originalVal.subtract(nz(card.getBigDecimal("preresidualval"))).subtract(decVal);
		BigDecimal remain = depreciable.subtract(accumDepre);
		BigDecimal usingPeriods = nz(card.getBigDecimal("preusingamount"));
		BigDecimal remainPeriods = usingPeriods.subtract(depredAmount);
		if (WORKLOAD.equals(methodType) || remainPeriods.signum() <= 0 || remain.signum() <= 0) {
			return BigDecimal.ZERO;
		}
		BigDecimal monthDepre;
		if (DOUBLE_DECLINING.equals(methodType) && remainPeriods.compareTo(BigDecimal.valueOf(24)) > 0) {
			monthDepre = originalVal.subtract(decVal).subtract(accumDepre).multiply(BigDecimal.valueOf(2))
					.divide(usingPeriods, 2, RoundingMode.HALF_UP);
		} else if (SUM_OF_YEARS.equals(methodType)) {
			BigDecimal sum = usingPeriods.multiply(usingPeriods.add(BigDecimal.ONE)).divide(BigDecimal.valueOf(2));
			monthDepre = depreciable.multiply(remainPeriods).divide(sum, 2, RoundingMode.HALF_UP);
		} else {
			monthDepre = remain.divide(remainPeriods, 2, RoundingMode.HALF_UP);
		}
		return monthDepre.min(remain);
	}

	private static BigDecimal nz(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
