// Stand-in for the host platform: the properties of an entity type, also found by name (case-insensitive).
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
	private static final long serialVersionUID = 1L;

	public IDataEntityProperty get(String name) {
		for (IDataEntityProperty p : this) if (p.getName().equalsIgnoreCase(name)) return p;
		return null;
	}
}
