// Stand-in for the host platform: a form's data model (head fields and entry rows); setValue fires propertyChanged.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
	DynamicObject getDataEntity();

	Object getValue(String key);

	Object getValue(String key, int rowIndex);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int rowIndex);

	DynamicObjectCollection getEntryEntity(String entryKey);

	int getEntryCurrentRowIndex(String entryKey);

	void setEntryCurrentRowIndex(String entryKey, int rowIndex);

	int getEntryRowCount(String entryKey);

	int createNewEntryRow(String entryKey);

	void deleteEntryRow(String entryKey, int rowIndex);
}
