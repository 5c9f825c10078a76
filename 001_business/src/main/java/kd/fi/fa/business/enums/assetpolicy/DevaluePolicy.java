/*
 * Enum of asset policy impairment settings, each holding its stored code.
 */
package kd.fi.fa.business.enums.assetpolicy;

/**
 * 资产政策的减值策略（decpolicy）
 */
public enum DevaluePolicy {
	/** 不减值 */
	NOT_DEVALUE("1");

	private final String value;

	DevaluePolicy(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
