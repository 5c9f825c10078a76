/*
 * Implements single-entity access through the platform service helpers. Full-object reads and
 * deletes by filter take two steps: queryPks fetches only the matching ids, then the objects are
 * loaded or deleted by those keys. Reads with a field list instead go straight to load with the
 * filters. entityName is protected and set by the constructor, and subclasses query through it.
 * The static helpers forward to Fa to build field strings.
 */
package kd.fi.fa.business.dao.impl;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.dao.IFaBaseDao;
import kd.fi.fa.common.util.Fa;

/**
 * 单实体ORM数据访问实现
 */
public class FaDaoOrmImpl implements IFaBaseDao {

	protected String entityName;

	public FaDaoOrmImpl(String entityName) {
		this.entityName = entityName;
	}

	public static String dot(String... parts) {
		// Static forwards to Fa's helpers of the same name, used for example by
		// FaAssetBookDaoOrmImpl's field list.
		return Fa.dot(parts);
	}

	public static String comma(String... parts) {
		return Fa.comma(parts);
	}

	public static String id(String prop) {
		return Fa.id(prop);
	}

	/**
	 * 新建的空对象，预先分配主键（保存时按新增处理）
	 */
	@Override
	public DynamicObject getEmptyDynamicObject() {
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
		DynamicObject obj = new DynamicObject(type);
		// The key is generated from the type's alias, so callers can link other rows to it before
		// saving.
		obj.set("id", DB.genLongId(type.getAlias()));
		return obj;
	}

	@Override
	public DynamicObject queryOne(Object pk) {
		return BusinessDataServiceHelper.loadSingle(pk, entityName);
	}

	@Override
	public DynamicObject queryOne(String selectFields, Object pk) {
		return BusinessDataServiceHelper.loadSingle(entityName, selectFields, new QFilter("id", "=", pk).toArray());
	}

	@Override
	public DynamicObject queryOne(QFilter[] filters) {
		DynamicObject[] objs = query(filters);
		// Loads every match in full and keeps only the first; no match gives null.
		return objs.length == 0 ? null : objs[0];
	}

	@Override
	public DynamicObject[] query(QFilter filter) {
		return query(new QFilter[] {filter});
	}

	/**
	 * 完整对象
	 */
	@Override
	public DynamicObject[] query(QFilter[] filters) {
		Object[] pks = queryPks(filters);
		// Returns early when nothing matches, so load is never called with an empty key array.
		if (pks.length == 0) {
			return new DynamicObject[0];
		}
		return BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityName));
	}

	@Override
	public DynamicObject[] query(String selectFields, QFilter filter) {
		return query(selectFields, new QFilter[] {filter});
	}

	@Override
	public DynamicObject[] query(String selectFields, QFilter[] filters) {
		// A single load with the field list; unlike query(QFilter[]), it does not go through
		// queryPks.
		return BusinessDataServiceHelper.load(entityName, selectFields, filters);
	}

	/**
	 * 最多返回top行
	 */
	@Override
	public DynamicObject[] query(String selectFields, QFilter filter, String orderBy, int top) {
		DynamicObject[] objs = BusinessDataServiceHelper.load(entityName, selectFields, new QFilter[] {filter}, orderBy);
		// Trimming happens after everything is loaded: 10 rows with a top of 3 return the first 3,
		// and a top of 0 returns an empty array.
		return objs.length > top ? Arrays.copyOf(objs, top) : objs;
	}

	@Override
	public boolean isExist(QFilter[] filters) {
		return QueryServiceHelper.exists(entityName, filters);
	}

	@Override
	public void delete(Object[] pks) {
		DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityName), pks);
	}

	@Override
	public void delete(QFilter filter) {
		// Unlike deleteByFilter, this calls delete even when no key matched.
		delete(queryPks(new QFilter[] {filter}));
	}

	/**
	 * 按条件删除（含分录），返回删除的行数
	 */
	@Override
	public int deleteByFilter(QFilter[] filters) {
		Object[] pks = queryPks(filters);
		if (pks.length > 0) {
			delete(pks);
		}
		// Returns the number of keys matched before deleting; 0 means delete was never called.
		return pks.length;
	}

	/**
	 * 只含指定字段、主键同src的库中对象，用于按字段更新
	 */
	public DynamicObject generateDynamicObject(DynamicObject src, String fields) {
		// Only src's key is used; none of its field values carry over to the loaded object.
		return BusinessDataServiceHelper.loadSingle(entityName, fields, new QFilter("id", "=", src.getPkValue()).toArray());
	}

	/**
	 * 保存对象上已改动的字段
	 */
	public boolean updateOne(DynamicObject obj) {
		// Null gives false; otherwise the result is always true, because save's outcome is not
		// examined.
		if (obj == null) {
			return false;
		}
		SaveServiceHelper.save(new DynamicObject[] {obj});
		return true;
	}

	private Object[] queryPks(QFilter[] filters) {
		DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id", filters);
		// The LinkedHashSet drops repeated ids and keeps them in the order they arrived.
		Set<Object> pks = new LinkedHashSet<>(rows.size());
		rows.forEach(row -> pks.add(row.get("id")));
		return pks.toArray();
	}
}
