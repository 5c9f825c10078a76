// Stand-in for the host platform: column layout of a data set.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {
	private final String[] names;
	private final Map<String, Integer> index = new HashMap<>();

	RowMeta(String[] names) {
		this.names = names.clone();
		for (int i = 0; i < names.length; i++) {
			index.putIfAbsent(names[i].trim().toLowerCase(Locale.ROOT), i);
		}
	}

	public String[] getFieldNames() {
		return names.clone();
	}

	public int getFieldCount() {
		return names.length;
	}

	/** Column index by name, case-insensitive; -1 when absent. */
	int indexOf(String name) {
		Integer i = index.get(name.trim().toLowerCase(Locale.ROOT));
		return i == null ? -1 : i;
	}

	int require(String name) {
		int i = indexOf(name);
		if (i < 0) {
			throw new IllegalArgumentException("Field not found: " + name + " in " + String.join(",", names));
		}
		return i;
	}
}
