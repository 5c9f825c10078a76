// Stand-in for the host platform: entity queries evaluated in memory on loaded objects, flattened to one row per entry row.
package kd.bos.stub;

import java.util.*;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Meta.Entity;
import kd.bos.stub.Meta.Kind;
import kd.bos.stub.Meta.Prop;

public final class Query {
	public final List<String> names = new ArrayList<>();
	public final List<Object[]> rows = new ArrayList<>();

	/** runs `select` on the entity's objects that pass all filters (null ones skipped), ordered by `orderBy`, at most `limit` rows. */
	public static Query run(String entity, String select, QFilter[] filters, String orderBy, int limit) {
		Entity me = Meta.entity(entity);
		Query q = new Query();
		List<Expr> cols = new ArrayList<>();
		for (String item : Expr.split(select)) {
			Expr.Item it = Expr.parseItem(item);
			q.names.add(it.name);
			cols.add(it.expr);
		}
		List<Expr> order = new ArrayList<>();
		List<Boolean> desc = new ArrayList<>();
		for (String item : Expr.split(orderBy)) {
			String[] w = item.trim().split("\\s+");
			order.add(Expr.parse(w[0]));
			desc.add(w.length > 1 && w[1].equalsIgnoreCase("desc"));
		}
		List<QFilter> fs = new ArrayList<>();
		if (filters != null) for (QFilter f : filters) if (f != null) fs.add(f);
		List<String> sPaths = new ArrayList<>(), fPaths = new ArrayList<>();
		for (Expr c : cols) c.paths(sPaths);
		for (Expr c : order) c.paths(sPaths);
		sPaths.removeIf(x -> q.names.stream().anyMatch(x::equalsIgnoreCase) && !pathExists(me, x));
		for (QFilter f : fs) f.paths(fPaths);
		List<Entity> sEntries = entries(me, sPaths, new ArrayList<>()), fEntries = entries(me, fPaths, new ArrayList<>(sEntries));
		fEntries.removeAll(sEntries);
		List<Object[]> keyed = new ArrayList<>();
		for (DynamicObject o : Store.load(new MainEntityType(me, null), me.textPk() ? null : pks(fs))) {
			each(o, new HashMap<>(), sEntries, 0, ctx -> {
				boolean[] pass = {false};
				each(o, new HashMap<>(ctx), fEntries, 0, c2 -> {
					if (pass[0]) return;
					Function<String, Object> r = path -> resolve(o, c2, path);
					pass[0] = fs.stream().allMatch(f -> f.test(r));
				});
				if (!pass[0]) return;
				Function<String, Object> r = path -> resolve(o, ctx, path);
				Object[] row = new Object[cols.size()], key = new Object[order.size()];
				for (int i = 0; i < row.length; i++) row[i] = value(cols.get(i).eval(r));
				Function<String, Object> r2 = path -> {
					for (int i = 0; i < row.length; i++) if (q.names.get(i).equalsIgnoreCase(path)) return row[i];
					return r.apply(path);
				};
				for (int i = 0; i < key.length; i++) key[i] = order.get(i).eval(r2);
				keyed.add(new Object[]{row, key});
			});
		}
		keyed.sort((a, b) -> {
			Object[] x = (Object[]) a[1], y = (Object[]) b[1];
			for (int i = 0; i < x.length; i++) {
				int c = Expr.order(x[i], y[i]);
				if (c != 0) return desc.get(i) ? -c : c;
			}
			return 0;
		});
		for (Object[] k : keyed) if (limit < 0 || q.rows.size() < limit) q.rows.add((Object[]) k[0]);
		return q;
	}

	/** the pks of the entity's objects that pass the filters, ordered by `orderBy`. */
	public static List<Object> ids(String entity, QFilter[] filters, String orderBy) {
		List<Object> pks = new ArrayList<>();
		for (Object[] r : run(entity, "id", filters, orderBy, -1).rows) pks.add(r[0]);
		return pks;
	}

	private static Object value(Object v) {
		if (v instanceof DynamicObject) return ((DynamicObject) v).getPkValue();
		if (v instanceof java.math.BigDecimal) return Host.value(v);
		return v;
	}

	/** query rows as flat DynamicObjects keyed by the column names. */
	public DynamicObjectCollection collection() {
		DynamicObjectType type = new DynamicObjectType(Meta.rowEntity(names), null);
		DynamicObjectCollection c = new DynamicObjectCollection(type);
		for (Object[] row : rows) {
			DynamicObject o = new DynamicObject(type);
			for (int i = 0; i < row.length; i++) o.load(type.entity().prop(names.get(i)), row[i]);
			c.add(o);
		}
		return c;
	}

	/** pks that a top-level `id = x` / `id in (...)` filter allows, to load fewer objects; null = all. */
	private static Collection<?> pks(List<QFilter> fs) {
		for (QFilter f : fs) {
			if (f.getCP() == null || !"id".equalsIgnoreCase(f.getProperty())) continue;
			Object v = f.getValue();
			if (f.getCP().equals("=")) return v == null ? Collections.emptyList() : Collections.singletonList(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof Enum ? 0 : v);
			if (f.getCP().equals("in")) {
				List<Object> l = Expr.values(v);
				l.replaceAll(x -> x instanceof DynamicObject ? ((DynamicObject) x).getPkValue() : x);
				l.removeIf(x -> !(x instanceof Number) && !(x instanceof String && ((String) x).trim().matches("-?\\d+")));
				return l;
			}
		}
		return null;
	}

