/*
 * Returns the same real-card DAO on every call; it is created once at class load.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaRealCardDao;
import kd.fi.fa.business.dao.impl.FaRealCardDaoOrmImpl;

public class FaRealCardDaoFactory {

	private static final IFaRealCardDao INSTANCE = new FaRealCardDaoOrmImpl();

	public static IFaRealCardDao getInstance() {
		return INSTANCE;
	}
}
