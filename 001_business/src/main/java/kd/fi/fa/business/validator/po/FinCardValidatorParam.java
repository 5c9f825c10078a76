/*
 * Immutable pair of the real card and the fin card that a fin-card check works on. The constructor
 * accepts null for either one.
 */
package kd.fi.fa.business.validator.po;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 财务卡片校验参数：实物卡片（可能为空）与财务卡片
 */
public class FinCardValidatorParam {
	private final DynamicObject realCard;
	private final DynamicObject finCard;

	public FinCardValidatorParam(DynamicObject realCard, DynamicObject finCard) {
		this.realCard = realCard;
		this.finCard = finCard;
	}

	public DynamicObject getRealCard() {
		return realCard;
	}

	public DynamicObject getFinCard() {
		return finCard;
	}
}
