/*
 * Deletes the fa_share rows whose entitynum and dataid match the given cards, so removed cards
 * leave no share record behind.
 */
package kd.fi.fa.business.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 共享机制：卡片删除时释放其共享记录
 */
public class FaShareOpUtils {

	public static void deleteFaShare(List<DynamicObject> cards, String entityNumber) {
		// Empty input returns before an empty "in" filter is built or delete is called.
		if (cards.isEmpty()) {
			return;
		}
		List<Object> ids = cards.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
		DeleteServiceHelper.delete("fa_share", new QFilter[] {new QFilter("entitynum", "=", entityNumber), new QFilter("dataid", "in", ids)});
	}
}
