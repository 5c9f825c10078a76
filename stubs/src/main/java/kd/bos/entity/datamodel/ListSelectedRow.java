// Stand-in for the host platform: a row of a list (bill pk and entry pk).
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Object primaryKeyValue, entryPrimaryKeyValue;

	public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
		this.entryPrimaryKeyValue = entryPrimaryKeyValue;
	}

	public Object getPrimaryKeyValue() { return primaryKeyValue; }

	public Object getEntryPrimaryKeyValue() { return entryPrimaryKeyValue; }
}
