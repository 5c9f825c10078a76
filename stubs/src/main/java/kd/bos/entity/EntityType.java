// Stand-in for the host platform: an entity type (the main entity or one of its entries).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Meta;

public class EntityType extends DynamicObjectType {
	public EntityType(Meta.Entity entity, Set<String> limit) {
		super(entity, limit);
	}

	/** the field properties of this entity (not entries), keyed by name. */
	public Map<String, IDataEntityProperty> getFields() {
		Map<String, IDataEntityProperty> m = new LinkedHashMap<>();
		for (IDataEntityProperty p : getProperties())
			if (!(p instanceof kd.bos.entity.property.EntryProp)) m.put(p.getName(), p);
		return m;
	}
}
