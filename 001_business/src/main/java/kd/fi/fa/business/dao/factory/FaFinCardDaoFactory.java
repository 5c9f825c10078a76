/*
 * Returns the single financial-card DAO instance, created when the class loads.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.impl.FaFinCardDaoOrmImpl;

public class FaFinCardDaoFactory {

	private static final IFaFinCardDao INSTANCE = new FaFinCardDaoOrmImpl();

	public static IFaFinCardDao getInstance() {
		return INSTANCE;
	}
}
