/*
 * Builds a new FaBillDaoOrmImpl for the named entity on each call, without caching.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaBaseDao;
import kd.fi.fa.business.dao.impl.FaBillDaoOrmImpl;

/**
 * 按实体取单据数据访问
 */
public class FaBillDaoFactory {

	public static IFaBaseDao getInstance(String entityName) {
		return new FaBillDaoOrmImpl(entityName);
	}
}
