// Stand-in for the host platform: a list of DynamicObjects (entry rows, query rows).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * An ArrayList whose addNew appends an empty DynamicObject of this collection's type.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private transient DynamicObjectType type;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectCollection(DynamicObjectType type, Collection<DynamicObject> rows) {
		this(type);
		addAll(rows);
	}

	public DynamicObjectType getDynamicObjectType() { return type; }

	public DynamicObject addNew() {
		DynamicObject o = new DynamicObject(type);
		add(o);
		return o;
	}
}
