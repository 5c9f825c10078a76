// Stand-in for the host platform: the parameters a base-data or bill form is shown with (its pk).
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
	private static final long serialVersionUID = 1L;
	private Object pkId;

	public Object getPkId() { return pkId; }

	public void setPkId(Object pkId) { this.pkId = pkId; }
}
