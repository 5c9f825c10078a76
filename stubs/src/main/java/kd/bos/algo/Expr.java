// Stand-in for the host platform: expression parser and evaluator of the data set algebra.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * A parsed expression over a row. Forms: literals (null, true, false, 12, 0L, 1.5, 'text'), column names
 * (case-insensitive, may contain dots), = == != <> < <= > >=, is [not] null, and/or/not, + - * /, parentheses,
 * abs(x), cast(x as decimal|long|int|string), case when c then a [when ...] else b end.
 * In + and - a null operand counts as 0 (null only when both are null); comparisons with null are false.
 */
abstract class Expr {
	/** Column name when the expression is a bare column, else null. */
	String column() {
		return null;
	}

	abstract Object eval(Function<String, Object> env);

	/** A select item: expression plus output name. */
	static final class Item {
		final Expr expr;
		final String name;

		Item(Expr expr, String name) {
			this.expr = expr;
			this.name = name;
		}
	}

	static Expr parse(String text) {
		Parser p = new Parser(text);
		Expr e = p.expr();
		if (p.peek() != null) {
			throw p.error();
		}
		return e;
	}

	/** Parses "expr", "expr alias" or "expr as alias". */
	static Item parseItem(String text) {
		Parser p = new Parser(text);
		Expr e = p.expr();
		String alias = null;
		if (p.peekWord("as")) {
			p.next();
		}
		if (p.peek() != null) {
			alias = p.next();
		}
		if (p.peek() != null) {
			throw p.error();
		}
		return new Item(e, alias != null ? alias : e.column() != null ? e.column() : text.trim());
	}

