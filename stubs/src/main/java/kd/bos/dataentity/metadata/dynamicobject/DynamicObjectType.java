// Stand-in for the host platform: the type of a DynamicObject (an entity, an entry, a sub-type limited to some properties, or flat query rows).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Meta;

public class DynamicObjectType implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	protected final Meta.Entity entity;
	/** lower-case names of the properties this type holds; null = all. */
	protected final Set<String> limit;
	private transient DataEntityPropertyCollection properties;

	public DynamicObjectType(Meta.Entity entity, Set<String> limit) {
		this.entity = entity;
		this.limit = limit;
	}

	public Meta.Entity entity() { return entity; }

	/** the metadata property of this name if this type holds it. */
	public Meta.Prop prop(String name) {
		Meta.Prop p = entity.prop(name);
		return p != null && (limit == null || limit.contains(p.name.toLowerCase())) ? p : null;
	}

	public boolean holds(Meta.Prop p) { return limit == null || limit.contains(p.name.toLowerCase()); }

	public String getName() { return entity.name; }

	public String getAlias() { return entity.table; }

	public synchronized DataEntityPropertyCollection getProperties() {
		if (properties == null) {
			DataEntityPropertyCollection c = new DataEntityPropertyCollection();
			if (entity.table != null) c.add(new DynamicProperty("id", null));
			for (Meta.Prop p : entity.props)
				if (holds(p)) c.add(p.kind == Meta.Kind.ENTRY ? new EntryProp(p.name, p) : new DynamicProperty(p.name, p));
			properties = c;
		}
		return properties;
	}

	public IDataEntityProperty getProperty(String name) { return getProperties().get(name); }

	/** a flat row property added on the fly (query rows only). */
	public synchronized Meta.Prop addRowProp(String name) {
		Meta.Prop p = entity.prop(name);
		if (p == null) {
			p = Meta.rowProp(entity, name);
			properties = null;
		}
		return p;
	}

	@Override
	public String toString() { return getName(); }
}
