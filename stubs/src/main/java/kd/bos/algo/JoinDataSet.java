// Stand-in for the host platform: join builder of the data set algebra.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.Expr;

/**
 * join(other[, type]).on(left, right)[.on(..)].select(..).finish(). Columns of the missing side are null.
 * In select(String[] left, String[] right) each list is read from its own side only; in select(String[])
 * names resolve to the left side first, then to the right side.
 */
public class JoinDataSet {
	private final DataSet left;
	private final DataSet right;
	private final JoinType type;
	private final List<String[]> keys = new ArrayList<>();
	private final List<Expr.Item> items = new ArrayList<>();
	private final List<Integer> sides = new ArrayList<>(); // 0 both (left first), 1 left only, 2 right only

	JoinDataSet(DataSet left, DataSet right, JoinType type) {
		this.left = left;
		this.right = right;
		this.type = type;
	}

	public JoinDataSet on(String leftField, String rightField) {
		keys.add(new String[]{leftField.trim(), rightField.trim()});
		return this;
	}

	public JoinDataSet select(String[] fields) {
		add(fields, 0);
		return this;
	}

	public JoinDataSet select(String[] leftFields, String[] rightFields) {
		add(leftFields, 1);
		add(rightFields, 2);
		return this;
	}

	private void add(String[] fields, int side) {
		for (String f : fields) {
			if (!f.trim().isEmpty()) {
				items.add(Expr.parseItem(f));
				sides.add(side);
			}
		}
	}

	public DataSet finish() {
		List<Object[]> ls = left.rest();
		List<Object[]> rs = right.rest();
		int[] li = new int[keys.size()];
		int[] ri = new int[keys.size()];
		for (int k = 0; k < li.length; k++) {
			li[k] = left.meta.require(keys.get(k)[0]);
			ri[k] = right.meta.require(keys.get(k)[1]);
		}
		List<Object[]> out = new ArrayList<>();
		boolean[] rightMatched = new boolean[rs.size()];
		for (Object[] l : ls) {
			boolean matched = false;
			for (int j = 0; j < rs.size(); j++) {
				Object[] r = rs.get(j);
				boolean eq = true;
				for (int k = 0; k < li.length && eq; k++) {
					eq = Expr.same(l[li[k]], r[ri[k]]);
				}
				if (eq) {
					matched = true;
					rightMatched[j] = true;
					out.add(row(l, r));
				}
			}
			if (!matched && (type == JoinType.LEFT || type == JoinType.FULL)) {
				out.add(row(l, null));
			}
		}
		if (type == JoinType.RIGHT || type == JoinType.FULL) {
			for (int j = 0; j < rs.size(); j++) {
				if (!rightMatched[j]) {
					out.add(row(null, rs.get(j)));
				}
			}
		}
		return new DataSet(items.stream().map(i -> i.name).toArray(String[]::new), out);
	}

	private Object[] row(Object[] l, Object[] r) {
		Object[] v = new Object[items.size()];
		for (int i = 0; i < v.length; i++) {
			int side = sides.get(i);
			v[i] = items.get(i).expr.eval(name -> value(name, l, r, side));
		}
		return v;
	}

	private Object value(String name, Object[] l, Object[] r, int side) {
		int i = side == 2 ? -1 : side == 1 ? left.meta.require(name) : left.meta.indexOf(name);
		if (i >= 0) {
			return l == null ? null : l[i];
		}
		i = right.meta.require(name);
		return r == null ? null : r[i];
	}
}
