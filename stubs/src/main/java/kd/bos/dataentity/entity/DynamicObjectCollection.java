// Stand-in for the host platform: a list of DynamicObjects (entry rows, query rows).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private transient DynamicObjectType type;
	private transient DynamicObject parent;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
		this.type = type;
		this.parent = parent;
	}

	public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent, Collection<DynamicObject> rows) {
		this(type, parent);
		addAll(rows);
	}

	public DynamicObjectType getDynamicObjectType() { return type; }

	public DynamicObject getParent() { return parent; }

	public DynamicObject addNew() {
		DynamicObject o = new DynamicObject(type);
		add(o);
		return o;
	}
}
