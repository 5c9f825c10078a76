/*
 * Refuses to push a change bill when the lease contract, the contract before the change, or the
 * contract after it is empty. It adds one message per bill, naming its billno.
 */
package kd.fi.fa.opplugin.lease;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 合同变更单下推资产变更单校验：下推要读取租赁合同及变更前、变更后合同
 */
public class FaLeaseChangeBillPushValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            DynamicObject bill = data.getDataEntity();
            // One message covers all three fields, so it does not say which contract is missing.
            if (bill.getDynamicObject("leasecontract") == null || bill.getDynamicObject("befcontract") == null
                || bill.getDynamicObject("aftcontract") == null) {
                addErrorMessage(data, String.format(ResManager.loadKDString("合同变更单编号：%s 租赁合同或变更前后合同为空，不能下推资产变更单", "FaLeaseChangeBillPushValidator_0", "fi-fa-opplugin", new Object[0]),
                    bill.getString("billno")));
            }
        }
    }
}
