/*
 * Forecasts depreciation for current card versions over the asset book's open periods, without
 * saving anything. It reads the book's current period and period type and selects the
 * non-adjustment periods up to the target period in date order. It then walks those periods for
 * each card, feeding the running accumulated depreciation and period count back into
 * DepreBook.calcMonthDepre at each step. Results are nested maps keyed by card number and then by
 * period id.
 */
package kd.fi.fa.business.depretask;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.depreciation.DepreBook;
import kd.fi.fa.business.utils.FaBizUtils;

/**
 * 折旧预测：按卡片的折旧方法，从账簿当前期间起逐期推算折旧（不保存）。
 */
public class DailyDepreImpl {

	/**
	 * 预测仍需计提折旧（isneeddepre）的当前卡片到某期间的折旧。账簿当前期间尚未计提，从它起逐期计提，跨年时本年累计折旧清零；
	 * 工作量法卡片不预测折旧（各期折旧为 0）。
	 *
	 * @param period 预测到的期间（bd_period）
	 * @param eachPeriod 为 true 时返回每个预测期间的数据，否则只返回最后一期
	 * @param includePeriod 为 true 时含 period 本期的折旧，否则推算到其上一期
	 * @return 卡片编码 -> 期间ID -> {number, netamount, monthdepre, addupyeardepre, accumdepre}
	 */
	public Map<String, Map<String, Map<String, Object>>> predictPeriodDepe(long orgId, long depreUseId, DynamicObject period,
			boolean eachPeriod, boolean includePeriod, Set<String> cardNumbers) {
		DynamicObject book = FaBizUtils.getAsstBookByOrgAndDepreuse(orgId, depreUseId, "curperiod.begindate begindate,periodtype");
		// Periods start at the book's current period begin date. includePeriod switches the upper
		// bound between <= and <, so a target equal to the current period with includePeriod false
		// yields no periods.
		QFilter[] periodFilters = {new QFilter("periodtype", "=", book.getLong("periodtype")), new QFilter("isadjustperiod", "=", false),
				new QFilter("begindate", ">=", book.getDate("begindate")),
				new QFilter("begindate", includePeriod ? "<=" : "<", period.getDate("begindate"))};
		DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,periodyear", periodFilters, "begindate");
		// An endperiod of 99999999999 picks each card's open-ended current version.
		QFilter[] cardFilters = {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId), new QFilter("number", "in", cardNumbers),
				new QFilter("endperiod", "=", 99999999999L), new QFilter("isneeddepre", "=", true)};
		DynamicObjectCollection cards = QueryServiceHelper.query("fa_card_fin", "number,depremethod.type methodtype,originalval,"
				+ "preresidualval,decval,monthdepre,addupyeardepre,accumdepre,preusingamount,depredamount", cardFilters);
		Map<String, Map<String, Map<String, Object>>> result = new HashMap<>(cards.size());
		for (DynamicObject card : cards) {
			// 卡片的累计折旧含当前期间已算的本期折旧，先扣除
			BigDecimal monthDepre = nz(card.getBigDecimal("monthdepre"));
			// Example: accumdepre 1000 and monthdepre 100 start the loop at 900, so the first
			// forecast period recomputes the current period instead of counting it twice.
			BigDecimal accumDepre = nz(card.getBigDecimal("accumdepre")).subtract(monthDepre);
			BigDecimal yearDepre = nz(card.getBigDecimal("addupyeardepre")).subtract(monthDepre);
			BigDecimal depredAmount = nz(card.getBigDecimal("depredamount"));
			// Seeded from the first period so the first iteration does not reset the year-to-date
			// figure.
			int year = periods.isEmpty() ? 0 : periods.get(0).getInt("periodyear");
			Map<String, Map<String, Object>> periodData = new LinkedHashMap<>();
			for (int i = 0; i < periods.size(); i++) {
				DynamicObject p = periods.get(i);
				// When the loop crosses into a new year, year-to-date depreciation restarts from
				// zero before this period's amount is added.
				if (p.getInt("periodyear") != year) {
					year = p.getInt("periodyear");
					yearDepre = BigDecimal.ZERO;
				}
				monthDepre = DepreBook.calcMonthDepre(card, card.getString("methodtype"), accumDepre, depredAmount);
				accumDepre = accumDepre.add(monthDepre);
				yearDepre = yearDepre.add(monthDepre);
				// Each forecast period adds one to depredamount, which the next calcMonthDepre
				// call receives.
				depredAmount = depredAmount.add(BigDecimal.ONE);
				if (eachPeriod || i == periods.size() - 1) {
					Map<String, Object> data = new HashMap<>(8);
					data.put("number", card.getString("number"));
					// Net value is original value minus accumulated depreciation minus decval, for
					// example 10000 - 3000 - 500 = 6500.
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

	private static BigDecimal nz(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
