// Stand-in for the host platform: SQL text with its parameters, built piece by piece.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String text, Object... values) {
		sql.append(text);
		if (values != null) Collections.addAll(params, values);
		return this;
	}

	/** `prefix IN (?, ...)`; an empty list gives a condition that matches nothing (everything for `x not`). */
	public SqlBuilder appendIn(String prefix, Object[] values) {
		if (values == null || values.length == 0) {
			boolean not = prefix.trim().toLowerCase().endsWith(" not");
			sql.append(' ').append(prefix.replaceAll(not ? "(?i)\\S+\\s+not\\s*$" : "\\S+\\s*$", not ? "1 = 1 " : "1 = 0 "));
			return this;
		}
		sql.append(' ').append(prefix).append(" IN (");
		for (int i = 0; i < values.length; i++) {
			sql.append(i == 0 ? "?" : ",?");
			params.add(values[i]);
		}
		sql.append(") ");
		return this;
	}

	public SqlBuilder appendIn(String prefix, List<?> values) {
		return appendIn(prefix, values == null ? null : values.toArray());
	}

	public String getSql() { return sql.toString(); }

	public List<Object> getParams() { return params; }

	@Override
	public String toString() { return sql + " " + params; }
}
