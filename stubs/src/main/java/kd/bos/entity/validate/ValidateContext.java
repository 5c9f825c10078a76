// Stand-in for the host platform: what a validator knows about the running operation.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;

public class ValidateContext {
	private final String operateKey;
	private final String operateName;
	private final OperateOption option;

	public ValidateContext(String operateKey, String operateName, OperateOption option) {
		this.operateKey = operateKey;
		this.operateName = operateName;
		this.option = option;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public String getOperateName() {
		return operateName;
	}

	public OperateOption getOption() {
		return option;
	}
}
