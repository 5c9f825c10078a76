/*
 * Builds field and select strings by joining parts with a separator. Null parts come out as the
 * text "null", as String.join does.
 */
package kd.fi.fa.common.util;

import java.util.Collection;

/**
 * 字段名拼接工具
 */
public class Fa {

	public static String comma(String... parts) {
		return String.join(",", parts);
	}

	public static String dot(String... parts) {
		return String.join(".", parts);
	}

	/**
	 * 引用属性的id键，如 org → org_id
	 */
	public static String id(String prop) {
		// Example: "realcard" becomes "realcard_id", the key of the referenced object's id.
		return prop + "_id";
	}

	/**
	 * 分隔符在前
	 */
	public static String join(String sep, String... parts) {
		return String.join(sep, parts);
	}

	/**
	 * 分隔符在后
	 */
	public static String join(String[] parts, String sep) {
		return String.join(sep, parts);
	}

	public static String join(Collection<String> items, String sep) {
		return String.join(sep, items);
	}
}
