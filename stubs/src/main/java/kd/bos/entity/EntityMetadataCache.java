// Stand-in for the host platform: entity types by name, from the parsed metadata.
package kd.bos.entity;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

public class EntityMetadataCache {
	public static MainEntityType getDataEntityType(String entity) {
		return new MainEntityType(Meta.entity(entity), null);
	}

	/** a type holding only the given properties (and the pk); entries named are held whole. */
	public static DynamicObjectType getSubDataEntityType(String entity, Set<String> props) {
		Meta.Entity e = Meta.entity(entity);
		Set<String> limit = Store.limit(e, String.join(",", props));
		if (limit == null) limit = new HashSet<>();
		return new MainEntityType(e, limit);
	}

	public static TableDefine loadTableDefine(String entity, String table) {
		return new TableDefine((long) Math.abs(table.toLowerCase().hashCode()));
	}

	/** the table definition of an entity: only its id is read. */
	public static class TableDefine {
		private final Long tableId;

		public TableDefine(Long tableId) { this.tableId = tableId; }

		public Long getTableId() { return tableId; }
	}
}
