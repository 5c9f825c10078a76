/*
 * Template for audit and unaudit commands on asset bills. Each call reloads the bill by primary
 * key and then runs two subclass hooks in a fixed order: card update before the business-status
 * change on audit, and card restore before the status change on unaudit. The hooks share the
 * loaded bill through a protected field. Nested classes pair the before and after statuses that
 * subclasses supply.
 */
package kd.fi.fa.business.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.BillStatus;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.BizStatusEnum;

/**
 * 单据审核、反审核命令的基类。按主键加载单据到 bill，审核时先更新卡片再恢复实物卡片业务状态，
 * 反审核时先恢复卡片再把实物卡片置回单据占用的业务状态。
 */
public abstract class AbstractFaOpCmd implements IFaOpCmd {

	protected final Object pk;

	/**
	 * Set only by audit and unAudit, so hooks called any other way see a null or stale bill.
	 */
	protected DynamicObject bill;

	protected AbstractFaOpCmd(Object pk) {
		this.pk = pk;
	}

	@Override
	public void audit() {
		bill = BusinessDataServiceHelper.loadSingle(pk, getEntityName());
		updateCard();
		auditUpdateRealBizStatus();
	}

	@Override
	public void unAudit() {
		bill = BusinessDataServiceHelper.loadSingle(pk, getEntityName());
		restoreCard();
		unAuditUpdateRealBizStatus();
	}

	/** 实物卡片业务状态：审核后的状态、单据占用时的状态 */
	protected abstract BizStatusEnumCombo getBizStatusEnumCombo();

	/** 单据状态：审核后的状态、反审核后的状态 */
	protected abstract BillStatusCombo getBillStatusCombo();

	protected abstract void updateCard();

	protected abstract void restoreCard();

	protected abstract void auditUpdateRealBizStatus();

	protected abstract void unAuditUpdateRealBizStatus();

	public static class BizStatusEnumCombo {
		private final BizStatusEnum before;
		private final BizStatusEnum after;

		public BizStatusEnumCombo(BizStatusEnum before, BizStatusEnum after) {
			this.before = before;
			this.after = after;
		}

		public BizStatusEnum getBefore() {
			return before;
		}

		public BizStatusEnum getAfter() {
			return after;
		}
	}

	public static class BillStatusCombo {
		private final BillStatus audit;
		private final BillStatus unAudit;

		public BillStatusCombo(BillStatus audit, BillStatus unAudit) {
			this.audit = audit;
			this.unAudit = unAudit;
		}
	}
}
