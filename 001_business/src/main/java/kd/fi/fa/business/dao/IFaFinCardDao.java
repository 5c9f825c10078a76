/*
 * Financial-card access on top of IFaBaseDao. It carries cards forward into a period and restores
 * them, updates single fields, looks cards up by real card or book, and checks their audit state.
 * The copy and restore methods accept an IBizSetCardDataHandler for the cards they touch and
 * report results as real-card id, then depreciation use id, then financial card id.
 */
package kd.fi.fa.business.dao;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;

/**
 * 财务卡片数据访问接口
 */
public interface IFaFinCardDao extends IFaBaseDao {

	/**
	 * 把实物卡片的财务卡片延续到期间：以前期间的卡片留备份并移到该期间，以后期间的卡片删除
	 * @return 实物卡片ID -> (折旧用途ID -> 财务卡片ID)
	 */
	Map<Long, Map<Long, Long>> copyFinCards(long periodId, long depreuseId, Object[] realCardPKs, IBizSetCardDataHandler handler,
			String[] selector, Map<Object, Object> realCardIdMap);

	/**
	 * Picks cards by org, asset book and a set of numbers rather than by real-card keys, and
	 * returns the same shape as the overload above.
	 */
	Map<Long, Map<Long, Long>> copyFinCards(Long orgId, long assetBookId, long depreuseId, long periodId, Set<String> numberSet,
			IBizSetCardDataHandler handler, String[] selector, Map<Object, Object> realCardIdMap);

	/**
	 * 还原期间的财务卡片：删除以后期间的卡片，当期卡片恢复为未结束
	 */
	Map<Long, Map<Long, Long>> restoreCard(long periodId, long depreuseId, Object[] realCardPKs, IBizSetCardDataHandler handler,
			String[] selector);

	boolean updateOriginalVal(DynamicObject dobj);

	boolean updatePeriod(DynamicObject dobj);

	DynamicObject queryMainByRealCard(Object realCardPK);

	/**
	 * Without a book, every financial card of the real card is returned; the overload below
	 * narrows the lookup to one book.
	 */
	DynamicObject[] queryByRealCard(Object realCardPK);

	DynamicObject queryByRealCard(Object realCardPK, Object bookPK);

	boolean isExistAuditedByRealCard(Object realCardPK);

	boolean isExistAuditedBySrcNumber(Long orgId, Object srcNumber, Set<String> realNumbers);

	Optional<String> checkExistInitCardUnAudited(Object org, Object assetBook);
}
