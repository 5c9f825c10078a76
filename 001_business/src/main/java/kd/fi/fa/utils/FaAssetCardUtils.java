/*
 * After fin cards are saved, copies each one's key and amounts onto the finentry row of the asset
 * card with the same real card and depreciation use. A row is added when none matches, and all
 * loaded asset cards are then saved in one call.
 */
package kd.fi.fa.utils;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 资产卡片（实物卡片 + 各折旧用途的财务分录）工具
 */
public class FaAssetCardUtils {

	/**
	 * These amount fields are copied one-to-one from fin card to entry, so both sides must use
	 * these names.
	 */
	private static final String[] FIN_AMOUNTS = {"originalval", "accumdepre", "decval", "networth", "netamount"};

	/**
	 * 财务卡片保存后，按实物卡片和折旧用途把财务卡片同步到资产卡片的财务分录（没有该用途的分录时新增）
	 */
	public static void updateAssetCardFinEntry4FinSave(DynamicObject[] finCards) {
		Object[] realCardIds = Arrays.stream(finCards).map(v -> v.getLong(Fa.id("realcard"))).toArray();
		// Only realcard and finentry are loaded. A fin card whose real card has no asset card is
		// simply skipped.
		DynamicObject[] assetCards = BusinessDataServiceHelper.load("fa_asset_card", Fa.comma("realcard", "finentry"),
				new QFilter("realcard", "in", realCardIds).toArray());
		for (DynamicObject assetCard : assetCards) {
			long realCardId = assetCard.getLong(Fa.id("realcard"));
			for (DynamicObject finCard : finCards) {
				if (finCard.getLong(Fa.id("realcard")) != realCardId) {
					continue;
				}
				long depreUseId = finCard.getLong(Fa.id("depreuse"));
				// Rows are matched by depreuse. Two fin cards with the same real card and use
				// write the same row, and the later one wins.
				DynamicObject entry = assetCard.getDynamicObjectCollection("finentry").stream()
						.filter(v -> v.getLong(Fa.id("depreuse")) == depreUseId).findFirst()
						.orElseGet(() -> assetCard.getDynamicObjectCollection("finentry").addNew());
				entry.set(Fa.id("fincard"), finCard.getPkValue());
				entry.set(Fa.id("depreuse"), depreUseId);
				for (String amount : FIN_AMOUNTS) {
					entry.set(amount, finCard.getBigDecimal(amount));
				}
			}
		}
		// One save covers every asset card loaded above.
		SaveServiceHelper.save(assetCards);
	}
}