	/** the entries (with their parent entries) that the paths cross, parents first. */
	private static List<Entity> entries(Entity me, List<String> paths, List<Entity> out) {
		for (String path : paths) {
			String[] segs = path.split("\\.");
			Entity e = me;
			for (int i = start(me, segs); i < segs.length; i++) {
				Prop p = e.prop(segs[i]);
				if (p == null) {
					Entity owner = owner(e, segs[i]);
					if (owner == null) break;
					add(owner, out);
					e = owner;
					i--;
					continue;
				}
				if (p.kind != Kind.ENTRY) break;
				add(p.entry, out);
				e = p.entry;
			}
		}
		return out;
	}

	/** the first segment to read: a leading entity name (`fa_card_fin.org`) is skipped. */
	private static int start(Entity me, String[] segs) {
		return segs.length > 1 && segs[0].equalsIgnoreCase(me.name) && me.prop(segs[0]) == null ? 1 : 0;
	}

	private static boolean pathExists(Entity me, String path) {
		String first = path.split("\\.")[0];
		return me.prop(first) != null || owner(me, first) != null || first.equalsIgnoreCase("id") || first.equalsIgnoreCase(me.name);
	}

	private static void add(Entity e, List<Entity> out) {
		if (e.parent != null && e.parent.parent != null) add(e.parent, out);
		if (!out.contains(e)) out.add(e);
	}

	/** the entry (or sub-entry) of e that holds a field of this name. */
	private static Entity owner(Entity e, String field) {
		for (Prop p : e.props)
			if (p.kind == Kind.ENTRY) {
				if (p.entry.prop(field) != null) return p.entry;
				Entity sub = owner(p.entry, field);
				if (sub != null) return sub;
			}
		return null;
	}

	private static String entryProp(Entity e) {
		for (Prop p : e.parent.props) if (p.entry == e) return p.name;
		throw new IllegalStateException();
	}

	/** calls back once per combination of rows of the given entries (an empty entry gives one null row). */
	private static void each(DynamicObject o, Map<Entity, DynamicObject> ctx, List<Entity> entries, int i, java.util.function.Consumer<Map<Entity, DynamicObject>> cb) {
		if (i == entries.size()) { cb.accept(ctx); return; }
		Entity e = entries.get(i);
		DynamicObject parent = e.parent.parent == null ? o : ctx.get(e.parent);
		List<DynamicObject> rows = parent == null ? Collections.emptyList() : parent.getDynamicObjectCollection(entryProp(e));
		if (rows.isEmpty()) rows = Collections.singletonList(null);
		for (DynamicObject r : rows) {
			ctx.put(e, r);
			each(o, ctx, entries, i + 1, cb);
		}
		ctx.remove(e);
	}

	/** the value of a path on an object, with entry rows taken from the context; a reference gives its id. */
	public static Object resolve(DynamicObject root, Map<Entity, DynamicObject> ctx, String path) {
		String[] segs = path.split("\\.");
		Entity me = root.getDynamicObjectType().entity();
		DynamicObject cur = root;
		for (int i = start(me, segs); i < segs.length; i++) {
			if (cur == null) return null;
			String s = segs[i];
			boolean last = i == segs.length - 1;
			Entity e = cur.getDynamicObjectType().entity();
			Prop p = e.prop(s);
			if (p == null) {
				if (s.equalsIgnoreCase("id")) return last ? cur.getPkValue() : null;
				if (s.toLowerCase().endsWith("_id")) {
					Prop r = e.prop(s.substring(0, s.length() - 3));
					if (r != null && r.kind == Kind.REF) return last ? cur.raw(r) : null;
				}
				Entity owner = owner(e, s);
				if (owner == null) throw new IllegalArgumentException("entity " + me.name + ": unknown property path " + path);
				cur = row(cur, owner, ctx);
				i--;
				continue;
			}
			switch (p.kind) {
				case ENTRY:
					cur = row(cur, p.entry, ctx);
					if (last) return cur == null ? null : cur.getPkValue();
					break;
				case REF:
					if (last || i == segs.length - 2 && segs[i + 1].equalsIgnoreCase("id")) return cur.raw(p);
					cur = cur.getDynamicObject(p.name);
					break;
				case MREF:
					DynamicObjectCollection items = (DynamicObjectCollection) cur.raw(p);
					if (last) {
						List<Object> ids = new ArrayList<>();
						for (DynamicObject it : items) ids.add(it.get("fbasedataid_id"));
						return ids;
					}
					cur = items.isEmpty() ? null : items.get(0).getDynamicObject("fbasedataid");
					if (i + 1 < segs.length && segs[i + 1].equalsIgnoreCase("fbasedataid")) i++;
					break;
				default:
					return last ? cur.raw(p) : null;
			}
		}
		return cur;
	}

	/** the context's row of an entry under cur (the first row when the entry is reached through a reference). */
	private static DynamicObject row(DynamicObject cur, Entity entry, Map<Entity, DynamicObject> ctx) {
		if (ctx.containsKey(entry)) return ctx.get(entry);
		DynamicObject parent = entry.parent == cur.getDynamicObjectType().entity() ? cur : row(cur, entry.parent, ctx);
		if (parent == null) return null;
		List<DynamicObject> rows = parent.getDynamicObjectCollection(entryProp(entry));
		return rows.isEmpty() ? null : rows.get(0);
	}
}
