// Stand-in for the host platform: a data entity under validation, with its index in the batch.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
	private final DynamicObject dataEntity;
	private final int index;

	public ExtendedDataEntity(DynamicObject dataEntity, int index) {
		this.dataEntity = dataEntity;
		this.index = index;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public int getDataEntityIndex() {
		return index;
	}

	public void setValue(String name, Object value) {
		dataEntity.set(name, value);
	}
}
