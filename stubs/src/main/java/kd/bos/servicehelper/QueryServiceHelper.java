// Stand-in for the host platform: flat queries on entities (one row per entry row, references as ids).
package kd.bos.servicehelper;

import java.util.*;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSets;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
		return query(entity, selectFields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
		return query(entity, selectFields, filters, orderBy, -1);
	}

	private static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
		return Query.run(entity, selectFields, filters, orderBy, top).collection();
	}

	public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
		DynamicObjectCollection c = query(entity, selectFields, filters, null, 1);
		return c.isEmpty() ? null : c.get(0);
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !Query.run(entity, "id", filters, null, 1).rows.isEmpty();
	}

	public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
		List<Object> ids = new ArrayList<>(new LinkedHashSet<>(Query.ids(entity, filters, orderBy)));
		return limit < 0 || ids.size() <= limit ? ids : new ArrayList<>(ids.subList(0, limit));
	}

	/**
	 * This stub ignores algoKey and builds the data set from rows already read into memory, while
	 * the platform uses the key to tag the query.
	 */
	public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
		Query q = Query.run(entity, selectFields, filters, orderBy, -1);
		return DataSets.of(q.names.toArray(new String[0]), q.rows);
	}
}
