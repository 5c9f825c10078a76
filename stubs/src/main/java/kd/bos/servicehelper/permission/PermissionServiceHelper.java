// Stand-in for the host platform: permissions. The current user may use the orgs named in system property
// kd.perm.orgs (comma list); when it is unset, all orgs in bos_org (all-org permission).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
	public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityId, String permItemId) {
		String orgs = System.getProperty("kd.perm.orgs");
		List<Long> ids = new ArrayList<>();
		if (orgs == null) {
			for (DynamicObject o : QueryServiceHelper.query("bos_org", "id", null)) ids.add(o.getLong("id"));
			return new HasPermOrgResult(ids, true);
		}
		for (String s : orgs.split(",")) if (!s.isBlank()) ids.add(Long.parseLong(s.trim()));
		return new HasPermOrgResult(ids, false);
	}
}
