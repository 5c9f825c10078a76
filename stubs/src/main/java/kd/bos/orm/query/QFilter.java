// Stand-in for the host platform: a filter on entity properties (paths across references and entries), evaluated in memory.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.*;
import java.util.function.Function;

import kd.bos.stub.Expr;

public class QFilter implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String property, cp;
	private final Object value;
	private final Expr expr;
	private final List<QFilter> ands = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property.trim();
		this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
		this.value = value;
		this.expr = null;
	}

	private QFilter(Expr expr, String text) {
		this.property = text;
		this.cp = null;
		this.value = null;
		this.expr = expr;
	}

	/** a filter written as an expression: `a = ? and b.id != 'x'`, with `?` taken from params in order. */
	public static QFilter of(String expression, Object... params) {
		return new QFilter(Expr.parse(expression, params), expression);
	}

	public static QFilter isNotNull(String property) { return new QFilter(property, "is not null", null); }

	/** adds `and f` to this filter and returns this filter. */
	public QFilter and(QFilter f) {
		if (f != null) ands.add(f);
		return this;
	}

	public QFilter[] toArray() { return new QFilter[]{this}; }

	public String getProperty() { return property; }

	public String getCP() { return cp; }

	public Object getValue() { return value; }

	/** the property paths this filter reads. */
	public void paths(Collection<String> out) {
		if (expr != null) expr.paths(out);
		else out.add(property);
		for (QFilter f : ands) f.paths(out);
	}

	/** evaluates the filter, reading paths through the resolver. */
	public boolean test(Function<String, Object> resolver) {
		boolean r = expr != null ? Expr.truth(expr.eval(resolver)) : testLeaf(resolver.apply(property));
		return r && ands.stream().allMatch(f -> f.test(resolver));
	}

	private boolean testLeaf(Object v) {
		if (v instanceof List) { // a multi-reference path: its ids
			List<?> l = (List<?>) v;
			if (cp.endsWith("null")) return cp.equals("is null") == l.isEmpty();
			for (Object x : l) if (testLeaf(x)) return true;
			return false;
		}
		return Expr.test(cp, v, value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (expr != null) sb.append(property);
		else {
			sb.append(property).append(' ').append(cp);
			if (!cp.endsWith("null")) sb.append(' ').append(value instanceof String ? "'" + value + "'" : value == null || !value.getClass().isArray() ? String.valueOf(value) : Expr.values(value).toString());
		}
		for (QFilter f : ands) sb.append(" and (").append(f).append(')');
		return sb.toString();
	}
}
