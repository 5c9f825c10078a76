/*
 * Small helpers for array emptiness, copying named fields between objects, and merging two-level
 * maps.
 */
package kd.fi.fa.business.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 通用工具
 */
public class FaCommonUtils {

	public static boolean isEmpty(Object[] arr) {
		return arr == null || arr.length == 0;
	}

	public static void copyField(DynamicObject dest, DynamicObject src, String[] fields) {
		for (String field : fields) {
			dest.set(field, src.get(field));
		}
	}

	/**
	 * 深度合并：外层键相同时合并内层map
	 */
	public static Map<Long, Map<Long, Long>> mergeMap(Map<Long, Map<Long, Long>> a, Map<Long, Map<Long, Long>> b) {
		return merge(a, b);
	}

	public static Map<String, Map<Long, Long>> mergeMap2(Map<String, Map<Long, Long>> a, Map<String, Map<Long, Long>> b) {
		return merge(a, b);
	}

	private static <K> Map<K, Map<Long, Long>> merge(Map<K, Map<Long, Long>> a, Map<K, Map<Long, Long>> b) {
		// The first map is changed in place and returned; a new map is made only when it is null.
		Map<K, Map<Long, Long>> result = a == null ? new HashMap<>() : a;
		if (b != null) {
			// Inner entries from b overwrite equal keys in a. For example, {1:{10:5}} and
			// {1:{10:6,11:7}} give {1:{10:6,11:7}}.
			b.forEach((k, v) -> result.computeIfAbsent(k, x -> new HashMap<>()).putAll(v));
		}
		return result;
	}
}
