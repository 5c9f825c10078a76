// Stand-in for the host platform: deleting data entities with their entries.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class DeleteServiceHelper {
	public static int delete(DynamicObjectType type, Object[] pks) { return Store.delete(type.entity(), Arrays.asList(pks)); }

	public static int delete(String entity, Object[] pks) { return Store.delete(Meta.entity(entity), Arrays.asList(pks)); }

	public static int delete(String entity, QFilter[] filters) {
		return Store.delete(Meta.entity(entity), Query.ids(entity, filters, null));
	}
}
