/*
 * Carries one change-bill entry: ids of the real card, its financial card and the depreciation
 * use, the ids named current and basecurrent, a reason, and the FieldEntry list of changed fields.
 * It is a plain bean with no checks, and every field is null until set.
 */
package kd.fi.fa.business.change;

import java.util.List;

/**
 * 变动单分录：一张实物卡片在一个折旧用途下的财务卡片及其字段变动
 */
public class ChangeBillEntry {
	private Long realCard;
	private Long finCard;
	private Long depreuse;
	private Long current;
	private Long basecurrent;
	private String reason;
	/**
	 * Held by reference, so edits to the list returned by the getter change this entry too.
	 */
	private List<FieldEntry> fieldEntryList;

	public Long getRealCard() {
		return realCard;
	}

	public void setRealCard(Long realCard) {
		this.realCard = realCard;
	}

	public Long getFinCard() {
		return finCard;
	}

	public void setFinCard(Long finCard) {
		this.finCard = finCard;
	}

	public Long getDepreuse() {
		return depreuse;
	}

	public void setDepreuse(Long depreuse) {
		this.depreuse = depreuse;
	}

	public Long getCurrent() {
		return current;
	}

	public void setCurrent(Long current) {
		this.current = current;
	}

	public Long getBasecurrent() {
		return basecurrent;
	}

	public void setBasecurrent(Long basecurrent) {
		this.basecurrent = basecurrent;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public List<FieldEntry> getFieldEntryList() {
		return fieldEntryList;
	}

	public void setFieldEntryList(List<FieldEntry> fieldEntryList) {
		this.fieldEntryList = fieldEntryList;
	}
}
