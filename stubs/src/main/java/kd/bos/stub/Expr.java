// Stand-in for the host platform: the expression language of filters, select columns and the data set algebra
// (paths, literals, ?, arithmetic, comparisons, in, like, is null, and/or/not, case when, abs, cast, `expr [as] alias` items).
// In + and - a null operand counts as 0 (null only when both are null); whole numbers stay Long; comparisons with null are false.
package kd.bos.stub;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.*;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class Expr implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract Object eval(Function<String, Object> resolver);

	public void paths(Collection<String> out) {}

	/** column name when the expression is a bare path, else null. */
	public String column() { return null; }

	public static Expr parse(String text, Object... params) {
		Parser p = new Parser(text, params);
		Expr e = p.or();
		if (p.pos < p.tokens.size()) throw new IllegalArgumentException("cannot parse expression: " + text);
		return e;
	}

	/** a select item: expression plus output name. */
	public static final class Item {
		public final Expr expr;
		public final String name;
		public Item(Expr expr, String name) { this.expr = expr; this.name = name; }
	}

	/** parses "expr", "expr alias" or "expr as alias"; without alias the name is the path or the text. */
	public static Item parseItem(String text) {
		Parser p = new Parser(text, new Object[0]);
		Expr e = p.or();
		p.eat("as");
		String alias = p.pos < p.tokens.size() ? p.tokens.get(p.pos++) : null;
		if (p.pos < p.tokens.size()) throw new IllegalArgumentException("cannot parse select item: " + text);
		return new Item(e, alias != null ? alias : e.column() != null ? e.column() : text.trim());
	}

	/** splits a comma list at top-level commas, dropping blank items. */
	public static List<String> split(String s) {
		List<String> out = new ArrayList<>();
		if (s == null) return out;
		int depth = 0, start = 0;
		boolean quote = false;
		for (int i = 0; i <= s.length(); i++) {
			char c = i < s.length() ? s.charAt(i) : ',';
			if (c == '\'') quote = !quote;
			else if (!quote && c == '(') depth++;
			else if (!quote && c == ')') depth--;
			else if (!quote && depth == 0 && c == ',') { if (!s.substring(start, i).trim().isEmpty()) out.add(s.substring(start, i).trim()); start = i + 1; }
		}
		return out;
	}

	/** the items of a collection or array, else the value itself. */
	public static List<Object> values(Object v) {
		List<Object> l = new ArrayList<>();
		if (v instanceof Collection) l.addAll((Collection<?>) v);
		else if (v != null && v.getClass().isArray()) for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) l.add(java.lang.reflect.Array.get(v, i));
		else l.add(v);
		return l;
	}

	// ---- value semantics ----

	static Object norm(Object v) {
		if (v instanceof Enum) return ((Enum<?>) v).name();
		if (v instanceof Character) return v.toString();
		if (v instanceof DynamicObject) return ((DynamicObject) v).getPkValue();
		if (v instanceof java.sql.Timestamp) return new Date(((Date) v).getTime());
		return v;
	}

	public static boolean isNull(Object v) {
		v = norm(v);
		return v == null || "".equals(v) || v instanceof Long && (Long) v == 0L;
	}

	private static boolean integral(Object v) {
		return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
	}

	/** the value as a BigDecimal; null when null or not a number. */
	public static BigDecimal num(Object v) {
		if (v == null || v instanceof BigDecimal) return (BigDecimal) v;
		if (integral(v)) return BigDecimal.valueOf(((Number) v).longValue());
		if (v instanceof Boolean) return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		try { return new BigDecimal(v.toString().trim()); } catch (NumberFormatException e) { return null; }
	}

	/** text of a value, decimals in plain digits. */
	public static String toStr(Object v) {
		return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
	}

	/** a value usable as a hash key so that 1, 1L and 1.00 group together. */
	public static Object key(Object v) {
		if (v instanceof Number) { BigDecimal d = num(v); return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros(); }
		return v instanceof Date ? (Object) ((Date) v).getTime() : v;
	}

	/** compares two values (numbers by value, booleans with '1'/'0'/true, dates, texts); null when not comparable. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Integer compare(Object a, Object b) {
		a = norm(a); b = norm(b);
		if (a == null || b == null) return null;
		if (a instanceof Boolean || b instanceof Boolean) return Boolean.compare(DynamicObject.toBool(a), DynamicObject.toBool(b));
		if (a instanceof Number || b instanceof Number || a instanceof String && b instanceof String) {
			BigDecimal x = num(a), y = num(b);
			if (x != null && y != null) return x.compareTo(y);
		}
		if (a instanceof Date && b instanceof Date) return ((Date) a).compareTo((Date) b);
		if (a.getClass() == b.getClass() && a instanceof Comparable) return ((Comparable) a).compareTo(b);
		return toStr(a).compareTo(toStr(b));
	}

	/** the sort order of two values: null first, then by compare. */
	public static int order(Object a, Object b) {
		return a == null ? (b == null ? 0 : -1) : b == null ? 1 : compare(a, b);
	}

	public static boolean same(Object a, Object b) {
		Integer c = compare(a, b);
		return c != null && c == 0;
	}

	public static boolean test(String op, Object a, Object b) {
		switch (op) {
			case "like": case "not like":
				if (a == null || b == null) return false;
				boolean m = like(norm(a).toString(), norm(b).toString());
				return op.equals("like") == m;
			case "is null": return isNull(a);
			case "is not null": return !isNull(a);
			case "in": case "not in": {
				boolean found = false;
				for (Object x : values(b)) if (same(a, x)) found = true;
				return op.equals("in") ? found : a != null && !found;
			}
		}
		Integer c = compare(a, b);
		if (c == null) return false;
		switch (op) {
			case "=": case "==": return c == 0;
			case "!=": case "<>": return c != 0;
			case ">": return c > 0;
			case ">=": return c >= 0;
			case "<": return c < 0;
			case "<=": return c <= 0;
			default: throw new IllegalArgumentException("unknown operator " + op);
		}
	}

	static boolean like(String s, String pattern) {
		StringBuilder re = new StringBuilder();
		for (char ch : pattern.toCharArray())
			re.append(ch == '%' ? ".*" : ch == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
		return s.matches("(?s)" + re);
	}

	public static boolean truth(Object v) { return v instanceof Boolean ? (Boolean) v : DynamicObject.toBool(v); }

	/** + - * / : whole numbers stay Long (but /), else BigDecimal; + of texts joins them; / by 0 is null. */
	public static Object arith(char op, Object a, Object b) {
		a = norm(a); b = norm(b);
		if (op == '+' || op == '-') {
			if (a == null && b == null) return null;
			if (a == null) a = 0L;
			if (b == null) b = 0L;
		} else if (a == null || b == null) return null;
		if (integral(a) && integral(b) && op != '/') {
			long x = ((Number) a).longValue(), y = ((Number) b).longValue();
			return op == '+' ? x + y : op == '-' ? x - y : x * y;
		}
		BigDecimal x = num(a), y = num(b);
		if (x == null || y == null) return op == '+' ? a.toString() + b : null;
		switch (op) {
			case '+': return x.add(y);
			case '-': return x.subtract(y);
			case '*': return x.multiply(y);
			default: return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL64);
		}
	}

	// ---- nodes ----

	static final class Const extends Expr {
		final Object v;
		Const(Object v) { this.v = v; }
		public Object eval(Function<String, Object> r) { return v; }
	}

	static final class Path extends Expr {
		final String path;
		Path(String path) { this.path = path; }
		public Object eval(Function<String, Object> r) { return r.apply(path); }
		public void paths(Collection<String> out) { out.add(path); }
		public String column() { return path; }
	}

	static final class Op extends Expr {
		final String op;
		final Expr[] args;
		Op(String op, Expr... args) { this.op = op; this.args = args; }

		public void paths(Collection<String> out) { for (Expr a : args) if (a != null) a.paths(out); }

		public Object eval(Function<String, Object> r) {
			switch (op) {
				case "and": return truth(args[0].eval(r)) && truth(args[1].eval(r));
				case "or": return truth(args[0].eval(r)) || truth(args[1].eval(r));
				case "not": return !truth(args[0].eval(r));
				case "case":
					for (int i = 0; i + 1 < args.length; i += 2) if (truth(args[i].eval(r))) return args[i + 1].eval(r);
					return args.length % 2 == 1 ? args[args.length - 1].eval(r) : null;
				case "in": case "not in": {
					List<Object> l = new ArrayList<>();
					for (int i = 1; i < args.length; i++) l.add(args[i].eval(r));
					return test(op, args[0].eval(r), l);
				}
				case "neg": { Object v = norm(args[0].eval(r)); return v == null ? null : arith('-', 0L, v); }
				case "abs": {
					Object v = norm(args[0].eval(r));
					if (integral(v)) return Math.abs(((Number) v).longValue());
					BigDecimal x = num(v);
					return x == null ? null : x.abs();
				}
				case "+": case "-": case "*": case "/": return arith(op.charAt(0), args[0].eval(r), args[1].eval(r));
				default:
					if (op.startsWith("cast ")) {
						Object v = norm(args[0].eval(r));
						String t = op.substring(5);
						if (v == null) return null;
						if (t.startsWith("decimal") || t.startsWith("bigdecimal") || t.startsWith("double") || t.startsWith("number") || t.startsWith("numeric")) return num(v);
						if (t.startsWith("int")) return num(v) == null ? null : num(v).intValue();
						if (t.startsWith("long") || t.startsWith("bigint")) return num(v) == null ? null : num(v).longValue();
						return toStr(v);
					}
					return test(op, args[0].eval(r), args.length > 1 ? args[1].eval(r) : null);
			}
		}
	}

	// ---- parser ----

	static final class Parser {
		final List<String> tokens = new ArrayList<>();
		final Object[] params;
		int pos, param;

		Parser(String s, Object[] params) {
			this.params = params;
			int i = 0;
			while (i < s.length()) {
				char c = s.charAt(i);
				if (Character.isWhitespace(c)) { i++; continue; }
				int j = i + 1;
				if (c == '\'') {
					StringBuilder sb = new StringBuilder("'");
					while (j < s.length()) {
						if (s.charAt(j) == '\'') { if (j + 1 < s.length() && s.charAt(j + 1) == '\'') { sb.append('\''); j += 2; continue; } break; }
						sb.append(s.charAt(j++));
					}
					tokens.add(sb.toString());
					i = j + 1;
					continue;
				}
				if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
					while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) j++;
				} else if ((c == '!' || c == '<' || c == '>' || c == '=') && j < s.length() && (s.charAt(j) == '=' || c == '<' && s.charAt(j) == '>')) j++;
				tokens.add(s.substring(i, j));
				i = j;
			}
		}

		String peek() { return pos < tokens.size() ? tokens.get(pos) : ""; }

		boolean eat(String t) {
			if (peek().equalsIgnoreCase(t)) { pos++; return true; }
			return false;
		}

		void expect(String t) { if (!eat(t)) throw new IllegalArgumentException("expected " + t + " at " + peek() + " in " + tokens); }

		Expr or() {
			Expr e = and();
			while (eat("or")) e = new Op("or", e, and());
			return e;
		}

		Expr and() {
			Expr e = not();
			while (eat("and")) e = new Op("and", e, not());
			return e;
		}

		Expr not() {
			if (eat("not")) return new Op("not", not());
			return cmp();
		}

		Expr cmp() {
			Expr e = add();
			String t = peek().toLowerCase();
			switch (t) {
				case "=": case "==": case "!=": case "<>": case ">": case ">=": case "<": case "<=":
					pos++;
					return new Op(t, e, add());
				case "is":
					pos++;
					boolean neg = eat("not");
					expect("null");
					return new Op(neg ? "is not null" : "is null", e);
				case "like":
					pos++;
					return new Op("like", e, add());
				case "in":
					pos++;
					return in("in", e);
				case "not":
					pos++;
					if (eat("like")) return new Op("not like", e, add());
					expect("in");
					return in("not in", e);
				default:
					return e;
			}
		}

		Expr in(String op, Expr e) {
			List<Expr> l = new ArrayList<>();
			l.add(e);
			if (eat("?")) for (Object x : values(params[param++])) l.add(new Const(x));
			else {
				expect("(");
				if (!peek().equals(")")) do l.add(add()); while (eat(","));
				expect(")");
			}
			return new Op(op, l.toArray(new Expr[0]));
		}

		Expr add() {
			Expr e = mul();
			while (true) {
				if (eat("+")) e = new Op("+", e, mul());
				else if (eat("-")) e = new Op("-", e, mul());
				else return e;
			}
		}

		Expr mul() {
			Expr e = unary();
			while (true) {
				if (eat("*")) e = new Op("*", e, unary());
				else if (eat("/")) e = new Op("/", e, unary());
				else return e;
			}
		}

		Expr unary() {
			if (eat("-")) return new Op("neg", unary());
			return primary();
		}

		Expr primary() {
			String t = tokens.get(pos++);
			if (t.startsWith("'")) return new Const(t.substring(1));
			if (t.equals("?")) return new Const(params[param++]);
			if (t.equals("(")) { Expr e = or(); expect(")"); return e; }
			String l = t.toLowerCase();
			if (Character.isDigit(t.charAt(0))) return new Const(l.endsWith("l") ? (Object) Long.valueOf(t.substring(0, t.length() - 1)) : l.contains(".") ? new BigDecimal(t) : (Object) Long.valueOf(t));
			switch (l) {
				case "null": return new Const(null);
				case "true": return new Const(Boolean.TRUE);
				case "false": return new Const(Boolean.FALSE);
				case "case": {
					List<Expr> l2 = new ArrayList<>();
					while (eat("when")) { l2.add(or()); expect("then"); l2.add(or()); }
					if (eat("else")) l2.add(or());
					expect("end");
					return new Op("case", l2.toArray(new Expr[0]));
				}
				case "abs": { expect("("); Expr e = or(); expect(")"); return new Op("abs", e); }
				case "cast": {
					expect("("); Expr e = or(); expect("as");
					StringBuilder ty = new StringBuilder();
					while (!peek().equals(")")) ty.append(tokens.get(pos++).toLowerCase());
					expect(")");
					return new Op("cast " + ty, e);
				}
				default: return new Path(t);
			}
		}
	}
}
