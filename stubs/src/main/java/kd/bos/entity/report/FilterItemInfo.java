// Stand-in for the host platform: one filter value of a report query.
package kd.bos.entity.report;

import java.io.Serializable;

public class FilterItemInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Object value;

	public FilterItemInfo(Object value) {
		this.value = value;
	}

	public Object getValue() { return value; }
}
