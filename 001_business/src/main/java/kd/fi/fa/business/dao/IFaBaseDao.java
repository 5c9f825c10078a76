/*
 * A common contract for creating, reading, testing and deleting rows of a single entity, by
 * primary key or by QFilter conditions. FaDaoOrmImpl implements it over the platform's ORM service
 * helpers, and the card and book DAO interfaces extend it.
 */
package kd.fi.fa.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 单实体数据访问接口（卡片、账簿、清理单等DAO的共同部分）
 */
public interface IFaBaseDao {

	DynamicObject getEmptyDynamicObject();

	DynamicObject queryOne(Object pk);

	DynamicObject queryOne(String selectFields, Object pk);

	DynamicObject queryOne(QFilter[] filters);

	DynamicObject[] query(QFilter filter);

	DynamicObject[] query(QFilter[] filters);

	DynamicObject[] query(String selectFields, QFilter filter);

	DynamicObject[] query(String selectFields, QFilter[] filters);

	/**
	 * top caps how many of the ordered rows come back.
	 */
	DynamicObject[] query(String selectFields, QFilter filter, String orderBy, int top);

	boolean isExist(QFilter[] filters);

	void delete(Object[] pks);

	void delete(QFilter filter);

	int deleteByFilter(QFilter[] filters);
}
