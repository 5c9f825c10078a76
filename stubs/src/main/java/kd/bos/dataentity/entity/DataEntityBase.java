// Stand-in for the host platform: the base of data entities.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public abstract class DataEntityBase implements Serializable {
	private static final long serialVersionUID = 1L;
	private final DataEntityState state = new DataEntityState();

	public abstract Object getPkValue();

	public DataEntityState getDataEntityState() { return state; }
}
