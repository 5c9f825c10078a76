// Stand-in for the host platform: deep copy of data entities.
package kd.bos.dataentity.entity;

public class CloneUtils {
	private final boolean clearPrimaryKeyValue;

	public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		this.clearPrimaryKeyValue = clearPrimaryKeyValue;
	}

	/** a deep copy (entries copied, references shared) that is new to the database; pks cleared when asked. */
	public Object clone(DynamicObject source) {
		return source.copy(clearPrimaryKeyValue);
	}
}
