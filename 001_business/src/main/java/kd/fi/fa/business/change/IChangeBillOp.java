package kd.fi.fa.business.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.model.FaCard;

/**
 * 变动单操作：按变动前后的卡片更新或恢复卡片属性
 */
public interface IChangeBillOp {

	/** 更新卡片属性 */
	void updateCardByJson(FaCard current, FaCard previous, DynamicObject card);

	/** 根据变动单恢复卡片 */
	void restoreCardByJson(FaCard current, FaCard previous, DynamicObject card);
}
