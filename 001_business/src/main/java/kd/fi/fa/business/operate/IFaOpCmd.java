package kd.fi.fa.business.operate;

/**
 * 资产单据的审核、反审核命令：按单据更新或恢复卡片
 */
public interface IFaOpCmd {

	/** 单据的实体标识 */
	String getEntityName();

	/** 审核：按单据更新卡片并恢复卡片业务状态 */
	void audit();

	/** 反审核：恢复卡片并把卡片置回单据占用的业务状态 */
	void unAudit();
}
