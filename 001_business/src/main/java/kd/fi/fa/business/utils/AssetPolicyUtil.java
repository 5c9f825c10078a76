/*
 * Finds the asset policy entry that applies to an asset category. Policy entries are loaded for
 * each book's policy and indexed by category long number. A category then takes the entry whose
 * long number is its longest prefix, and getByBookAndCat chains both steps for one book.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Tuple;

/**
 * 资产政策（fa_depresystem）工具
 */
public class AssetPolicyUtil {

	/**
	 * 账簿的资产政策分录
	 * @return 资产政策id → (资产类别长编码, 政策分录行)
	 */
	public static Map<Object, List<Tuple<String, DynamicObject>>> getAssetPolicyInfoByBookIds(List<Long> bookIds) {
		Set<Long> policyIds = QueryServiceHelper.query("fa_assetbook", "depresystem", new QFilter("id", "in", bookIds).toArray())
				.stream().map(v -> v.getLong("depresystem")).collect(Collectors.toSet());
		Map<Object, List<Tuple<String, DynamicObject>>> result = new HashMap<>(policyIds.size());
		for (DynamicObject policy : BusinessDataServiceHelper.loadFromCache("fa_depresystem", new QFilter("id", "in", policyIds).toArray()).values()) {
			List<Tuple<String, DynamicObject>> entries = new ArrayList<>();
			for (DynamicObject row : policy.getDynamicObjectCollection("assetpolicy_entry")) {
				DynamicObject assetCat = row.getDynamicObject("assetcat");
				// Entry rows without a category are left out, so they can never match.
				if (assetCat != null) {
					entries.add(new Tuple<>(assetCat.getString("longnumber"), row));
				}
			}
			result.put(policy.getLong("id"), entries);
		}
		return result;
	}

	/**
	 * 类别长编码以分录类别长编码开头的政策分录，多个时取最明细的一个；没有时返回null
	 */
	public static DynamicObject getByAssetPolicyInfoAndCateLongNumber(String cateLongNumber, List<Tuple<String, DynamicObject>> entries) {
		Tuple<String, DynamicObject> match = null;
		for (Tuple<String, DynamicObject> entry : entries) {
			// indexOf == 0 means a prefix match; the longer prefix wins and a tie keeps the
			// earlier entry. Example: category 01.02.03 against entries 01 and 01.02 picks 01.02.
			if (cateLongNumber != null && cateLongNumber.indexOf(entry.getItem1()) == 0
					&& (match == null || entry.getItem1().length() > match.getItem1().length())) {
				match = entry;
			}
		}
		return match == null ? null : match.getItem2();
	}

	/**
	 * 账簿资产政策中适用于该资产类别的分录；没有时返回null
	 */
	public static DynamicObject getByBookAndCat(Object assetBookId, Object assetCatId) {
		Map<Object, List<Tuple<String, DynamicObject>>> policyInfo =
				getAssetPolicyInfoByBookIds(Collections.singletonList(Long.valueOf(String.valueOf(assetBookId))));
		DynamicObject assetCat = QueryServiceHelper.queryOne("fa_assetcategory", "longnumber", new QFilter("id", "=", assetCatId).toArray());
		if (policyInfo.isEmpty() || assetCat == null) {
			return null;
		}
		// With a single book there is at most one policy, so the first map value is its entry
		// list.
		return getByAssetPolicyInfoAndCateLongNumber(assetCat.getString("longnumber"), policyInfo.values().iterator().next());
	}
}
