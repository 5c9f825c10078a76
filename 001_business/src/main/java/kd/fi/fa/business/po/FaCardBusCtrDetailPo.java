/*
 * Immutable holder pairing the asset book id with the source entity type of a card business
 * control entry.
 */
package kd.fi.fa.business.po;

/**
 * 卡片业务控制表分录：占用卡片的账簿及单据
 */
public class FaCardBusCtrDetailPo {

	private final Long assetBookId;
	private final String sourceEntityType;

	public FaCardBusCtrDetailPo(Long assetBookId, String sourceEntityType) {
		this.assetBookId = assetBookId;
		this.sourceEntityType = sourceEntityType;
	}

	public Long getAssetBookId() {
		return assetBookId;
	}

	public String getSourceEntityType() {
		return sourceEntityType;
	}
}
