// Stand-in for the host platform: reading data entities by pk.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
	/** the objects of these pks (missing ones skipped); references load on first use. */
	public static DynamicObject[] load(Object[] pks, DynamicObjectType type, boolean loadReferenceData) {
		return BusinessDataServiceHelper.load(pks, type);
	}
}
