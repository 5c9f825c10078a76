/*
 * Adds an error for every split bill whose billstatus is not C, quoting its billno. A bill already
 * reset to A is therefore refused.
 */
package kd.fi.fa.opplugin.split;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;

/**
 * 资产拆分单反审核校验：只有已审核的单据可以反审核
 */
public class FaSplitCardBillUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            // BillStatus.C.name() is the string C stored in billstatus.
            if (!BillStatus.C.name().equals(data.getDataEntity().getString("billstatus"))) {
                addErrorMessage(data, String.format(ResManager.loadKDString("单据%s不是已审核状态，不能反审核。", "FaSplitCardBillUnAuditValidator_0", "fi-fa-opplugin", new Object[0]),
                        data.getDataEntity().getString("billno")));
            }
        }
    }
}
