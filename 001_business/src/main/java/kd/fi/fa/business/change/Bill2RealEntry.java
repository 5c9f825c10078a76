/*
 * Carries one source-bill entry: its bill id, type, number and entry id, its verified amounts and
 * quantities, and the purchase bill entry it comes from. It also holds the real cards the entry
 * maps to, each paired with a quantity in a RealEntry. Several fields are write-only here; only
 * verifyamount, e_verifyamount, realQty and realEntrys have getters. Every field stays null until
 * its setter runs.
 */
package kd.fi.fa.business.change;

import java.math.BigDecimal;
import java.util.List;

/**
 * 源单（核销记录）分录与其关联的采购单分录、实物卡片
 */
public class Bill2RealEntry {
	private Long billid;
	private String billType;
	private String billNo;
	private Long billentryid;
	private BigDecimal verifyamount;
	private BigDecimal verifyqty;
	private BigDecimal e_verifyamount;
	private BigDecimal e_verifyqty;
	private BigDecimal realQty;
	private String purBillNo;
	private Long purEntryId;
	/**
	 * getRealEntrys returns this same list object, so changes made through it show up in this
	 * entry.
	 */
	private List<RealEntry> realEntrys;

	public void setBillid(Long billid) {
		this.billid = billid;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public void setBillentryid(Long billentryid) {
		this.billentryid = billentryid;
	}

	public BigDecimal getVerifyamount() {
		return verifyamount;
	}

	public void setVerifyamount(BigDecimal verifyamount) {
		this.verifyamount = verifyamount;
	}

	public void setVerifyqty(BigDecimal verifyqty) {
		this.verifyqty = verifyqty;
	}

	public BigDecimal getE_verifyamount() {
		return e_verifyamount;
	}

	public void setE_verifyamount(BigDecimal e_verifyamount) {
		this.e_verifyamount = e_verifyamount;
	}

	public void setE_verifyqty(BigDecimal e_verifyqty) {
		this.e_verifyqty = e_verifyqty;
	}

	public BigDecimal getRealQty() {
		return realQty;
	}

	public void setRealQty(BigDecimal realQty) {
		this.realQty = realQty;
	}

	public void setPurBillNo(String purBillNo) {
		this.purBillNo = purBillNo;
	}

	public void setPurEntryId(Long purEntryId) {
		this.purEntryId = purEntryId;
	}

	public List<RealEntry> getRealEntrys() {
		return realEntrys;
	}

	public void setRealEntrys(List<RealEntry> realEntrys) {
		this.realEntrys = realEntrys;
	}
}
