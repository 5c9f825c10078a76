/*
 * Decides whether a change item affects depreciation. It joins the item's topic and number into a
 * field path, e.g. fa_card_fin.originalval, and asks ChangeBillUtils.canAdjustDepre.
 */
package kd.fi.fa.business.validator.changeitem;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.utils.ChangeBillUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 资产变更项目选择校验
 */
public class ChangeItemSelectValidator {

	/**
	 * 变更项目是否影响折旧重算
	 *
	 * @param changeItem 资产变更项目（number：卡片字段，topic：卡片表单标识）
	 */
	public static boolean isDepreChangeItem(DynamicObject changeItem) {
		return ChangeBillUtils.canAdjustDepre(Fa.dot(changeItem.getString("topic"), changeItem.getString("number")));
	}
}
