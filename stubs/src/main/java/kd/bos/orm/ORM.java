// Stand-in for the host platform: the ORM entry point.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
	public static ORM create() { return new ORM(); }

	public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters) {
		return QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, filters, null);
	}

	/** full objects passing the filters. */
	public DynamicObjectCollection query(String entity, QFilter[] filters) {
		DynamicObjectCollection c = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity));
		for (DynamicObject o : BusinessDataServiceHelper.load(entity, null, filters)) c.add(o);
		return c;
	}
}
