// Stand-in for the host platform: a data entity whose properties come from its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.*;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Expr;
import kd.bos.stub.Meta;
import kd.bos.stub.Meta.Kind;
import kd.bos.stub.Store;

/**
 * Keeps plain values in a map keyed by metadata property, and each reference as an id plus an
 * object loaded on first read; entry and multi-reference collections are created empty on first
 * read. get tries, in order, a held property, id, seq (entry rows only), name_id for a reference's
 * id, then dotted paths through references. A name the entity lacks throws, except on table-less
 * query rows, where get gives null and set adds the property. Each set marks the property in a
 * dirty set that markSaved clears. copy copies entry rows but shares referenced objects; copyFrom
 * skips the pk and any property whose kind differs.
 */
public class DynamicObject extends DataEntityBase {
	private static final long serialVersionUID = 1L;
	private final DynamicObjectType type;
	private Object pk = 0L;
	private int seq;
	private final Map<Meta.Prop, Object> values = new HashMap<>();
	private final Map<Meta.Prop, Long> refIds = new HashMap<>();
	private final Set<Meta.Prop> dirty = new LinkedHashSet<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		for (Meta.Prop p : type.entity().props)
			if (type.holds(p)) values.put(p, defaultValue(p.kind));
	}

	static Object defaultValue(Kind k) {
		switch (k) {
			case TEXT: return "";
			case INT: return 0;
			case LONG: return 0L;
			case DECIMAL: return BigDecimal.ZERO;
			case BOOL: return Boolean.FALSE;
			default: return null;
		}
	}

	public DynamicObjectType getDataEntityType() { return type; }

	public DynamicObjectType getDynamicObjectType() { return type; }

	@Override
	public Object getPkValue() { return pk; }

	public boolean containsProperty(String name) {
		return "id".equalsIgnoreCase(name) && type.entity().table != null || type.prop(name) != null;
	}

	// ---- reading ----

	public Object get(String name) {
		Meta.Prop p = type.prop(name);
		if (p != null) return value(p);
		if ("id".equalsIgnoreCase(name)) return pk;
		if ("seq".equalsIgnoreCase(name) && type.entity().parentColumn != null) return seq;
		if (name.endsWith("_id")) {
			p = type.prop(name.substring(0, name.length() - 3));
			if (p != null && p.kind == Kind.REF) return refId(p);
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			String first = name.substring(0, dot), rest = name.substring(dot + 1);
			if (first.equalsIgnoreCase(type.entity().name) && type.prop(first) == null) return get(rest);
			p = type.prop(first);
			if (p != null && p.kind == Kind.REF && "id".equalsIgnoreCase(rest)) return refId(p);
			Object v = get(first);
			if (v instanceof DynamicObject) return ((DynamicObject) v).get(rest);
			return null;
		}
		if (type.entity().prop(name) != null || type.entity().table == null) return null;
		throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
	}

	private Object value(Meta.Prop p) {
		Object v = values.get(p);
		if (p.kind == Kind.REF && v == null) {
			Long id = refIds.get(p);
			if (id != null && id != 0L) {
				v = BusinessDataServiceHelper.loadSingle(id, p.target);
				if (v != null) values.put(p, v);
			}
		} else if (p.holdsRows() && v == null) {
			v = new DynamicObjectCollection(Store.itemType(p));
			values.put(p, v);
		}
		return v;
	}

	private Long refId(Meta.Prop p) {
		Long id = refIds.get(p);
		return id == null ? 0L : id;
	}

	public String getString(String name) {
		Object v = get(name);
		if (v == null) return null;
		if (v instanceof DynamicObject) return String.valueOf(((DynamicObject) v).getPkValue());
		if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
		if (v instanceof Enum) return ((Enum<?>) v).name();
		return v.toString();
	}

	public long getLong(String name) { return toLong(get(name)); }

	public int getInt(String name) { return (int) toLong(get(name)); }

	public BigDecimal getBigDecimal(String name) { return toDecimal(get(name)); }

	public boolean getBoolean(String name) { return toBool(get(name)); }

	public Date getDate(String name) { return toDate(get(name)); }

	public DynamicObject getDynamicObject(String name) {
		Object v = get(name);
		return v instanceof DynamicObject ? (DynamicObject) v : null;
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) { return (DynamicObjectCollection) get(name); }

	public LocaleString getLocaleString(String name) { return new LocaleString(getString(name)); }

	// ---- writing ----

	public void set(String name, Object value) {
		Meta.Prop p = type.prop(name);
		if (p == null && "id".equalsIgnoreCase(name)) { pk = type.entity().table == null ? value : toLong(value); return; }
		if (p == null && "seq".equalsIgnoreCase(name) && type.entity().parentColumn != null) { seq = (int) toLong(value); return; }
		if (p == null && name.endsWith("_id")) {
			Meta.Prop r = type.prop(name.substring(0, name.length() - 3));
			if (r != null && r.kind == Kind.REF) { refIds.put(r, toLong(value)); dirty.add(r); return; }
		}
		if (p == null) {
			if (type.entity().table == null) p = type.addRowProp(name);
			else throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
		}
		switch (p.kind) {
			case REF:
				if (value instanceof DynamicObject) {
					values.put(p, value);
					refIds.put(p, toLong(((DynamicObject) value).getPkValue()));
				} else {
					values.put(p, null);
					refIds.put(p, toLong(value));
				}
				break;
			case ENTRY: case MREF:
				DynamicObjectCollection c = (DynamicObjectCollection) value(p);
				if (value != c) {
					c.clear();
					if (value instanceof Collection)
						for (Object o : (Collection<?>) value) c.addNew().copyFrom((DynamicObject) o);
				}
				break;
			default:
				values.put(p, convert(p.kind, value));
		}
		dirty.add(p);
	}

	public static Object convert(Kind k, Object v) {
		if (v instanceof Enum) v = ((Enum<?>) v).name();
		if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
		switch (k) {
			case TEXT: return Expr.toStr(v);
			case INT: return v == null ? 0 : (int) toLong(v);
			case LONG: return toLong(v);
			case DECIMAL: return toDecimal(v);
			case BOOL: return toBool(v);
			case DATE: return toDate(v);
			default: return v;
		}
	}

	public static long toLong(Object v) {
		if (v == null) return 0L;
		if (v instanceof Number) return ((Number) v).longValue();
		if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
		if (v instanceof DynamicObject) return toLong(((DynamicObject) v).getPkValue());
		String s = v.toString().trim();
		return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
	}

	public static BigDecimal toDecimal(Object v) {
		if (v == null || v instanceof BigDecimal) return (BigDecimal) v;
		if (v instanceof Number) return new BigDecimal(v.toString());
		String s = v.toString().trim();
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	public static boolean toBool(Object v) {
		if (v == null) return false;
		if (v instanceof Boolean) return (Boolean) v;
		if (v instanceof Number) return ((Number) v).intValue() != 0;
		String s = v.toString().trim();
		return s.equals("1") || s.equalsIgnoreCase("true");
	}

	public static Date toDate(Object v) {
		if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) return new Date(((Date) v).getTime());
		return (Date) v;
	}

	// ---- for the stand-in's store ----

	/** raw access for the store: the value (or the id of a reference) of a held property. */
	public Object raw(Meta.Prop p) {
		if (p.kind == Kind.REF) return refId(p);
		if (p.holdsRows()) return value(p);
		return values.get(p);
	}

	/** the store fills a loaded property, without marking it changed. */
	public void load(Meta.Prop p, Object v) {
		if (p.kind == Kind.REF) { refIds.put(p, toLong(v)); values.put(p, null); }
		else values.put(p, p.kind == Kind.ANY ? v : convert(p.kind, v));
	}

	public void loadPk(Object pk) { this.pk = pk; }

	/** the row number of an entry row (column fseq). */
	public void loadSeq(int seq) { this.seq = seq; }

	public Set<Meta.Prop> dirty() { return dirty; }

	public void markSaved() {
		dirty.clear();
		getDataEntityState().setFromDatabase(true);
	}

	/** copies the same-named properties of another object (entry rows copied, references shared), not the pk. */
	void copyFrom(DynamicObject src) {
		for (Meta.Prop p : type.entity().props) {
			Meta.Prop q = src.type.prop(p.name);
			if (!type.holds(p) || q == null || q.kind != p.kind) continue;
			if (p.kind == Kind.REF) {
				values.put(p, src.values.get(q));
				refIds.put(p, src.refId(q));
				dirty.add(p);
			} else set(p.name, src.raw(q));
		}
	}

	/** a deep copy new to the database: entries copied, references shared. */
	public DynamicObject copy(boolean clearPk) {
		DynamicObject o = new DynamicObject(type);
		if (!clearPk) o.pk = pk;
		for (Meta.Prop p : type.entity().props) {
			if (!type.holds(p)) continue;
			if (p.holdsRows()) {
				DynamicObjectCollection src = (DynamicObjectCollection) value(p), dst = (DynamicObjectCollection) o.value(p);
				for (DynamicObject r : src) dst.add(r.copy(clearPk));
			} else {
				o.values.put(p, values.get(p));
				if (refIds.containsKey(p)) o.refIds.put(p, refIds.get(p));
			}
		}
		return o;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(type.getName()).append('{');
		if (type.entity().table != null) sb.append("id=").append(pk);
		for (Meta.Prop p : type.entity().props)
			if (type.holds(p) && !p.holdsRows()) sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ").append(p.name).append('=').append(raw(p));
		return sb.append('}').toString();
	}
}
