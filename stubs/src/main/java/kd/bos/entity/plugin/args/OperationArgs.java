// Stand-in for the host platform: common part of the operation event arguments.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class OperationArgs {
	private final String operationKey;
	private final DynamicObject[] dataEntities;

	protected OperationArgs(String operationKey, DynamicObject[] dataEntities) {
		this.operationKey = operationKey;
		this.dataEntities = dataEntities;
	}

	public String getOperationKey() {
		return operationKey;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}
}
