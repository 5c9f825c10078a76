/*
 * Real-card access on top of IFaBaseDao. It snapshots cards before a change and restores them from
 * those snapshots, moves business status in batches, finds and deletes cards by source number, and
 * locks or unlocks cards to books through business-control details keyed by master id.
 */
package kd.fi.fa.business.dao;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;
import kd.fi.fa.business.po.FaCardBusCtrDetailPo;

/**
 * 实物卡片数据访问接口
 */
public interface IFaRealCardDao extends IFaBaseDao {

	/**
	 * 生成快照并更新实物卡片
	 * @return 实物卡片ID -> 快照ID
	 */
	Map<Object, Object> copyCards(Object[] pks, IBizSetCardDataHandler handler);

	/**
	 * This overload also takes the org, its asset books and a string-keyed map of Long arrays.
	 */
	Map<Object, Object> copyCards(Object[] pks, IBizSetCardDataHandler handler, Long orgId, DynamicObjectCollection assetBooks,
			Map<String, Long[]> orgDepreUse2PeriodMap);

	/**
	 * @param befAndAftChange 快照ID -> 实物卡片ID
	 */
	boolean restoreCards(Object[] oldPKs, Map<Object, Object> befAndAftChange, BizStatusEnum bizStatus, IBizSetCardDataHandler handler);

	@Deprecated
	boolean updateBizStatus(Object pk, BizStatusEnum bizStatus);

	/**
	 * Moves all given cards to one status, with no from-status, master ids or source.
	 */
	boolean batchUpdateBizStatus(Object[] pks, BizStatusEnum toBizStatus);

	/**
	 * The single from-status form of the list-taking overload below.
	 */
	void batchUpdateBizStatus(Object[] pks, BizStatusEnum toBizStatus, BizStatusEnum fromBizStatus, Set<Long> masterIds,
			Object sourceId, String sourceEntityType);

	/**
	 * 更新业务状态并占用业务控制表；卡片被其他单据占用时抛出异常
	 */
	void batchUpdateBizStatus(Object[] pks, BizStatusEnum toBizStatus, List<BizStatusEnum> fromBizStatuses, Set<Long> masterIds,
			Object sourceId, String sourceEntityType);

	DynamicObject[] queryCardBySrcNumber(Long orgId, Object srcNumber, Set<String> numbers);

	int deleteCardBySrcNumber(Long orgId, Object srcNumber, Set<String> numbers);

	BizStatusEnum queryBizStatusByPk(Object pk);

	Optional<String> checkExistInitRealCardUnAudited(Object orgId);

	/**
	 * Locking and unlocking take the same master-id-to-detail map.
	 */
	void batchLockCard2Book(BizStatusEnum initBizStatus, List<BizStatusEnum> fromBizStatuses,
			Map<Long, FaCardBusCtrDetailPo> masterId2detailMap);

	void batchUnLockCard2Book(Map<Long, FaCardBusCtrDetailPo> masterId2detailMap);
}
