/*
 * Records one changed field, the form it belongs to, and its values before and after the change.
 * The values are untyped Objects, so readers must cast them to the field's real type.
 */
package kd.fi.fa.business.change;

/**
 * 变动单字段变动分录：变动的字段（表单标识.字段名）及其变动前后的值
 */
public class FieldEntry {
	/**
	 * Accessed through getFiledName and setFiledName, spelled as the field is.
	 */
	private String filedName;
	private String formMeta;
	private Object beforeValue;
	private Object afterValue;

	public String getFiledName() {
		return filedName;
	}

	public void setFiledName(String filedName) {
		this.filedName = filedName;
	}

	public String getFormMeta() {
		return formMeta;
	}

	public void setFormMeta(String formMeta) {
		this.formMeta = formMeta;
	}

	public Object getBeforeValue() {
		return beforeValue;
	}

	public void setBeforeValue(Object beforeValue) {
		this.beforeValue = beforeValue;
	}

	public Object getAfterValue() {
		return afterValue;
	}

	public void setAfterValue(Object afterValue) {
		this.afterValue = afterValue;
	}
}
