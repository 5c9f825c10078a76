// Stand-in for the host platform: a form operation (e.g. newentry, deleteentry).
package kd.bos.form.operate;

public class FormOperate {
	private final String operateKey;

	public FormOperate(String operateKey) { this.operateKey = operateKey; }

	public String getOperateKey() { return operateKey; }
}
