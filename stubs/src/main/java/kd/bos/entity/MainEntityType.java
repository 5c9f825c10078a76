// Stand-in for the host platform: the type of a main entity (bill or base data).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.stub.Meta;

public class MainEntityType extends EntityType {
	public MainEntityType(Meta.Entity entity, Set<String> limit) {
		super(entity, limit);
	}

	public LocaleString getDisplayName() { return new LocaleString(entity.name); }

	/** this entity and all its entries and sub-entries, keyed by name. */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> m = new LinkedHashMap<>();
		m.put(entity.name, this);
		addEntries(entity, m);
		return m;
	}

	private static void addEntries(Meta.Entity e, Map<String, EntityType> m) {
		for (Meta.Prop p : e.props)
			if (p.kind == Meta.Kind.ENTRY) { m.put(p.name, new EntityType(p.entry, null)); addEntries(p.entry, m); }
	}
}
