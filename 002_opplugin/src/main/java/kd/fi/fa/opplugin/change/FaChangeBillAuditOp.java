package kd.fi.fa.opplugin.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.fa.business.operate.FaChangeCmd;
import kd.fi.fa.business.operate.IFaOpCmd;

/**
 * 资产变更单审核、反审核：逐张单据执行变更命令，更新或恢复卡片。
 */
public class FaChangeBillAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		boolean audit = "audit".equals(e.getOperationKey());
		for (DynamicObject bill : e.getDataEntities()) {
			IFaOpCmd cmd = new FaChangeCmd(bill.getPkValue());
			if (audit) {
				cmd.audit();
			} else {
				cmd.unAudit();
			}
		}
	}
}
