/*
 * Maintains the billhead_lk link rows of financial cards. repairBotp rewrites the rows so each
 * card links once to its real card, and deleteBotp4InitFinCard empties them. Both load the cards
 * with only the real card and link fields and save only the cards they changed.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 财务卡片的业务流水（与实物卡片的关联行 billhead_lk）
 */
public class FaCardBotpUtil {

	private static final String FIN_CARD = "fa_card_fin";
	private static final String REAL_CARD = "fa_card_real";
	private static final String LINK = "billhead_lk";

	/**
	 * 修复业务流水：每张财务卡片只保留一条指向其当前实物卡片的关联行
	 */
	public static void repairBotp(Object[] finCardIds) {
		Long realTableId = EntityMetadataCache.loadTableDefine(REAL_CARD, REAL_CARD).getTableId();
		List<DynamicObject> repaired = new ArrayList<>(finCardIds.length);
		for (DynamicObject finCard : load(finCardIds)) {
			long realCardId = finCard.getLong(Fa.id("realcard"));
			DynamicObjectCollection links = finCard.getDynamicObjectCollection(LINK);
			// A card counts as linked only with exactly one row whose source table is the
			// real-card table and whose source bill is its real card.
			boolean linked = links.size() == 1 && realTableId == links.get(0).getLong("billhead_lk_stableid")
					&& realCardId == links.get(0).getLong("billhead_lk_sbillid");
			// Cards without a real card (id 0) are skipped, as are cards that are already linked.
			if (realCardId == 0L || linked) {
				continue;
			}
			// All existing rows are removed, then a single row with seq 1 is added, using the real
			// card id as both source bill id and source row id.
			links.clear();
			DynamicObject link = links.addNew();
			link.set("seq", 1);
			link.set("billhead_lk_stableid", realTableId);
			link.set("billhead_lk_sbillid", realCardId);
			link.set("billhead_lk_sid", realCardId);
			repaired.add(finCard);
		}
		SaveServiceHelper.save(repaired.toArray(new DynamicObject[0]));
	}

	/**
	 * 初始化财务卡片不由上游单据生成，删除其业务流水
	 */
	public static void deleteBotp4InitFinCard(Object[] finCardPks) {
		List<DynamicObject> cleared = new ArrayList<>(finCardPks.length);
		for (DynamicObject finCard : load(finCardPks)) {
			DynamicObjectCollection links = finCard.getDynamicObjectCollection(LINK);
			if (!links.isEmpty()) {
				links.clear();
				cleared.add(finCard);
			}
		}
		SaveServiceHelper.save(cleared.toArray(new DynamicObject[0]));
	}

	private static DynamicObject[] load(Object[] finCardIds) {
		return BusinessDataServiceHelper.load(FIN_CARD, Fa.comma("realcard", LINK), new QFilter("id", "in", finCardIds).toArray());
	}
}
