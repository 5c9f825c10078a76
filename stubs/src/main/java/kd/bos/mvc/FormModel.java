// Stand-in for the host platform: a form's data model. Its fields are those of the metadata entity whose id is the form id;
// every setValue fires propertyChanged on the form's plug-ins with the old and new value.
package kd.bos.mvc;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.*;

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

	/** the metadata property of a head or entry field, or null when the form has none. */
	public Meta.Prop field(String key) {
		Meta.Entity form = data.getDataEntityType().entity();
		Meta.Prop f = form.prop(key);
		for (Meta.Prop e : form.props) if (f == null && e.kind == Meta.Kind.ENTRY) f = e.entry.prop(key);
		return f;
	}

	/** the metadata property of a head or entry field. */
	public Meta.Prop prop(String key) {
		Meta.Prop f = field(key);
		if (f == null) throw new IllegalArgumentException("form " + view.getEntityId() + " has no field " + key);
		return f;
	}

	/** the entry property holding this field, or null for a head field. */
	public Meta.Prop entryOf(String key) {
		Meta.Entity form = data.getDataEntityType().entity(), owner = prop(key).owner;
		return owner == form ? null : form.prop(owner.name);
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
			Collection<?> ids = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
			if (ids != null) for (Object id : ids) c.addNew().set("fbasedataid", id);
		} else {
			row.set(key, value);
		}
		Object now = row.get(key);
		// an unchanged value (compared by its text: a reference by its id, a multi-reference by its ids) fires no event
		if (old == null ? now == null : now != null && text(old).equals(text(now))) return;
		ChangeData change = new ChangeData(rowIndex, old, now);
		PropertyChangedArgs args = new PropertyChangedArgs(row.getDataEntityType().getProperty(key), new ChangeData[]{change});
		view.plugins.forEach(p -> p.propertyChanged(args));
	}

	/** a value's text (as the launcher prints it): a reference by its id, a multi-reference or entry by its ids, a decimal
	 * without trailing zeros, a date as yyyy-MM-dd (with the time when not midnight). */
	public static String text(Object v) {
		if (v == null) return "";
		if (v instanceof DynamicObject) return String.valueOf(((DynamicObject) v).getPkValue());
		if (v instanceof DynamicObjectCollection) {
			StringJoiner j = new StringJoiner(",", "[", "]");
			for (DynamicObject o : (DynamicObjectCollection) v)
				j.add(String.valueOf(o.getDataEntityType().prop("fbasedataid") != null ? o.get("fbasedataid_id") : o.getPkValue()));
			return j.toString();
		}
		if (v instanceof BigDecimal) return ((BigDecimal) v).stripTrailingZeros().toPlainString();
		if (v instanceof Date) {
			Calendar c = Calendar.getInstance();
			c.setTime((Date) v);
			boolean midnight = c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) + c.get(Calendar.SECOND) == 0;
			return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) v);
		}
		return v.toString();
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
