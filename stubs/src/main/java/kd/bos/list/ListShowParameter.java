// Stand-in for the host platform: the parameters a list (or a picker, "look-up") is shown with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	private static final long serialVersionUID = 1L;
	private boolean lookUp;
	private final ListFilterParameter listFilterParameter = new ListFilterParameter();

	public boolean isLookUp() { return lookUp; }

	public void setLookUp(boolean lookUp) { this.lookUp = lookUp; }

	public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
}
