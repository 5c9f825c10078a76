/*
 * Derives card amounts from other card fields. The two setters read and write through IObjWrapper,
 * while the rate method reads a DynamicObject directly.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 财务卡片金额计算
 */
public class FinCardCalc {

	/**
	 * 净值 = 原值 - 累计折旧
	 */
	public static void setNetWorth(IObjWrapper card) {
		// Unlike getNetResidualValRate, nothing here checks for null, so every amount read must be
		// present.
		card.set("networth", card.getBigDecimal("originalval").subtract(card.getBigDecimal("accumdepre")));
	}

	/**
	 * 净额 = 原值 - 累计折旧 - 减值准备
	 */
	public static void setNetAmount(IObjWrapper card) {
		card.set("netamount", card.getBigDecimal("originalval").subtract(card.getBigDecimal("accumdepre")).subtract(card.getBigDecimal("decval")));
	}

	/**
	 * 净残值率（百分数，保留 2 位小数） = 预计净残值 / 原值 × 100；原值为 0 时为 0。
	 *
	 * @param finCard 财务卡片（originalval、preresidualval）
	 */
	public static BigDecimal getNetResidualValRate(DynamicObject finCard, boolean percent) {
		BigDecimal originalVal = finCard.getBigDecimal("originalval");
		BigDecimal preResidualVal = finCard.getBigDecimal("preresidualval");
		// A zero original value returns 0 instead of dividing by zero.
		if (originalVal == null || originalVal.signum() == 0 || preResidualVal == null) {
			return BigDecimal.ZERO;
		}
		// Example: residual 500 and original 12000 give 50000 / 12000 = 4.1666…, which rounds
		// half-up to 4.17.
		return preResidualVal.multiply(BigDecimal.valueOf(100)).divide(originalVal, 2, RoundingMode.HALF_UP);
	}
}
