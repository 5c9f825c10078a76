// Stand-in for the host platform: a control of a form, found by its key.
package kd.bos.form.control;

public class Control {
	protected final String key;

	public Control(String key) { this.key = key; }

	public String getKey() { return key; }
}
