/*
 * Maps permission items to their permission id strings; VIEW is the only item.
 */
package kd.fi.fa.common.util;

/**
 * 权限项
 */
public enum PermissonType {
	VIEW("view");

	private final String permId;

	PermissonType(String permId) {
		this.permId = permId;
	}

	public String getPermId() {
		return permId;
	}
}
