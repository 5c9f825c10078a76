package kd.fi.fa.business.model;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 部分清理的值：财务卡片字段 -> 本次清理的金额
 */
public class FaPartClearValue {

	private final Map<String, BigDecimal> clearValues;

	public FaPartClearValue(Map<String, BigDecimal> clearValues) {
		this.clearValues = clearValues;
	}

	/** 清理审核：从卡片上扣减清理金额 */
	public void deductFrom(DynamicObject finCard) {
		clearValues.forEach((field, value) -> finCard.set(field, finCard.getBigDecimal(field).subtract(value)));
	}

	/** 清理反审核：把清理金额加回卡片 */
	public void addTo(DynamicObject finCard) {
		clearValues.forEach((field, value) -> finCard.set(field, finCard.getBigDecimal(field).add(value)));
	}
}
