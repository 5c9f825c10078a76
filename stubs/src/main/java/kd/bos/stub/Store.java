// Stand-in for the host platform: loading, saving and deleting data entities in H2 tables made from the metadata.
package kd.bos.stub;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.stub.Meta.Entity;
import kd.bos.stub.Meta.Kind;
import kd.bos.stub.Meta.Prop;

public final class Store {
	private static final Map<Prop, EntityType> mrefTypes = new HashMap<>();

	/** the row type of an entry, or of a multi-reference: rows of its side table, with the reference `fbasedataid`. */
	public static synchronized EntityType itemType(Prop p) {
		if (p.kind == Kind.ENTRY) return new EntityType(p.entry, null);
		return mrefTypes.computeIfAbsent(p, k -> {
			Entity e = new Entity();
			e.name = p.name.toLowerCase(); e.table = Meta.mrefTable(p); e.pkColumn = "fpkid"; e.parentColumn = "fid";
			Prop r = new Prop(); r.name = "fbasedataid"; r.kind = Kind.REF; r.target = p.target; r.column = "fbasedataid";
			e.add(r);
			return new EntityType(e, null);
		});
	}

	/** `?, ?, ...` for n parameters. */
	private static String marks(int n) { return String.join(",", Collections.nCopies(n, "?")); }

	/** the property limit of a select string: header fields named, entries holding a named field, `x_id` as x. */
	public static Set<String> limit(Entity e, String select) {
		if (select == null || select.trim().isEmpty() || select.trim().equals("*")) return null;
		Set<String> limit = new HashSet<>();
		for (String item : select.split(",")) {
			String s = item.trim().split("\\s+")[0];
			String first = s.split("\\.")[0];
			if (first.equalsIgnoreCase(e.name) && s.contains(".")) first = s.split("\\.")[1];
			if (first.toLowerCase().endsWith("_id")) first = first.substring(0, first.length() - 3);
			Prop p = e.prop(first);
			if (p == null)
				for (Prop ep : e.props) if (ep.kind == Kind.ENTRY && ep.entry.prop(first) != null) p = ep;
			if (p != null) limit.add(p.name.toLowerCase());
		}
		return limit;
	}

	/** loads the objects of the pks (all when null), in the pks' order, skipping missing ones. */
	public static List<DynamicObject> load(DynamicObjectType type, Collection<?> pks) {
		Entity e = type.entity();
		if (!e.hasTable()) return new ArrayList<>();
		List<Object> ids = null;
		if (pks != null) {
			ids = new ArrayList<>();
			for (Object pk : pks) ids.add(e.textPk() ? String.valueOf(pk) : DynamicObject.toLong(pk));
		}
		List<DynamicObject> list = rows(type, e.pkColumn, ids, null);
		if (ids != null) {
			Map<Object, DynamicObject> byId = new HashMap<>();
			for (DynamicObject o : list) byId.put(o.getPkValue(), o);
			list = new ArrayList<>();
			for (Object id : new LinkedHashSet<>(ids)) if (byId.containsKey(id)) list.add(byId.get(id));
		}
		return list;
	}

	private static List<DynamicObject> rows(DynamicObjectType type, String keyColumn, List<Object> keys, Map<Long, List<DynamicObject>> byParent) {
		Entity e = type.entity();
		List<DynamicObject> list = new ArrayList<>();
		if (keys != null && keys.isEmpty()) return list;
		StringBuilder sql = new StringBuilder("select * from ").append(e.table);
		if (keys != null) sql.append(" where ").append(keyColumn).append(" in (").append(marks(keys.size())).append(')');
		if (e.parentColumn != null) sql.append(" order by ").append(e.parentColumn).append(", fseq, ").append(e.pkColumn);
		try (PreparedStatement ps = Host.prepare(sql.toString(), keys); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			Set<String> cols = new HashSet<>();
			for (int i = 1; i <= md.getColumnCount(); i++) cols.add(md.getColumnLabel(i).toLowerCase());
			while (rs.next()) {
				DynamicObject o = new DynamicObject(type);
				o.loadPk(e.textPk() ? rs.getString(e.pkColumn) : rs.getLong(e.pkColumn));
				if (e.parentColumn != null) o.loadSeq(rs.getInt("fseq"));
				for (Prop p : e.props)
					if (type.holds(p) && p.column != null && cols.contains(p.column)) o.load(p, Host.value(rs.getObject(p.column)));
				o.markSaved();
				list.add(o);
				if (byParent != null) byParent.computeIfAbsent(rs.getLong(e.parentColumn), k -> new ArrayList<>()).add(o);
			}
		} catch (SQLException ex) {
			throw new IllegalStateException(sql + ": " + ex.getMessage(), ex);
		}
		if (list.isEmpty()) return list;
		List<Object> pks = new ArrayList<>();
		for (DynamicObject o : list) pks.add(o.getPkValue());
		for (Prop p : e.props) {
			if (!type.holds(p) || !p.holdsRows()) continue;
			EntityType itemType = itemType(p);
			Map<Long, List<DynamicObject>> children = new HashMap<>();
			rows(itemType, itemType.entity().parentColumn, pks, children);
			for (DynamicObject o : list) {
				DynamicObjectCollection c = o.getDynamicObjectCollection(p.name);
				c.addAll(children.getOrDefault((Long) o.getPkValue(), Collections.emptyList()));
			}
		}
		return list;
	}

