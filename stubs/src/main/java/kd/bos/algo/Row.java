// Stand-in for the host platform: one row of a data set.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.stub.Expr;

public class Row {
	private final RowMeta meta;
	private final Object[] values;

	Row(RowMeta meta, Object[] values) {
		this.meta = meta;
		this.values = values;
	}

	public Object get(String name) {
		return values[meta.require(name)];
	}

	public Object get(int index) {
		return values[index];
	}

	public String getString(String name) {
		return Expr.toStr(get(name));
	}

	public Long getLong(String name) {
		Object v = get(name);
		return v == null ? null : Expr.num(v).longValue();
	}

	public BigDecimal getBigDecimal(String name) {
		return Expr.num(get(name));
	}

	public Date getDate(String name) {
		Object v = get(name);
		if (v instanceof java.time.LocalDate) {
			return java.sql.Date.valueOf((java.time.LocalDate) v);
		}
		if (v instanceof java.time.LocalDateTime) {
			return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
		}
		return (Date) v;
	}
}
