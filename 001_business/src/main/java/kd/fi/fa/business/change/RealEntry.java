/*
 * Pairs a real-card id with a quantity; Bill2RealEntry holds a list of these, and both fields are
 * null until set.
 */
package kd.fi.fa.business.change;

import java.math.BigDecimal;

/**
 * 源单分录关联的实物卡片及其数量
 */
public class RealEntry {
	private Long realId;
	private BigDecimal qty;

	public Long getRealId() {
		return realId;
	}

	public void setRealId(Long realId) {
		this.realId = realId;
	}

	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}
}
