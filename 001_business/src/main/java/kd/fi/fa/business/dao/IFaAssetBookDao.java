package kd.fi.fa.business.dao;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 资产账簿数据访问接口
 */
public interface IFaAssetBookDao extends IFaBaseDao {

	/**
	 * 组织的全部账簿（不限状态）
	 */
	DynamicObject[] queryAllBookByOrg(Object orgId);

	/**
	 * 实物卡片所在组织的主账簿
	 */
	DynamicObject queryMainBookByRealCard(Object realCardPK);
}
