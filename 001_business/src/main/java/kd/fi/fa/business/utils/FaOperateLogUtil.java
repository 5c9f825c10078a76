/*
 * Writes one fa_operatelog row per call, stamped with the current user and the present time, and
 * saves it at once.
 */
package kd.fi.fa.business.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 操作日志：记录到 fa_operatelog（业务对象、组织、操作、描述、操作人、时间）
 */
public class FaOperateLogUtil {

	/**
	 * @param orgId 组织，为空时取当前组织
	 */
	public static void addLog(String entityNumber, Long orgId, String opName, String opDescription) {
		RequestContext ctx = RequestContext.get();
		DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_operatelog"));
		log.set("entitynum", entityNumber);
		// A null orgId falls back to the org of the current request context.
		log.set("org_id", orgId == null ? ctx.getOrgId() : orgId);
		log.set("opname", opName);
		log.set("opdescription", opDescription);
		log.set("user_id", ctx.getCurrUserId());
		log.set("optime", new Date());
		// Each call issues its own save of a one-element array.
		SaveServiceHelper.save(new DynamicObject[] {log});
	}
}
