/*
 * Checks whether a lease contract has other lease change bills.
 */
package kd.fi.fa.business.lease;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 租赁合同的后续业务检查
 */
public class LeaseFutureBizChecker {

	/**
	 * 租赁合同是否存在租赁变更单
	 * @param excludeBillId 不计入的变更单id，为空时不排除
	 * @param leaseContractId 租赁合同id
	 * @param date 只计生效日期不早于该日期的变更单，为空时不限
	 */
	public static boolean existFutureLeaseChangeBill(Object excludeBillId, long leaseContractId, Date date) {
		// Conditions are added only for the non-null arguments, so with both null any change bill
		// of the contract counts.
		QFilter filter = new QFilter("leasecontract", "=", leaseContractId);
		if (excludeBillId != null) {
			filter.and(new QFilter("id", "!=", excludeBillId));
		}
		if (date != null) {
			filter.and(new QFilter("effectivedate", ">=", date));
		}
		return QueryServiceHelper.exists("fa_lease_change_bill", filter.toArray());
	}
}
