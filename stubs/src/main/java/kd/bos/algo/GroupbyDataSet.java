// Stand-in for the host platform: group-by builder of the data set algebra.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.stub.Expr;

/**
 * groupBy(keys).sum(..)/max(..)/min(..).finish(): the key columns in the given order, then the aggregates in
 * call order. Null values are skipped; an aggregate over no value is null.
 */
public class GroupbyDataSet {
	private final DataSet source;
	private final String[] keys;
	private final List<String> kinds = new ArrayList<>();
	private final List<Expr.Item> aggs = new ArrayList<>();

	GroupbyDataSet(DataSet source, String[] keys) {
		this.source = source;
		this.keys = Arrays.stream(keys).map(String::trim).toArray(String[]::new);
	}

	public GroupbyDataSet sum(String field) {
		return agg("sum", field, field);
	}

	public GroupbyDataSet sum(String expression, String alias) {
		return agg("sum", expression, alias);
	}

	public GroupbyDataSet max(String field) {
		return agg("max", field, field);
	}

	public GroupbyDataSet min(String field) {
		return agg("min", field, field);
	}

	private GroupbyDataSet agg(String kind, String expression, String alias) {
		kinds.add(kind);
		aggs.add(new Expr.Item(Expr.parse(expression), alias.trim()));
		return this;
	}

	public DataSet finish() {
		int[] ki = Arrays.stream(keys).mapToInt(source.meta::require).toArray();
		Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
		for (Object[] row : source.rest()) {
			List<Object> key = new ArrayList<>();
			for (int i : ki) {
				key.add(Expr.key(row[i]));
			}
			Object[] acc = groups.get(key);
			if (acc == null) {
				acc = new Object[ki.length + aggs.size()];
				for (int i = 0; i < ki.length; i++) {
					acc[i] = row[ki[i]];
				}
				groups.put(key, acc);
			}
			Function<String, Object> env = source.env(row);
			for (int a = 0; a < aggs.size(); a++) {
				Object v = aggs.get(a).expr.eval(env);
				Object cur = acc[ki.length + a];
				if (v == null) {
					continue;
				}
				if (cur == null) {
					acc[ki.length + a] = kinds.get(a).equals("sum") && v instanceof Integer ? (Object) ((Integer) v).longValue() : v;
				} else if (kinds.get(a).equals("sum")) {
					acc[ki.length + a] = Expr.arith('+', cur, v instanceof Number ? v : new BigDecimal(v.toString()));
				} else {
					int c = Expr.compare(v, cur);
					if (kinds.get(a).equals("max") ? c > 0 : c < 0) {
						acc[ki.length + a] = v;
					}
				}
			}
		}
		String[] names = new String[ki.length + aggs.size()];
		System.arraycopy(keys, 0, names, 0, ki.length);
		for (int a = 0; a < aggs.size(); a++) {
			names[ki.length + a] = aggs.get(a).name;
		}
		return new DataSet(names, new ArrayList<>(groups.values()));
	}
}
