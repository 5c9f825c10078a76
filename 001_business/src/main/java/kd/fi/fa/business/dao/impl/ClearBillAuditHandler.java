package kd.fi.fa.business.dao.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.model.FaPartClearValue;

/**
 * 清理单审核：全部清理的财务卡片记清理期间，部分清理的扣减清理金额
 */
public class ClearBillAuditHandler implements IBizSetCardDataHandler {

	private final Object clearPeriodId;
	private final Map<Long, FaPartClearValue> partClearObjs;

	public ClearBillAuditHandler(Object clearPeriodId, Map<Long, FaPartClearValue> partClearObjs) {
		this.clearPeriodId = clearPeriodId;
		this.partClearObjs = partClearObjs;
	}

	@Override
	public void handle(DynamicObject card) {
		FaPartClearValue value = partClearObjs == null ? null : partClearObjs.get(card.getLong("id"));
		if (value == null) {
			card.set("clearperiod_id", clearPeriodId);
		} else {
			value.deductFrom(card);
		}
	}

	public Map<Long, FaPartClearValue> getPartClearObjs() {
		return partClearObjs;
	}
}
