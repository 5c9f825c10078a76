/*
 * Test helper that runs raw SQL on the stub host's connection and flattens query results into
 * comparable strings.
 */
package kd.fi.fa.business;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.Host;

/** 测试用库访问：直接执行 SQL，按行读取查询结果 */
public final class TestDb {

	/** 执行 SQL（可含多条语句） */
	public static void exec(String sql) throws Exception {
		// Closes only the statement; the connection belongs to Host.
		try (Statement st = Host.connection().createStatement()) {
			st.execute(sql);
		}
	}

	/** 查询结果：每行各列以逗号相连，金额去掉末尾的 0 */
	public static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Statement st = Host.connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= n; i++) {
					// BigDecimal 1000.00 prints as "1000" and 0.50 as "0.5"; toPlainString avoids
					// "1E+3". A SQL null prints as "null".
					sb.append(i > 1 ? "," : "").append(rs.getObject(i) instanceof BigDecimal b ? b.stripTrailingZeros().toPlainString() : rs.getObject(i));
				}
				rows.add(sb.toString());
			}
		}
		return rows;
	}
}
