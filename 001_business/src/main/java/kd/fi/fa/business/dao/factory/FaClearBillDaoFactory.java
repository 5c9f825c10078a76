/*
 * Shares one bill DAO bound to fa_clearbill, created once when the class loads.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaBaseDao;
import kd.fi.fa.business.dao.impl.FaBillDaoOrmImpl;

public class FaClearBillDaoFactory {

	private static final IFaBaseDao INSTANCE = new FaBillDaoOrmImpl("fa_clearbill");

	public static IFaBaseDao getInstance() {
		return INSTANCE;
	}
}