	// ---- saving ----

	public static void save(DynamicObject[] objects) {
		for (DynamicObject o : objects) {
			if (o == null) continue;
			save(o, null, 0);
		}
	}

	private static void save(DynamicObject o, Object parentPk, int seq) {
		Entity e = o.getDynamicObjectType().entity();
		if (!e.hasTable()) return;
		long pk = DynamicObject.toLong(o.getPkValue());
		boolean exists = pk != 0 && (o.getDataEntityState().getFromDatabase() || exists(e, pk));
		if (pk == 0) { pk = Host.nextId(); o.loadPk(pk); }
		List<String> cols = new ArrayList<>();
		List<Object> vals = new ArrayList<>();
		for (Prop p : e.props) {
			if (!o.getDynamicObjectType().holds(p) || p.column == null || p.column.equals(e.pkColumn)) continue;
			if (exists && !o.dirty().contains(p)) continue;
			cols.add(p.column);
			vals.add(dbValue(p, o.raw(p)));
		}
		if (e.parentColumn != null) {
			if (parentPk != null) { cols.add(e.parentColumn); vals.add(parentPk); }
			cols.add("fseq"); vals.add(seq);
			o.loadSeq(seq);
		}
		if (exists) {
			if (!cols.isEmpty()) {
				vals.add(pk);
				update("update " + e.table + " set " + String.join(" = ?, ", cols) + " = ? where " + e.pkColumn + " = ?", vals);
			}
		} else {
			cols.add(0, e.pkColumn); vals.add(0, pk);
			update("insert into " + e.table + " (" + String.join(", ", cols) + ") values (" + marks(cols.size()) + ")", vals);
		}
		for (Prop p : e.props) {
			if (!o.getDynamicObjectType().holds(p) || !p.holdsRows()) continue;
			DynamicObjectCollection rows = (DynamicObjectCollection) o.raw(p);
			Entity ce = itemType(p).entity();
			Set<Long> keep = new HashSet<>();
			int i = 0;
			for (DynamicObject r : rows) {
				save(r, pk, ++i);
				keep.add((Long) r.getPkValue());
			}
			if (exists) {
				List<Long> gone = new ArrayList<>(ids(ce, ce.parentColumn, Collections.singletonList(pk)));
				gone.removeAll(keep);
				delete(ce, gone);
			}
		}
		o.markSaved();
	}

	private static Object dbValue(Prop p, Object v) {
		if (v == null && p.kind == Kind.TEXT) return "";
		if (v == null && (p.kind == Kind.DECIMAL || p.kind == Kind.INT || p.kind == Kind.LONG || p.kind == Kind.REF)) return 0;
		if (v == null && p.kind == Kind.BOOL) return "0";
		if (p.kind == Kind.TEXT || p.kind == Kind.ANY) return v;
		return DynamicObject.convert(p.kind, v);
	}

	private static boolean exists(Entity e, long pk) {
		return !ids(e, e.pkColumn, Collections.singletonList(pk)).isEmpty();
	}

	private static List<Long> ids(Entity e, String column, List<?> keys) {
		List<Long> out = new ArrayList<>();
		if (keys.isEmpty()) return out;
		String sql = "select " + e.pkColumn + " from " + e.table + " where " + column + " in (" + marks(keys.size()) + ")";
		try (PreparedStatement ps = Host.prepare(sql, keys); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) out.add(rs.getLong(1));
		} catch (SQLException ex) {
			throw new IllegalStateException(sql + ": " + ex.getMessage(), ex);
		}
		return out;
	}

	public static int update(String sql, List<?> params) {
		try (PreparedStatement ps = Host.prepare(sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException ex) {
			throw new IllegalStateException(sql + ": " + ex.getMessage(), ex);
		}
	}

	// ---- deleting ----

	/** deletes the rows of these pks with their entries, sub-entries and multi-reference rows; returns the count. */
	public static int delete(Entity e, Collection<?> pks) {
		List<Long> ids = new ArrayList<>();
		for (Object pk : pks) ids.add(DynamicObject.toLong(pk));
		if (ids.isEmpty() || !e.hasTable()) return 0;
		for (Prop p : e.props) {
			if (!p.holdsRows()) continue;
			Entity ce = itemType(p).entity();
			delete(ce, ids(ce, ce.parentColumn, ids));
		}
		return update("delete from " + e.table + " where " + e.pkColumn + " in (" + marks(ids.size()) + ")", ids);
	}
}
