// Stand-in for the host platform: base of the validators an operation runs before its transaction.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {
	private ValidateContext context;
	private ExtendedDataEntity[] dataEntities;
	private OperationResult result;

	/** Called by the operation pipeline before {@link #validate()}. */
	public void initialize(ValidateContext context, ExtendedDataEntity[] dataEntities, OperationResult result) {
		this.context = context;
		this.dataEntities = dataEntities;
		this.result = result;
	}

	public abstract void validate();

	public ValidateContext getValidateContext() {
		return context;
	}

	public String getOperateKey() {
		return context.getOperateKey();
	}

	public OperateOption getOption() {
		return context.getOption();
	}

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
		addMessage(dataEntity, context.getOperateName(), message, level);
	}

	public void addMessage(ExtendedDataEntity dataEntity, String title, String message, ErrorLevel level) {
		result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(dataEntity.getDataEntity().getPkValue(), title, message, level));
	}

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Error);
	}
}
