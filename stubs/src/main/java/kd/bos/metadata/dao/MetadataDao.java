// Stand-in for the host platform: design metadata ids by number, read from the stored bos_formmeta rows.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetadataDao {
	public static String getIdByNumber(String number, MetaCategory category) {
		for (DynamicObject o : QueryServiceHelper.query("bos_formmeta", "metaid", new QFilter[]{new QFilter("number", "=", number)})) {
			return o.getString("metaid");
		}
		return null;
	}
}
