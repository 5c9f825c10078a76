// Stand-in for the host platform: the launcher's "op <operation> <entity> <id>[,<id>...]" command.
package kd.bos.launcher;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OpCommand {
	/** words: ["op", operation, entity, ids] (the leading "op" may be left out); returns the result and its messages. */
	public static String run(String[] words) {
		int i = "op".equals(words[0]) ? 1 : 0;
		if (words.length - i != 3) {
			return "usage: op <operation> <entity> <id>[,<id>...]\n";
		}
		String[] parts = words[i + 2].split(",");
		Object[] pks = new Object[parts.length];
		for (int k = 0; k < parts.length; k++) {
			pks[k] = Long.valueOf(parts[k].trim());
		}
		OperationResult result = OperationServiceHelper.executeOperate(words[i], words[i + 1], pks, OperateOption.create());
		StringBuilder out = new StringBuilder();
		out.append("success: ").append(result.isSuccess()).append('\n');
		out.append("message: ").append(result.getMessage()).append('\n');
		out.append("successPkIds: ").append(result.getSuccessPkIds()).append('\n');
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			out.append(info.getLevel()).append(" [").append(info.getPkValue()).append("] ").append(info.getTitle()).append(": ").append(info.getMessage()).append('\n');
		}
		return out.toString();
	}
}
