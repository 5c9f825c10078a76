/*
 * Resolves which real card version is in force for a master id in a period. getCardVerisons groups
 * fa_card_version rows by masterid, and getTargetRealcardId relies on their ascending bizperiod
 * order when scanning.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 资产版本：某期间起实物卡片（masterid）对应的实物卡片版本
 */
public class FaCardVersionUtils {

	/** 按masterid分组的资产版本，每组按业务期间升序 */
	public static Map<Long, List<DynamicObject>> getCardVerisons(Long orgId, Long depreUseId, Set<Long> masterIds) {
		Map<Long, List<DynamicObject>> result = new HashMap<>(masterIds.size());
		QFilter[] filters = new QFilter[] {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId),
				new QFilter("masterid", "in", masterIds)};
		// Sorted by bizperiod, so each group list ends up in ascending order.
		for (DynamicObject version : QueryServiceHelper.query("fa_card_version", "bizperiod,masterid,realcard", filters, "bizperiod")) {
			result.computeIfAbsent(version.getLong("masterid"), k -> new ArrayList<>()).add(version);
		}
		return result;
	}

	/**
	 * 期间生效的实物卡片版本：业务期间不晚于该期间的最新版本；该期间早于所有版本时取最早的版本；
	 * 没有版本时取该masterid的当前实物卡片
	 */
	public static Long getTargetRealcardId(Long masterId, Long periodId, Map<Long, List<DynamicObject>> versions) {
		List<DynamicObject> list = versions.getOrDefault(masterId, Collections.emptyList());
		DynamicObject target = list.isEmpty() ? null : list.get(0);
		// The last version with bizperiod <= periodId wins. Example: versions at 3, 7 and 12 give
		// 7 for period 8, and the first one, 3, for period 2.
		for (DynamicObject version : list) {
			if (version.getLong("bizperiod") <= periodId) {
				target = version;
			}
		}
		if (target != null) {
			return target.getLong("realcard");
		}
		DynamicObject real = QueryServiceHelper.queryOne("fa_card_real", "id",
				new QFilter[] {new QFilter("masterid", "=", masterId), new QFilter("isbak", "=", false)});
		// With no versions and no current real card, the master id itself is returned.
		return real == null ? masterId : real.getLong("id");
	}
}
