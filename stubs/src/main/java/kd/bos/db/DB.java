// Stand-in for the host platform: raw SQL on the shared H2 database.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSets;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

/**
 * One H2 database serves every route: queries hold all rows in memory under lower-case column
 * labels, ids come from Host.nextId for any table, and batches run row by row.
 */
public class DB {
	public static long genLongId(String tableName) { return Host.nextId(); }

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		try (PreparedStatement ps = Host.prepare(Host.sql(sql), params == null ? null : Arrays.asList(params)); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			String[] names = new String[md.getColumnCount()];
			for (int i = 0; i < names.length; i++) names[i] = md.getColumnLabel(i + 1).toLowerCase();
			List<Object[]> rows = new ArrayList<>();
			while (rs.next()) {
				Object[] row = new Object[names.length];
				for (int i = 0; i < names.length; i++) row[i] = Host.value(rs.getObject(i + 1));
				rows.add(row);
			}
			return DataSets.of(names, rows);
		} catch (SQLException e) {
			throw new IllegalStateException(sql + ": " + e.getMessage(), e);
		}
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sb) {
		return queryDataSet(algoKey, route, sb.getSql(), sb.getParams().toArray());
	}

	public static int update(DBRoute route, String sql, Object[] params) {
		return Store.update(Host.sql(sql), params == null ? null : Arrays.asList(params));
	}

	public static int update(DBRoute route, SqlBuilder sb) {
		return update(route, sb.getSql(), sb.getParams().toArray());
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		int[] out = new int[params.size()];
		for (int i = 0; i < out.length; i++) out[i] = update(route, sql, params.get(i));
		return out;
	}
}
