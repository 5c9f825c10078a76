// Stand-in for the host platform: a form's data model. Its fields are those of the metadata entity whose id is the form id;
// every setValue fires propertyChanged on the form's plug-ins with the old and new value.
package kd.bos.mvc;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.stub.Meta;

public class FormModel implements IDataModel {
	private final FormView view;
	private final DynamicObject data;
	private final Map<String, Integer> currentRows = new HashMap<>();

	FormModel(FormView view, String formId) {
		this.view = view;
		this.data = new DynamicObject(EntityMetadataCache.getDataEntityType(formId));
	}

	@Override
	public DynamicObject getDataEntity() { return data; }

	/** the entry property holding this field, or null for a head field. */
	public Meta.Prop entryOf(String key) {
		if (data.getDataEntityType().prop(key) != null) return null;
		for (Meta.Prop p : data.getDataEntityType().entity().props)
			if (p.kind == Meta.Kind.ENTRY && p.entry.prop(key) != null) return p;
		throw new IllegalArgumentException("form " + view.getEntityId() + " has no field " + key);
	}

	/** the metadata property of a head or entry field. */
	public Meta.Prop prop(String key) {
		Meta.Prop e = entryOf(key);
		return e == null ? data.getDataEntityType().prop(key) : e.entry.prop(key);
	}

	private DynamicObject row(String key, int rowIndex) {
		Meta.Prop e = entryOf(key);
		return e == null ? data : data.getDynamicObjectCollection(e.name).get(rowIndex);
	}

	@Override
	public Object getValue(String key) {
		Meta.Prop e = entryOf(key);
		return getValue(key, e == null ? 0 : getEntryCurrentRowIndex(e.name));
	}

	@Override
	public Object getValue(String key, int rowIndex) { return row(key, rowIndex).get(key); }

	@Override
	public void setValue(String key, Object value) {
		Meta.Prop e = entryOf(key);
		setValue(key, value, e == null ? 0 : getEntryCurrentRowIndex(e.name));
	}

	@Override
	public void setValue(String key, Object value, int rowIndex) {
		DynamicObject row = row(key, rowIndex);
		Object old = row.get(key);
		if (prop(key).kind == Meta.Kind.MREF) {
			DynamicObjectCollection c = (DynamicObjectCollection) old;
			old = new DynamicObjectCollection(c.getDynamicObjectType(), c);
			c.clear();
			Collection<?> ids = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Collection<?>) value;
			if (ids != null) for (Object id : ids) c.addNew().set("fbasedataid", id);
		} else {
			row.set(key, value);
		}
		if (key(old).equals(key(row.get(key)))) return;
		ChangeData change = new ChangeData(rowIndex, old, row.get(key));
		PropertyChangedArgs args = new PropertyChangedArgs(row.getDataEntityType().getProperty(key), new ChangeData[]{change});
		view.plugins.forEach(p -> p.propertyChanged(args));
	}

	/** what a value is compared by: a reference by its id, a multi-reference by its ids (an unchanged value fires no event). */
	private static String key(Object v) {
		if (v instanceof DynamicObject) return "#" + ((DynamicObject) v).getPkValue();
		if (v instanceof DynamicObjectCollection) {
			StringBuilder sb = new StringBuilder("#");
			for (DynamicObject o : (DynamicObjectCollection) v) sb.append(o.get("fbasedataid_id")).append(',');
			return sb.toString();
		}
		return v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) { return data.getDynamicObjectCollection(entryKey); }

	@Override
	public int getEntryCurrentRowIndex(String entryKey) { return currentRows.getOrDefault(entryKey.toLowerCase(), 0); }

	@Override
	public void setEntryCurrentRowIndex(String entryKey, int rowIndex) { currentRows.put(entryKey.toLowerCase(), rowIndex); }

	@Override
	public int getEntryRowCount(String entryKey) { return getEntryEntity(entryKey).size(); }

	@Override
	public int createNewEntryRow(String entryKey) {
		getEntryEntity(entryKey).addNew();
		return getEntryRowCount(entryKey) - 1;
	}

	@Override
	public void deleteEntryRow(String entryKey, int rowIndex) { getEntryEntity(entryKey).remove(rowIndex); }
}
