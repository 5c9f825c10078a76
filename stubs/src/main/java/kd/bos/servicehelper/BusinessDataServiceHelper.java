// Stand-in for the host platform: loading full data entities (references load lazily, entries with their rows).
package kd.bos.servicehelper;

import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {
	public static DynamicObject[] load(String entity, String selectProps, QFilter[] filters) {
		return load(entity, selectProps, filters, null);
	}

	/** the objects passing the filters, holding the selected properties (all when the select is empty). */
	public static DynamicObject[] load(String entity, String selectProps, QFilter[] filters, String orderBy) {
		Meta.Entity e = Meta.entity(entity);
		return Store.load(new MainEntityType(e, Store.limit(e, selectProps)), Query.ids(entity, filters, orderBy)).toArray(new DynamicObject[0]);
	}

	/** the objects of these pks in their order; missing pks are skipped. */
	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return Store.load(type, Arrays.asList(pks)).toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		return loadSingle(pk, EntityMetadataCache.getDataEntityType(entity));
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		List<DynamicObject> l = Store.load(type, Collections.singletonList(pk));
		return l.isEmpty() ? null : l.get(0);
	}

	public static DynamicObject loadSingle(String entity, String selectProps, QFilter[] filters) {
		DynamicObject[] objs = load(entity, selectProps, filters, null);
		return objs.length == 0 ? null : objs[0];
	}

	/**
	 * The cache variants in this stub read the store on every call and keep no cache, while the
	 * platform can serve them from its cache.
	 */
	public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
		return loadFromCache(entity, null, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProps, QFilter[] filters) {
		Map<Object, DynamicObject> m = new LinkedHashMap<>();
		for (DynamicObject o : load(entity, selectProps, filters, null)) m.put(o.getPkValue(), o);
		return m;
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity) { return loadSingle(pk, entity); }

	public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) { return loadSingle(entity, null, filters); }

	public static DynamicObject loadSingleFromCache(String entity, String selectProps, QFilter[] filters) {
		return loadSingle(entity, selectProps, filters);
	}
}
