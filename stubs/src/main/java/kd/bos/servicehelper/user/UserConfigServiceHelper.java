// Stand-in for the host platform: a user's personal settings, read from the stored bos_usersetting rows.
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserConfigServiceHelper {
	public static String getSetting(long userId, String key) {
		for (DynamicObject o : QueryServiceHelper.query("bos_usersetting", "value",
				new QFilter[]{new QFilter("user", "=", userId), new QFilter("key", "=", key)})) {
			return o.getString("value");
		}
		return null;
	}
}
