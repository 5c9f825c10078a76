/*
 * A bill DAO base that pairs itself with a second, plain FaDaoOrmImpl on the same entity.
 */
package kd.fi.fa.business.dao.impl;

/**
 * 单据（卡片）数据访问基类；dao 为同一实体的基础访问，不经子类的重写
 */
public class FaBillDaoOrmImpl extends FaDaoOrmImpl {

	protected final FaDaoOrmImpl dao;

	public FaBillDaoOrmImpl(String entityName) {
		super(entityName);
		this.dao = new FaDaoOrmImpl(entityName);
	}
}
