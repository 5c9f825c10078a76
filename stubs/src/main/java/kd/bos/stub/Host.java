// Stand-in for the host platform: the shared H2 connection, table creation and id generation.
package kd.bos.stub;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public final class Host {
	private static Connection connection;
	private static final AtomicLong ids = new AtomicLong(1_000_000_000_000L);

	public static synchronized Connection connection() {
		try {
			if (connection == null || connection.isClosed()) {
				String url = System.getProperty("kd.jdbc.url", "jdbc:h2:mem:fa;DB_CLOSE_DELAY=-1");
				connection = DriverManager.getConnection(url, "sa", "");
				connection.setAutoCommit(true);
			}
			return connection;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** drops every object in H2 and creates all tables of the merged metadata. */
	public static synchronized void reset() {
		try (Statement st = connection().createStatement()) {
			if (!connection.getAutoCommit()) connection.rollback();
			connection.setAutoCommit(true);
			kd.bos.db.tx.TX.reset();
			st.execute("DROP ALL OBJECTS");
			for (String ddl : Meta.ddl()) st.execute(ddl);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static long nextId() { return ids.incrementAndGet(); }

	/** a value as a JDBC parameter: enums by name, booleans as '1'/'0', dates as timestamps, objects by pk. */
	public static Object param(Object v) {
		if (v instanceof Enum) return ((Enum<?>) v).name();
		if (v instanceof Boolean) return (Boolean) v ? "1" : "0";
		if (v instanceof Character) return v.toString();
		if (v instanceof DynamicObject) return ((DynamicObject) v).getPkValue();
		if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) return new java.sql.Timestamp(((java.util.Date) v).getTime());
		return v;
	}

	/** a value read from JDBC as the stand-in hands it out. */
	public static Object value(Object v) {
		if (v instanceof java.util.Date) return DynamicObject.toDate(v);
		if (v instanceof BigDecimal) {
			BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
			return d.scale() < 0 ? d.setScale(0) : d;
		}
		return v;
	}

	public static PreparedStatement prepare(String sql, List<?> params) throws SQLException {
		PreparedStatement ps = connection().prepareStatement(sql);
		for (int i = 0; params != null && i < params.size(); i++) ps.setObject(i + 1, param(params.get(i)));
		return ps;
	}

	/** translates the host dialect forms the code uses that H2 does not accept ("delete t where"). */
	public static String sql(String sql) {
		return sql.replaceFirst("(?is)^\\s*delete\\s+(?!from\\s)(\\w+)", "delete from $1");
	}
}
