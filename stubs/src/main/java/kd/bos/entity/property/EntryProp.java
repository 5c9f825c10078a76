// Stand-in for the host platform: an entry property (a collection of entry rows).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.stub.Meta;

public class EntryProp extends DynamicProperty {
	public EntryProp(String name, Meta.Prop prop) {
		super(name, prop);
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() { return new EntityType(prop.entry, null); }
}
