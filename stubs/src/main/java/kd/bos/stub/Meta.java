// Stand-in for the host platform: the parsed entity metadata (all kd-entities.txt resources merged).
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class Meta {
	public enum Kind { TEXT, INT, LONG, DECIMAL, BOOL, DATE, REF, MREF, ENTRY, ANY }

	public static final class Prop implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		public String name, column, target;
		public Kind kind;
		public Entity entry, owner;
		/** an entry or multi-reference: the value is a collection of rows. */
		public boolean holdsRows() { return kind == Kind.ENTRY || kind == Kind.MREF; }
	}

	public static final class Entity implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
		public String name, table, pkColumn = "fid", parentColumn;
		public Entity parent;
		public final List<Prop> props = new ArrayList<>();
		public final Map<String, Prop> byName = new HashMap<>();
		public Prop prop(String n) { return n == null ? null : byName.get(n.toLowerCase()); }
		public boolean hasTable() { return table != null && !"-".equals(table); }
		/** an entity that declares `id text` is keyed by text (bos_entityobject: entity numbers). */
		public boolean textPk() { Prop p = prop("id"); return p != null && p.kind == Kind.TEXT; }
		void add(Prop p) { p.owner = this; props.add(p); byName.put(p.name.toLowerCase(), p); }
	}

	private static Map<String, Entity> entities;

	public static synchronized Map<String, Entity> all() {
		if (entities == null) {
			Map<String, Entity> m = new LinkedHashMap<>();
			try {
				Enumeration<URL> urls = Meta.class.getClassLoader().getResources("kd-entities.txt");
				while (urls.hasMoreElements()) parse(urls.nextElement(), m);
			} catch (Exception e) {
				throw new IllegalStateException("cannot read kd-entities.txt: " + e, e);
			}
			entities = m;
		}
		return entities;
	}

	public static Entity entity(String name) {
		Entity e = all().get(name == null ? null : name.toLowerCase());
		if (e == null) throw new IllegalArgumentException("unknown entity: " + name);
		return e;
	}

	private static void parse(URL url, Map<String, Entity> m) throws Exception {
		Deque<Entity> stack = new ArrayDeque<>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
			String line; int no = 0;
			while ((line = r.readLine()) != null) {
				no++;
				int h = line.indexOf('#');
				if (h >= 0) line = line.substring(0, h);
				String[] w = line.trim().split("\\s+");
				if (w[0].isEmpty()) continue;
				String col = null;
				List<String> ws = new ArrayList<>();
				for (String s : w) { if (s.startsWith("col=")) col = s.substring(4).toLowerCase(); else ws.add(s); }
				String k = ws.get(0);
				if (k.equals("entity")) {
					Entity e = new Entity();
					e.name = ws.get(1).toLowerCase(); e.table = ws.size() > 2 ? ws.get(2).toLowerCase() : "-";
					Entity old = m.get(e.name);
					if (old != null) e = old; else m.put(e.name, e);
					stack.clear(); stack.push(e);
				} else if (k.equals("end")) {
					stack.pop();
				} else if (k.equals("entry") || k.equals("subentry")) {
					Entity parent = stack.peek();
					Prop p = parent.prop(ws.get(1));
					Entity e;
					if (p != null) e = p.entry; else {
						e = new Entity();
						e.name = ws.get(1).toLowerCase(); e.table = ws.get(2).toLowerCase(); e.parent = parent;
						e.pkColumn = parent.parent == null ? "fentryid" : "fdetailid";
						e.parentColumn = parent.pkColumn;
						p = new Prop(); p.name = ws.get(1); p.kind = Kind.ENTRY; p.entry = e;
						parent.add(p);
					}
					stack.push(e);
				} else {
					Entity e = stack.peek();
					if (e == null) throw new IllegalStateException(url + ":" + no + ": property outside entity");
					if (e.prop(k) != null) continue;
					Prop p = new Prop(); p.name = k;
					p.kind = Kind.valueOf(ws.get(1).toUpperCase());
					if (p.kind == Kind.REF || p.kind == Kind.MREF) p.target = ws.get(2).toLowerCase();
					p.column = p.kind == Kind.MREF ? null : col != null ? col : "f" + k.toLowerCase() + (p.kind == Kind.REF ? "id" : "");
					e.add(p);
				}
			}
		}
	}

	/** the type of flat query rows: untyped properties named by the select text or alias. */
	public static Entity rowEntity(Collection<String> names) {
		Entity e = new Entity();
		e.name = "";
		for (String n : names) rowProp(e, n);
		return e;
	}

	public static synchronized Prop rowProp(Entity e, String name) {
		Prop p = e.prop(name);
		if (p == null) { p = new Prop(); p.name = name; p.kind = Kind.ANY; e.add(p); }
		return p;
	}

	/** Table and column definitions for creation in H2 (entities sharing a table get the union of columns). */
	public static List<String> ddl() {
		Map<String, Map<String, String>> tables = new LinkedHashMap<>();
		for (Entity e : all().values()) ddl(e, tables);
		List<String> out = new ArrayList<>();
		tables.forEach((t, cols) -> {
			StringBuilder sb = new StringBuilder("CREATE TABLE " + t + " (");
			cols.forEach((c, ty) -> sb.append(c).append(' ').append(ty).append(','));
			sb.setLength(sb.length() - 1);
			out.add(sb.append(')').toString());
		});
		return out;
	}

	private static void ddl(Entity e, Map<String, Map<String, String>> tables) {
		if (e.hasTable()) {
			Map<String, String> cols = tables.computeIfAbsent(e.table, t -> new LinkedHashMap<>());
			cols.put(e.pkColumn, e.textPk() ? "VARCHAR(200) NOT NULL PRIMARY KEY" : "BIGINT NOT NULL PRIMARY KEY");
			if (e.parentColumn != null) { cols.put(e.parentColumn, "BIGINT DEFAULT 0"); cols.put("fseq", "INT DEFAULT 0"); }
			for (Prop p : e.props) {
				if (p.kind == Kind.MREF) {
					Map<String, String> m = tables.computeIfAbsent(mrefTable(p), t -> new LinkedHashMap<>());
					m.put("fpkid", "BIGINT NOT NULL PRIMARY KEY"); m.put("fid", "BIGINT"); m.put("fbasedataid", "BIGINT"); m.put("fseq", "INT DEFAULT 0");
				}
				if (p.holdsRows() || p.column.equals(e.pkColumn)) continue;
				cols.putIfAbsent(p.column, sqlType(p.kind));
			}
		}
		for (Prop p : e.props) if (p.kind == Kind.ENTRY) ddl(p.entry, tables);
	}

	public static String mrefTable(Prop p) { return p.owner.table + "_" + p.name.toLowerCase(); }

	static String sqlType(Kind k) {
		switch (k) {
			case INT: return "INT DEFAULT 0";
			case LONG: case REF: return "BIGINT DEFAULT 0";
			case DECIMAL: return "DECIMAL(31,10) DEFAULT 0";
			case BOOL: return "CHAR(1) DEFAULT '0'";
			case DATE: return "TIMESTAMP";
			default: return "VARCHAR(2000) DEFAULT ''";
		}
	}
}
