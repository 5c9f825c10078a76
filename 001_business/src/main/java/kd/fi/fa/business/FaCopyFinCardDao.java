/*
 * Backs up financial cards by cloning them and saves the copies so that each stays linked to a
 * real card. clone keeps two records for each copy: the source card id, keyed by the copy object
 * itself, and the source's realcard_id. Callers then report through updateFinRealIdMap which
 * source cards got a real-card version. saveService relinks every other copy to the source's real
 * card before saving. The order of calls is therefore clone, then updateFinRealIdMap, then
 * saveService.
 */
package kd.fi.fa.business;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 财务卡片备份
 */
public class FaCopyFinCardDao {

	/**
	 * 复制财务卡片生成备份卡：备份卡关联其业务期间的实物卡片版本
	 */
	public static class FaCopyFinCardService {

		private final CloneUtils cloneUtils;
		/** 备份卡 -> 源财务卡片ID */
		private final Map<DynamicObject, Long> bak2SrcFinId = new IdentityHashMap<>();
		/** 源财务卡片ID -> 源实物卡片ID */
		private final Map<Long, Long> srcFin2RealId = new HashMap<>();
		/** 源财务卡片ID -> 备份卡关联的实物卡片ID */
		private final Map<Long, Long> finRealIdMap = new HashMap<>();

		public FaCopyFinCardService(boolean onlyDbProperty, boolean clearPrimaryKey) {
			this.cloneUtils = new CloneUtils(onlyDbProperty, clearPrimaryKey);
		}

		public DynamicObject clone(DynamicObject finCard) {
			DynamicObject bakCard = (DynamicObject) cloneUtils.clone(finCard);
			long srcId = finCard.getLong("id");
			bak2SrcFinId.put(bakCard, srcId);
			srcFin2RealId.put(srcId, finCard.getLong("realcard_id"));
			return bakCard;
		}

		public void updateFinRealIdMap(long srcFinCardId, Long bakRealcardId) {
			finRealIdMap.put(srcFinCardId, bakRealcardId);
		}

		/** 保存备份卡；未取到实物卡片版本的备份卡仍关联源实物卡片 */
		public void saveService(DynamicObject[] bakCards) {
			for (DynamicObject bakCard : bakCards) {
				Long srcId = bak2SrcFinId.get(bakCard);
				// A null passed to updateFinRealIdMap counts the same as never calling it.
				if (srcId != null && finRealIdMap.get(srcId) == null) {
					bakCard.set("realcard_id", srcFin2RealId.get(srcId));
				}
			}
			SaveServiceHelper.save(bakCards);
		}
	}
}
