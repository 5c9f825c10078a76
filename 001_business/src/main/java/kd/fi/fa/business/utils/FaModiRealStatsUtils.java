/*
 * Moves the real cards referenced on one bill's entry rows from one business status to another in
 * a single batch call to the real-card DAO. The call also passes the bill's key and entity name,
 * so the business control table records which bill now holds the cards. The split-bill method only
 * supplies the entry and field keys.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;

/**
 * 修改实物卡片业务状态（卡片及业务控制表）
 */
public class FaModiRealStatsUtils {

	/**
	 * 把单据分录上的实物卡片从 fromStatus 改为 toStatus，业务控制表记下本单据。
	 *
	 * @param bill 单据
	 * @param entryKey 分录标识
	 * @param cardKey 分录上的实物卡片字段
	 * @param toStatus 目标状态
	 * @param fromStatus 当前状态
	 */
	public static void update_oneBill_bizStatus(DynamicObject bill, String entryKey, String cardKey,
			BizStatusEnum toStatus, BizStatusEnum fromStatus) {
		// One primary key per entry row, so two rows naming the same card add it twice.
		List<Object> pks = new ArrayList<>();
		// Master ids go into a set, so rows sharing a card master give one control-table key.
		Set<Long> masterIds = new HashSet<>();
		for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
			// Every row must carry a card, because its key and masterid are read without a check.
			DynamicObject card = row.getDynamicObject(cardKey);
			pks.add(card.getPkValue());
			masterIds.add(card.getLong("masterid"));
		}
		// One call updates all the cards. The bill's pk and entity name identify the holding bill
		// in the control table.
		FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(pks.toArray(), toStatus, fromStatus, masterIds,
				bill.getPkValue(), bill.getDynamicObjectType().getName());
	}

	/**
	 * 资产拆分单：拆分前实物卡片（assetsplitentry.realcard）从 fromStatus 改为 toStatus
	 */
	public static void update_splitbill_bizStatus(DynamicObject splitBill, BizStatusEnum toStatus, BizStatusEnum fromStatus) {
		update_oneBill_bizStatus(splitBill, "assetsplitentry", "realcard", toStatus, fromStatus);
	}
}
