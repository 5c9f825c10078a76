// Stand-in for the host platform: a property of a DynamicObjectType, backed by the parsed metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.stub.Meta;

/**
 * Derives the property class from the metadata kind; without metadata, id gives Long, other names
 * Object.
 */
public class DynamicProperty implements IDataEntityProperty {
	protected final String name;
	protected final Meta.Prop prop;

	public DynamicProperty(String name, Meta.Prop prop) { this.name = name; this.prop = prop; }

	@Override
	public String getName() { return name; }

	@Override
	public LocaleString getDisplayName() { return new LocaleString(name); }

	@Override
	public Class<?> getPropertyType() {
		if (prop == null) return name.equals("id") ? Long.class : Object.class;
		switch (prop.kind) {
			case TEXT: return String.class;
			case INT: return Integer.class;
			case LONG: return Long.class;
			case DECIMAL: return BigDecimal.class;
			case BOOL: return Boolean.class;
			case DATE: return Date.class;
			case REF: return DynamicObject.class;
			default: return DynamicObjectCollection.class;
		}
	}

	@Override
	public String toString() { return name; }
}
