// Stand-in for the host platform: a validation or error message of an operation.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
	private final Object pkValue;
	private final String title;
	private final String message;
	private final ErrorLevel level;

	public OperateErrorInfo(Object pkValue, String title, String message, ErrorLevel level) {
		this.pkValue = pkValue;
		this.title = title;
		this.message = message;
		this.level = level;
	}

	public Object getPkValue() {
		return pkValue;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public ErrorLevel getLevel() {
		return level;
	}
}
