/*
 * The audit variant of ClearBillCardHandler; it adds no behavior, so its type alone marks the
 * audit case.
 */
package kd.fi.fa.business.dao.impl;

import java.util.Map;

import kd.fi.fa.business.model.FaPartClearValue;

/**
 * 清理单审核的卡片处理器
 */
public class ClearBillAuditHandler extends ClearBillCardHandler {

	public ClearBillAuditHandler(Map<Long, FaPartClearValue> partClearObjs) {
		super(partClearObjs);
	}
}
