// Stand-in for the host platform: a field's value changed.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final transient ChangeData[] changeSet;

	public PropertyChangedArgs(IDataEntityProperty property, ChangeData[] changeSet) {
		super(property);
		this.changeSet = changeSet;
	}

	public IDataEntityProperty getProperty() { return (IDataEntityProperty) getSource(); }

	public ChangeData[] getChangeSet() { return changeSet; }
}
