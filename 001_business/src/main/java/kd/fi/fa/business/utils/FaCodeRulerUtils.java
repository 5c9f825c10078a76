/*
 * Trims surrounding whitespace from a card's billno or number field.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 编码规则：收回编码前整理卡片上的编码
 */
public class FaCodeRulerUtils {

	public static void dealBillNo(DynamicObject card) {
		trim(card, "billno");
	}

	public static void dealNumber(DynamicObject card) {
		trim(card, "number");
	}

	/**
	 * Null values are left untouched.
	 */
	private static void trim(DynamicObject card, String field) {
		String value = card.getString(field);
		if (value != null) {
			card.set(field, value.trim());
		}
	}
}
