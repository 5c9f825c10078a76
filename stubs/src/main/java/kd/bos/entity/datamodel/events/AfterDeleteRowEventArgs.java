// Stand-in for the host platform: entry rows were deleted.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

public class AfterDeleteRowEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final int[] rowIndexs;

	public AfterDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
		super(entryProp);
		this.rowIndexs = rowIndexs;
	}

	public EntryProp getEntryProp() { return (EntryProp) getSource(); }

	public int[] getRowIndexs() { return rowIndexs; }
}
