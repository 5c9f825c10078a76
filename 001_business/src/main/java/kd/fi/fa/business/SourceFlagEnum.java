/*
 * Ways a real card came into being; getName returns the constant's own name.
 */
package kd.fi.fa.business;

/**
 * 实物卡片来源标识，按名称存储（fa_card_real.sourceflag）
 */
public enum SourceFlagEnum {
	PURCHASE, INITIAL, IMPORT, SPLIT, DISPATCH, INVENTORYPROFIT, INITLEASECONTRACT, LEASECONTRACT;

	/**
	 * 存储值
	 */
	public String getName() {
		return name();
	}
}
