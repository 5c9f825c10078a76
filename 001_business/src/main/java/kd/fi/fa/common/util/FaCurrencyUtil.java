/*
 * Rounds and checks amounts against a currency's amtprecision; a null currency or a null amount
 * skips both.
 */
package kd.fi.fa.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 币别精度工具
 */
public class FaCurrencyUtil {

	/**
	 * 按币别金额精度四舍五入；无币别时原值返回
	 */
	public static BigDecimal parseByCurAmtPrecision(DynamicObject currency, BigDecimal amount) {
		if (currency == null || amount == null) {
			return amount;
		}
		// HALF_UP with precision 2 turns 428.5714 into 428.57 and 1.005 into 1.01.
		return amount.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP);
	}

	/**
	 * 金额小数位（去掉末尾0）不超过币别金额精度时返回true
	 */
	public static boolean checkPrecisionByCurAmtPrecision(DynamicObject currency, BigDecimal amount) {
		if (currency == null || amount == null) {
			return true;
		}
		// Trailing zeros are ignored: 1.2300 counts as scale 2, and 100 strips to scale -2, which
		// passes any precision of 0 or more.
		return amount.stripTrailingZeros().scale() <= currency.getInt("amtprecision");
	}
}
