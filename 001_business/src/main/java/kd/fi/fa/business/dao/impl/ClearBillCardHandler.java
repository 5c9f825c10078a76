/*
 * The shared base of the clear-bill handlers. It holds the partial-clear values keyed by Long, and
 * its subclasses differ only by type.
 */
package kd.fi.fa.business.dao.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.model.FaPartClearValue;

/**
 * 清理单审核、反审核的卡片处理器：财务卡片数据访问按子类型只更新部分清理的卡片（getPartClearObjs 的键），本身不改写卡片
 */
public abstract class ClearBillCardHandler implements IBizSetCardDataHandler {

	private final Map<Long, FaPartClearValue> partClearObjs;

	protected ClearBillCardHandler(Map<Long, FaPartClearValue> partClearObjs) {
		this.partClearObjs = partClearObjs;
	}

	/**
	 * Left empty, so passing this handler to a copy or restore writes nothing onto the card.
	 */
	@Override
	public void handle(DynamicObject card) {
	}

	/**
	 * Returns the map given to the constructor, not a copy.
	 */
	public Map<Long, FaPartClearValue> getPartClearObjs() {
		return partClearObjs;
	}
}
