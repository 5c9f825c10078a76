/*
 * Issues and takes back numbers for one entity and organization. getNumber reuses the smallest
 * recycled number first and deletes it from the recycle table. Otherwise it increments and saves
 * the sequence row, creating the row if none exists. The instance holds the data entity's type
 * name and the org id for getNumber, but recycleNumber uses its own entity and org arguments
 * instead.
 */
package kd.fi.fa.business.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 编码规则服务：按实体和组织发放编码（前缀 + 6位流水号），收回的编码优先再发放。
 * 流水号存于 fa_coderule_seq，收回的编码存于 fa_coderule_recycle。
 */
public class CodeRuleService {

	private final String entityNumber;
	private final String orgId;

	private CodeRuleService(String entityNumber, String orgId) {
		this.entityNumber = entityNumber;
		this.orgId = orgId;
	}

	public static CodeRuleService getInstance(DynamicObject dataEntity, String orgId) {
		return new CodeRuleService(dataEntity.getDataEntityType().getName(), orgId);
	}

	public String getNumber() {
		QFilter[] filters = filters(entityNumber, orgId);
		DynamicObject[] recycled = BusinessDataServiceHelper.load("fa_coderule_recycle", "id,number", filters);
		if (recycled.length > 0) {
			DynamicObject min = recycled[0];
			for (DynamicObject row : recycled) {
				// This is string order, which matches numeric order while every number has the
				// same prefix and six digits.
				if (row.getString("number").compareTo(min.getString("number")) < 0) {
					min = row;
				}
			}
			// The row is deleted before the number is returned, so it cannot be handed out a
			// second time.
			DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fa_coderule_recycle"), new Object[] {min.getPkValue()});
			return min.getString("number");
		}
		DynamicObject[] seqs = BusinessDataServiceHelper.load("fa_coderule_seq", "id,entitynum,orgid,seq", filters);
		DynamicObject seq;
		// No sequence row exists yet for this entity and org, so a new one is built here and saved
		// below.
		if (seqs.length == 0) {
			seq = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_coderule_seq"));
			seq.set("entitynum", entityNumber);
			seq.set("orgid", orgId);
		} else {
			seq = seqs[0];
		}
		// Example: a stored seq of 41 becomes 42, is saved, and yields CHANGEDEPT-000042 for
		// fa_change_dept.
		int next = seq.getInt("seq") + 1;
		seq.set("seq", next);
		SaveServiceHelper.save(new DynamicObject[] {seq});
		// %06d pads to at least six digits; past 999999 the number simply grows longer.
		return prefix(entityNumber) + String.format("%06d", next);
	}

	/** 收回编码：只收回本规则发放格式的编码，已在待发放中的不重复收回 */
	public boolean recycleNumber(String entityNumber, DynamicObject dataEntity, String orgId, String number) {
		// A blank number, or one without this entity's prefix, is not taken back.
		if (StringUtils.isBlank(number) || !number.startsWith(prefix(entityNumber))) {
			return false;
		}
		QFilter[] filters = filters(entityNumber, orgId);
		// filters holds entity then org; adding the number narrows the check to this exact number.
		if (QueryServiceHelper.queryOne("fa_coderule_recycle", "id", new QFilter[] {filters[0], filters[1], new QFilter("number", "=", number)}) != null) {
			return false;
		}
		DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_coderule_recycle"));
		row.set("entitynum", entityNumber);
		row.set("orgid", orgId);
		row.set("number", number);
		SaveServiceHelper.save(new DynamicObject[] {row});
		return true;
	}

	private static QFilter[] filters(String entityNumber, String orgId) {
		return new QFilter[] {new QFilter("entitynum", "=", entityNumber), new QFilter("orgid", "=", orgId)};
	}

	/** fa_change_dept -> CHANGEDEPT- */
	private static String prefix(String entityNumber) {
		// Only a leading fa_ is cut off; the remaining underscores are dropped before upper-casing
		// and appending the hyphen.
		return entityNumber.replaceFirst("^fa_", "").replace("_", "").toUpperCase() + "-";
	}
}
