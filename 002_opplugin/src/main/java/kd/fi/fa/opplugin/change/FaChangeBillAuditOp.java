/*
 * Runs at the end of the operation transaction for each change bill. On submit it updates the
 * business status of the real cards in the bill's realentry rows. For any other key it builds a
 * FaChangeCmd for the bill and runs audit or unAudit.
 */
package kd.fi.fa.opplugin.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.operate.FaChangeCmd;
import kd.fi.fa.business.operate.IFaOpCmd;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;

/**
 * 资产变更单提交、审核、反审核：提交时单据占用空闲的实物卡片，审核、反审核时逐张单据执行变更命令，更新或恢复卡片。
 */
public class FaChangeBillAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String key = e.getOperationKey();
        for (DynamicObject bill : e.getDataEntities()) {
            // Submit only touches statuses and never runs the command, hence the continue.
            if ("submit".equals(key)) {
                // 已被本单占用的卡片（如生成时已占用）不再占用
                if (bill.getDynamicObjectCollection("realentry").stream().allMatch(
                        row -> BizStatusEnum.READY.name().equals(row.getDynamicObject("realcard").getString("bizstatus")))) {
                    FaModiRealStatsUtils.update_oneBill_bizStatus(bill, "realentry", "realcard", BizStatusEnum.CHG, BizStatusEnum.READY);
                }
                continue;
            }
            IFaOpCmd cmd = new FaChangeCmd(bill.getPkValue());
            if ("audit".equals(key)) {
                cmd.audit();
            } else {
                cmd.unAudit();
            }
        }
    }
}
