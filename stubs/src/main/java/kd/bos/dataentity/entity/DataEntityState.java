// Stand-in for the host platform: the state of a data entity (whether it was loaded from the database).
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean fromDatabase;

	public boolean getFromDatabase() { return fromDatabase; }

	public void setFromDatabase(boolean fromDatabase) { this.fromDatabase = fromDatabase; }
}
