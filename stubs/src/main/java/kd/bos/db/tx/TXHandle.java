// Stand-in for the host platform: a transaction scope on the shared connection (nested ones use savepoints).
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import kd.bos.stub.Host;

/**
 * The outermost scope commits or rolls back; nested ones roll back to or release their savepoint.
 */
public class TXHandle implements AutoCloseable {
	private final Savepoint savepoint;
	private final boolean outer;
	private boolean rollback, closed;

	TXHandle(boolean outer) {
		try {
			Connection c = Host.connection();
			this.outer = outer;
			if (outer) { c.setAutoCommit(false); savepoint = null; }
			else savepoint = c.setSavepoint();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public void markRollback() { rollback = true; }

	@Override
	public void close() {
		if (closed) return;
		closed = true;
		TX.closed(this);
		try {
			Connection c = Host.connection();
			if (outer) {
				if (rollback) c.rollback(); else c.commit();
				c.setAutoCommit(true);
			} else if (rollback) c.rollback(savepoint);
			else c.releaseSavepoint(savepoint);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
