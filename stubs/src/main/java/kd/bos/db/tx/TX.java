// Stand-in for the host platform: transactions on the shared H2 connection.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {
	private static final Deque<TXHandle> open = new ArrayDeque<>();

	public static synchronized TXHandle required(String key) {
		TXHandle h = new TXHandle(open.isEmpty());
		open.push(h);
		return h;
	}

	public static TXHandle requiresNew(String key) { return required(key); }

	static synchronized void closed(TXHandle h) { open.remove(h); }

	/** forgets open scopes (Host.reset). */
	public static synchronized void reset() { open.clear(); }
}
