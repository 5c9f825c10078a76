/*
 * A single-method callback, so a lambda can serve as the card-writing step.
 */
package kd.fi.fa.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 卡片数据处理器：复制或还原卡片时，把业务单据的值写到卡片上
 */
@FunctionalInterface
public interface IBizSetCardDataHandler {

	void handle(DynamicObject card);
}
