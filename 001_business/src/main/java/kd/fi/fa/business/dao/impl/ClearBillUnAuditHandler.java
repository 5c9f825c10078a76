/*
 * The unaudit variant of ClearBillCardHandler; it adds no behavior, so its type alone marks the
 * unaudit case.
 */
package kd.fi.fa.business.dao.impl;

import java.util.Map;

import kd.fi.fa.business.model.FaPartClearValue;

/**
 * 清理单反审核的卡片处理器
 */
public class ClearBillUnAuditHandler extends ClearBillCardHandler {

	public ClearBillUnAuditHandler(Map<Long, FaPartClearValue> partClearObjs) {
		super(partClearObjs);
	}
}
