/*
 * Asset-book DAO over fa_assetbook that always loads the fixed BOOK_FIELDS list. It finds every
 * book of an org, and finds the main book of the org that owns a given real card.
 */
package kd.fi.fa.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.dao.IFaAssetBookDao;

/**
 * 资产账簿数据访问实现
 */
public class FaAssetBookDaoOrmImpl extends FaDaoOrmImpl implements IFaAssetBookDao {

	private static final String BOOK_FIELDS = comma("id", "number", "org", "depreuse", "periodtype", "curperiod",
			"startperiod", "status", "ismainbook", "basecurrency");

	public FaAssetBookDaoOrmImpl() {
		super("fa_assetbook");
	}

	@Override
	public DynamicObject[] queryAllBookByOrg(Object orgId) {
		return BusinessDataServiceHelper.load(entityName, BOOK_FIELDS, new QFilter("org", "=", orgId).toArray());
	}

	@Override
	public DynamicObject queryMainBookByRealCard(Object realCardPK) {
		// Reads only the real card's org; an unknown card key returns null here, before any book
		// query runs.
		DynamicObject realCard = QueryServiceHelper.queryOne("fa_card_real", "org", new QFilter("id", "=", realCardPK).toArray());
		if (realCard == null) {
			return null;
		}
		// Narrows to that org's books whose ismainbook flag equals "1".
		return BusinessDataServiceHelper.loadSingle(entityName, BOOK_FIELDS, new QFilter[] {
				new QFilter("org", "=", realCard.getLong("org")), new QFilter("ismainbook", "=", "1")});
	}
}
