/*
 * Keeps one asset-book DAO, created at class load, and returns that same object on every call.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaAssetBookDao;
import kd.fi.fa.business.dao.impl.FaAssetBookDaoOrmImpl;

public class FaAssetBookDaoFactory {

	private static final IFaAssetBookDao INSTANCE = new FaAssetBookDaoOrmImpl();

	public static IFaAssetBookDao getInstance() {
		return INSTANCE;
	}
}
