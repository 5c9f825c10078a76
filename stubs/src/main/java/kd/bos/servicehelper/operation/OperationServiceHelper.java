// Stand-in for the host platform: runs an operation (plug-ins, validators, standard action) on bills.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Plugins;

public class OperationServiceHelper {
	private static final Map<String, String> NAMES = Map.of("save", "保存", "submit", "提交", "audit", "审核", "unaudit", "反审核", "delete", "删除");

	public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
		OperationResult result = new OperationResult();
		List<DynamicObject> objs = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, entity);
			if (obj == null) {
				result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(pk, name(operateKey), "数据不存在：" + entity + " " + pk, ErrorLevel.Error));
			} else {
				objs.add(obj);
			}
		}
		if (!result.getAllErrorOrValidateInfo().isEmpty()) {
			return fail(result, name(operateKey) + "失败");
		}
		return execute(operateKey, entity, objs.toArray(new DynamicObject[0]), option, result);
	}

	public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] objs, OperateOption option) {
		return execute(operateKey, entity, objs, option, new OperationResult());
	}

	private static OperationResult execute(String key, String entity, DynamicObject[] objs, OperateOption option, OperationResult result) {
		try {
			List<AbstractOperationServicePlugIn> ops = new ArrayList<>();
			for (String cls : Plugins.of("op", entity, key)) {
				AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName(cls).getDeclaredConstructor().newInstance();
				p.initialize(result);
				ops.add(p);
			}
			PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
			AddValidatorsEventArgs add = new AddValidatorsEventArgs();
			ops.forEach(p -> p.onPreparePropertys(prepare));
			ops.forEach(p -> p.onAddValidators(add));
			ExtendedDataEntity[] ext = new ExtendedDataEntity[objs.length];
			for (int i = 0; i < objs.length; i++) {
				ext[i] = new ExtendedDataEntity(objs[i], i);
			}
			ValidateContext context = new ValidateContext(key, name(key), option);
			// Only validators that plug-ins add in onAddValidators run in this stub; the platform
			// also runs the checks set on the operation in the form's metadata.
			for (AbstractValidator v : add.getValidators()) {
				v.initialize(context, ext, result);
				v.validate();
			}
			for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
				if (info.getLevel() != ErrorLevel.Warning) {
					return fail(result, name(key) + "失败");
				}
			}
			BeforeOperationArgs before = new BeforeOperationArgs(key, objs);
			ops.forEach(p -> p.beforeExecuteOperationTransaction(before));
			try (TXHandle tx = TX.required("operation." + key)) {
				try {
					BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, objs);
					ops.forEach(p -> p.beginOperationTransaction(begin));
					standardAction(key, entity, objs);
					EndOperationTransactionArgs end = new EndOperationTransactionArgs(key, objs);
					ops.forEach(p -> p.endOperationTransaction(end));
				} catch (RuntimeException e) {
					tx.markRollback();
					throw e;
				}
			}
			for (DynamicObject obj : objs) {
				result.getSuccessPkIds().add(obj.getPkValue());
			}
			result.setMessage(name(key) + "成功");
			AfterOperationArgs after = new AfterOperationArgs(key, objs);
			ops.forEach(p -> p.afterExecuteOperationTransaction(after));
			return result;
		} catch (Exception e) {
			result.getSuccessPkIds().clear();
			return fail(result, e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	private static void standardAction(String key, String entity, DynamicObject[] objs) {
		// Here only save, submit, audit, unaudit and delete do anything, with the status letters
		// and the billstatus, auditdate and auditor fields fixed in code; the platform takes an
		// operation's action from the operation's settings in the form metadata.
		String status = Map.of("submit", "B", "audit", "C", "unaudit", "A").get(key);
		if ("delete".equals(key)) {
			List<Object> pks = new ArrayList<>();
			for (DynamicObject obj : objs) {
				pks.add(obj.getPkValue());
			}
			DeleteServiceHelper.delete(entity, pks.toArray());
			return;
		}
		if (!"save".equals(key) && status == null) {
			return;
		}
		for (DynamicObject obj : objs) {
			if (status != null && obj.containsProperty("billstatus")) {
				obj.set("billstatus", status);
			}
			if ("audit".equals(key) || "unaudit".equals(key)) {
				boolean audit = "audit".equals(key);
				if (obj.containsProperty("auditdate")) {
					obj.set("auditdate", audit ? new Date() : null);
				}
				if (obj.containsProperty("auditor")) {
					obj.set("auditor", audit ? RequestContext.get().getCurrUserId() : 0L);
				}
			}
		}
		SaveServiceHelper.save(objs);
	}

	private static String name(String key) {
		return NAMES.getOrDefault(key, key);
	}

	private static OperationResult fail(OperationResult result, String message) {
		result.setSuccess(false);
		result.setMessage(message);
		return result;
	}
}
