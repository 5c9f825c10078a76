/*
 * Decides whether changing a card field requires depreciation to be recalculated.
 */
package kd.fi.fa.business.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 变动单工具
 */
public class ChangeBillUtils {

	/** 变动后需重新计提折旧的字段（表单标识.字段名） */
	private static final Set<String> ADJUST_DEPRE_FIELDS = new HashSet<>(Arrays.asList(
			"fa_card_fin.originalval", "fa_card_fin.preresidualval", "fa_card_fin.accumdepre",
			"fa_card_fin.decval", "fa_card_fin.preusingamount", "fa_card_fin.depredamount",
			"fa_card_fin.depremethod", "fa_card_real.usestatus"));

	/**
	 * 变动该字段是否影响折旧计提
	 *
	 * @param field 表单标识.字段名，如 fa_card_fin.originalval
	 */
	public static boolean canAdjustDepre(String field) {
		// The lookup lower-cases the input, so FA_CARD_FIN.OriginalVal also matches, and null
		// returns false. Set entries are kept in lower case to match.
		return field != null && ADJUST_DEPRE_FIELDS.contains(field.toLowerCase());
	}
}
