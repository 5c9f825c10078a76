/*
 * Collects the leaf orgs of one org view in bos_org_structure. It can first widen the given orgs
 * to all their descendants, one level at a time.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织权限工具
 */
public class FaPermissionUtils {

	/**
	 * 组织视图（如"09"资产视图，bos_org_structure）中的叶子组织
	 * @param includeSub 是否连同下级组织一起取；否则只取给定组织中的叶子节点
	 */
	public static List<Long> getLeafOrgs(boolean includeSub, List<Long> orgIds, String viewNumber) {
		// Copied, so the caller's list is untouched and duplicate ids collapse.
		Set<Long> orgs = new HashSet<>(orgIds);
		Set<Long> level = orgs;
		// Breadth-first walk: each pass fetches the children of the previous level and keeps only
		// orgs not yet seen. The walk stops when a pass finds none, so a loop in the parent links
		// cannot repeat forever.
		while (includeSub && !level.isEmpty()) {
			level = new HashSet<>(queryOrgs(new QFilter("view", "=", viewNumber), new QFilter("parent", "in", level)));
			level.removeAll(orgs);
			orgs.addAll(level);
		}
		// The final filter keeps only leaf rows of the view among the collected orgs.
		return queryOrgs(new QFilter("view", "=", viewNumber), new QFilter("org", "in", orgs), new QFilter("isleaf", "=", true));
	}

	private static List<Long> queryOrgs(QFilter... filters) {
		List<Long> orgs = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org", filters)) {
			orgs.add(row.getLong("org"));
		}
		return orgs;
	}
}
