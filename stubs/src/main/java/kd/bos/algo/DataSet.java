// Stand-in for the host platform: in-memory data set (relational algebra over rows).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.function.Function;

import kd.bos.stub.Expr;

/**
 * Rows are read once through hasNext/next (or iterator, for-each, forEach); isEmpty looks without reading.
 * Every operation returns a new data set built from the rows not yet read and leaves this one as it is.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
	final RowMeta meta;
	final List<Object[]> rows;
	private int pos;

	DataSet(String[] fields, List<Object[]> rows) {
		this.meta = new RowMeta(fields);
		this.rows = rows;
	}

	@Override
	public boolean hasNext() {
		return pos < rows.size();
	}

	@Override
	public Row next() {
		if (pos >= rows.size()) {
			throw new NoSuchElementException();
		}
		return new Row(meta, rows.get(pos++));
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	public boolean isEmpty() {
		return pos >= rows.size();
	}

	@Override
	public void close() {
		pos = rows.size();
	}

	public RowMeta getRowMeta() {
		return meta;
	}

	public DataSet copy() {
		return new DataSet(meta.getFieldNames(), new ArrayList<>(rest()));
	}

	List<Object[]> rest() {
		return rows.subList(pos, rows.size());
	}

	/** Looks a column up in one row of this set. */
	Function<String, Object> env(Object[] row) {
		return name -> row[meta.require(name)];
	}

	public DataSet select(String fields) {
		return select(Expr.split(fields).toArray(new String[0]));
	}

	public DataSet select(String[] fields) {
		List<Expr.Item> items = new ArrayList<>();
		for (String f : fields) {
			if (!f.trim().isEmpty()) {
				items.add(Expr.parseItem(f));
			}
		}
		String[] names = items.stream().map(i -> i.name).toArray(String[]::new);
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : rest()) {
			Object[] v = new Object[items.size()];
			Function<String, Object> env = env(row);
			for (int i = 0; i < v.length; i++) {
				v[i] = items.get(i).expr.eval(env);
			}
			out.add(v);
		}
		return new DataSet(names, out);
	}

	public DataSet addField(String expression, String alias) {
		Expr e = Expr.parse(expression);
		String[] names = Arrays.copyOf(meta.getFieldNames(), meta.getFieldCount() + 1);
		names[names.length - 1] = alias;
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : rest()) {
			Object[] v = Arrays.copyOf(row, names.length);
			v[names.length - 1] = e.eval(env(row));
			out.add(v);
		}
		return new DataSet(names, out);
	}

	public DataSet filter(String expression) {
		Expr e = Expr.parse(expression);
		List<Object[]> out = new ArrayList<>();
		for (Object[] row : rest()) {
			if (Expr.truth(e.eval(env(row)))) {
				out.add(row);
			}
		}
		return new DataSet(meta.getFieldNames(), out);
	}

	/** Appends the rows of the others, pairing columns by position. */
	public DataSet union(DataSet... others) {
		List<Object[]> out = new ArrayList<>(rest());
		for (DataSet o : others) {
			if (o.meta.getFieldCount() != meta.getFieldCount()) {
				throw new IllegalArgumentException("union: column counts differ: " + String.join(",", meta.getFieldNames())
						+ " / " + String.join(",", o.meta.getFieldNames()));
			}
			out.addAll(o.rest());
		}
		return new DataSet(meta.getFieldNames(), out);
	}

	/** Sorts by "field [asc|desc]" items; null sorts first ascending. */
	public DataSet orderBy(String[] fields) {
		Comparator<Object[]> cmp = (a, b) -> 0;
		for (String f : fields) {
			String[] parts = f.trim().split("\\s+");
			int i = meta.require(parts[0]);
			boolean desc = parts.length > 1 && parts[1].toLowerCase(Locale.ROOT).equals("desc");
			Comparator<Object[]> c = (a, b) -> Expr.order(a[i], b[i]);
			cmp = cmp.thenComparing(desc ? c.reversed() : c);
		}
		List<Object[]> out = new ArrayList<>(rest());
		out.sort(cmp);
		return new DataSet(meta.getFieldNames(), out);
	}

	public JoinDataSet join(DataSet other) {
		return join(other, JoinType.INNER);
	}

	public JoinDataSet join(DataSet other, JoinType type) {
		return new JoinDataSet(this, other, type);
	}

	public GroupbyDataSet groupBy(String[] fields) {
		return new GroupbyDataSet(this, fields);
	}
}
