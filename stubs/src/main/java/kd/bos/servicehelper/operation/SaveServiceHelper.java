// Stand-in for the host platform: saving data entities (insert new ones, update changed properties of loaded ones).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] objects) {
		Store.save(objects);
		return objects;
	}

	public static void update(DynamicObject object) { Store.save(new DynamicObject[]{object}); }
}
