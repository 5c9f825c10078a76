// Stand-in for the host platform: a report query's filter values (the form's head fields, plus items plug-ins add).
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Map<String, FilterItemInfo> items = new LinkedHashMap<>();

	public void addFilterItem(String propName, Object value) { items.put(propName, new FilterItemInfo(value)); }

	public FilterItemInfo getFilterItem(String propName) { return items.get(propName); }

	private Object value(String propName) {
		FilterItemInfo item = items.get(propName);
		return item == null ? null : item.getValue();
	}

	public boolean getBoolean(String propName) { return DynamicObject.toBool(value(propName)); }

	public Date getDate(String propName) { return (Date) value(propName); }

	public DynamicObject getDynamicObject(String propName) { return (DynamicObject) value(propName); }

	public DynamicObjectCollection getDynamicObjectCollection(String propName) { return (DynamicObjectCollection) value(propName); }
}