	/** Splits a comma list at top-level commas, dropping blank items. */
	static List<String> split(String list) {
		List<String> out = new ArrayList<>();
		int depth = 0;
		int start = 0;
		boolean quoted = false;
		for (int i = 0; i <= list.length(); i++) {
			char c = i < list.length() ? list.charAt(i) : ',';
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && c == ',') {
				String s = list.substring(start, i).trim();
				if (!s.isEmpty()) {
					out.add(s);
				}
				start = i + 1;
			}
		}
		return out;
	}

	// ---- value helpers ----

	static String toStr(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		return v.toString();
	}

	static BigDecimal toDecimal(Object v) {
		if (v == null || v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = v.toString().trim();
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	private static boolean integral(Object v) {
		return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
	}

	/** Compares two non-null values: numbers by value, dates by time, else as text. */
	static int compare(Object a, Object b) {
		if (a instanceof Number || b instanceof Number) {
			try {
				return toDecimal(a).compareTo(toDecimal(b));
			} catch (NumberFormatException e) {
				return toStr(a).compareTo(toStr(b));
			}
		}
		if (a instanceof Date && b instanceof Date) {
			return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
		}
		if (a instanceof Boolean && b instanceof Boolean) {
			return Boolean.compare((Boolean) a, (Boolean) b);
		}
		return toStr(a).compareTo(toStr(b));
	}

	/** Null-safe equality for keys (null equals nothing). */
	static boolean same(Object a, Object b) {
		return a != null && b != null && compare(a, b) == 0;
	}

	/** A value usable as a hash key so that 1, 1L and 1.00 group together. */
	static Object key(Object v) {
		if (v instanceof Number) {
			BigDecimal d = toDecimal(v instanceof Double || v instanceof Float ? v.toString() : v);
			return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
		}
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		return v;
	}

	static boolean truth(Object v) {
		return v instanceof Boolean && (Boolean) v;
	}

	static Object arith(char op, Object a, Object b) {
		if (op == '+' || op == '-') {
			if (a == null && b == null) {
				return null;
			}
			if (a == null) {
				a = 0L;
			}
			if (b == null) {
				b = 0L;
			}
		} else if (a == null || b == null) {
			return null;
		}
		if (integral(a) && integral(b) && op != '/') {
			long x = ((Number) a).longValue();
			long y = ((Number) b).longValue();
			return op == '+' ? x + y : op == '-' ? x - y : x * y;
		}
		BigDecimal x = toDecimal(a);
		BigDecimal y = toDecimal(b);
		switch (op) {
			case '+':
				return x.add(y);
			case '-':
				return x.subtract(y);
			case '*':
				return x.multiply(y);
			default:
				return x.divide(y, MathContext.DECIMAL64);
		}
	}

	static Object cast(Object v, String type) {
		if (v == null) {
			return null;
		}
		switch (type) {
			case "decimal":
			case "bigdecimal":
			case "double":
				return toDecimal(v);
			case "long":
			case "bigint":
				return toDecimal(v).longValue();
			case "int":
			case "integer":
				return toDecimal(v).intValue();
			case "string":
			case "varchar":
				return toStr(v);
			default:
				throw new IllegalArgumentException("Unsupported cast type: " + type);
		}
	}

	// ---- parser ----

	private static final class Parser {
		private final String text;
		private final List<String> tokens = new ArrayList<>();
		private int pos;

		Parser(String text) {
			this.text = text;
			int i = 0;
			int n = text.length();
			while (i < n) {
				char c = text.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (c == '\'') {
					StringBuilder sb = new StringBuilder("'");
					i++;
					while (true) {
						if (i >= n) {
							throw new IllegalArgumentException("Unclosed string in: " + text);
						}
						char d = text.charAt(i++);
						if (d == '\'') {
							if (i < n && text.charAt(i) == '\'') {
								i++;
							} else {
								break;
							}
						}
						sb.append(d);
					}
					tokens.add(sb.toString());
				} else if (Character.isLetterOrDigit(c) || c == '_') {
					int s = i;
					while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || "_.".indexOf(text.charAt(i)) >= 0)) {
						i++;
					}
					tokens.add(text.substring(s, i));
				} else {
					String two = i + 1 < n ? text.substring(i, i + 2) : "";
					if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("==")) {
						tokens.add(two);
						i += 2;
					} else if ("=<>+-*/(),".indexOf(c) >= 0) {
						tokens.add(String.valueOf(c));
						i++;
					} else {
						throw new IllegalArgumentException("Unexpected '" + c + "' in: " + text);
					}
				}
			}
		}

		String peek() {
			return pos < tokens.size() ? tokens.get(pos) : null;
		}

		boolean peekWord(String w) {
			String t = peek();
			return t != null && t.equalsIgnoreCase(w);
		}

		String next() {
			if (pos >= tokens.size()) {
				throw error();
			}
			return tokens.get(pos++);
		}

		void expect(String w) {
			if (!next().equalsIgnoreCase(w)) {
				throw error();
			}
		}

		IllegalArgumentException error() {
			return new IllegalArgumentException("Cannot parse expression at token " + pos + ": " + text);
		}

		Expr expr() {
			Expr e = and();
			while (peekWord("or")) {
				next();
				Expr l = e;
				Expr r = and();
				e = fn(env -> truth(l.eval(env)) || truth(r.eval(env)));
			}
			return e;
		}

		private Expr and() {
			Expr e = not();
			while (peekWord("and")) {
				next();
				Expr l = e;
				Expr r = not();
				e = fn(env -> truth(l.eval(env)) && truth(r.eval(env)));
			}
			return e;
		}

		private Expr not() {
			if (peekWord("not")) {
				next();
				Expr e = not();
				return fn(env -> !truth(e.eval(env)));
			}
			return cmp();
		}

		private Expr cmp() {
			Expr l = add();
			String t = peek();
			if (t == null) {
				return l;
			}
			if (t.equalsIgnoreCase("is")) {
				next();
				boolean neg = peekWord("not");
				if (neg) {
					next();
				}
				expect("null");
				return fn(env -> (l.eval(env) == null) != neg);
			}
			if (!Arrays.asList("=", "==", "!=", "<>", "<", "<=", ">", ">=").contains(t)) {
				return l;
			}
			next();
			Expr r = add();
			return fn(env -> {
				Object a = l.eval(env);
				Object b = r.eval(env);
				if (a == null || b == null) {
					return false;
				}
				int c = compare(a, b);
				return t.startsWith("<") && !t.equals("<>") ? c < 0 || (t.equals("<=") && c == 0)
						: t.startsWith(">") ? c > 0 || (t.equals(">=") && c == 0)
						: t.equals("!=") || t.equals("<>") ? c != 0 : c == 0;
			});
		}

		private Expr add() {
			Expr e = mul();
			while ("+".equals(peek()) || "-".equals(peek())) {
				char op = next().charAt(0);
				Expr l = e;
				Expr r = mul();
				e = fn(env -> arith(op, l.eval(env), r.eval(env)));
			}
			return e;
		}

		private Expr mul() {
			Expr e = unary();
			while ("*".equals(peek()) || "/".equals(peek())) {
				char op = next().charAt(0);
				Expr l = e;
				Expr r = unary();
				e = fn(env -> arith(op, l.eval(env), r.eval(env)));
			}
			return e;
		}

		private Expr unary() {
			if ("-".equals(peek())) {
				next();
				Expr e = unary();
				return fn(env -> {
					Object v = e.eval(env);
					return v == null ? null : arith('-', 0L, v);
				});
			}
			return primary();
		}

		private Expr primary() {
			String t = next();
			char c = t.charAt(0);
			if (c == '\'') {
				String s = t.substring(1);
				return fn(env -> s);
			}
			if (t.equals("(")) {
				Expr e = expr();
				expect(")");
				return e;
			}
			if (Character.isDigit(c)) {
				Object v = number(t);
				return fn(env -> v);
			}
			if (!Character.isLetter(c) && c != '_') {
				throw error();
			}
			String w = t.toLowerCase(Locale.ROOT);
			switch (w) {
				case "null":
					return fn(env -> null);
				case "true":
				case "false":
					Boolean b = Boolean.valueOf(w);
					return fn(env -> b);
				case "case":
					return caseWhen();
				default:
					break;
			}
			if ("(".equals(peek())) {
				next();
				Expr arg = expr();
				if (w.equals("cast")) {
					expect("as");
					String type = next().toLowerCase(Locale.ROOT);
					expect(")");
					cast(null, type);
					return fn(env -> cast(arg.eval(env), type));
				}
				expect(")");
				if (w.equals("abs")) {
					return fn(env -> {
						Object v = arg.eval(env);
						if (v == null) {
							return null;
						}
						return integral(v) ? (Object) Math.abs(((Number) v).longValue()) : toDecimal(v).abs();
					});
				}
				throw new IllegalArgumentException("Unsupported function " + t + " in: " + text);
			}
			return new Expr() {
				@Override
				String column() {
					return t;
				}

				@Override
				Object eval(Function<String, Object> env) {
					return env.apply(t);
				}
			};
		}

		private Expr caseWhen() {
			List<Expr> conds = new ArrayList<>();
			List<Expr> vals = new ArrayList<>();
			while (peekWord("when")) {
				next();
				conds.add(expr());
				expect("then");
				vals.add(expr());
			}
			Expr other;
			if (peekWord("else")) {
				next();
				other = expr();
			} else {
				other = fn(env -> null);
			}
			expect("end");
			return fn(env -> {
				for (int i = 0; i < conds.size(); i++) {
					if (truth(conds.get(i).eval(env))) {
						return vals.get(i).eval(env);
					}
				}
				return other.eval(env);
			});
		}

		private Object number(String t) {
			if (t.endsWith("L") || t.endsWith("l")) {
				return Long.parseLong(t.substring(0, t.length() - 1));
			}
			if (t.contains(".")) {
				return new BigDecimal(t);
			}
			long v = Long.parseLong(t);
			return v == (int) v ? (Object) (int) v : (Object) v;
		}
	}

	private static Expr fn(Function<Function<String, Object>, Object> f) {
		return new Expr() {
			@Override
			Object eval(Function<String, Object> env) {
				return f.apply(env);
			}
		};
	}
}
