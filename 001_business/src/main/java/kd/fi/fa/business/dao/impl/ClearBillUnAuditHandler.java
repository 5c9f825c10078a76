package kd.fi.fa.business.dao.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.model.FaPartClearValue;

/**
 * 清理单反审核：全部清理的财务卡片清空清理期间，部分清理的加回清理金额
 */
public class ClearBillUnAuditHandler implements IBizSetCardDataHandler {

	private final Map<Long, FaPartClearValue> partClearObjs;

	public ClearBillUnAuditHandler(Map<Long, FaPartClearValue> partClearObjs) {
		this.partClearObjs = partClearObjs;
	}

	@Override
	public void handle(DynamicObject card) {
		FaPartClearValue value = partClearObjs == null ? null : partClearObjs.get(card.getLong("id"));
		if (value == null) {
			card.set("clearperiod_id", 0L);
		} else {
			value.addTo(card);
		}
	}

	public Map<Long, FaPartClearValue> getPartClearObjs() {
		return partClearObjs;
	}
}
