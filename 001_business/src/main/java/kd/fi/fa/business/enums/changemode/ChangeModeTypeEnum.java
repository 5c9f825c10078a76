/*
 * Enum of change mode types whose stored values equal their constant names.
 */
package kd.fi.fa.business.enums.changemode;

/**
 * 变动方式类型（fa_changemode.type）
 */
public enum ChangeModeTypeEnum {
	ADD("ADD"), REDUCE("REDUCE");

	private final String value;

	ChangeModeTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
