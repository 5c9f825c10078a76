/*
 * Builds a new FaDaoOrmImpl for the named entity on every call; nothing is cached.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaBaseDao;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;

/**
 * 按实体取基础资料数据访问
 */
public class FaBaseDaoFactory {

	public static IFaBaseDao getInstance(String entityName) {
		return new FaDaoOrmImpl(entityName);
	}
}
