// Stand-in for the host platform: a filter grid over an entity's fields.
package kd.bos.form.control;

import java.util.List;

public class FilterGrid extends Control {
	private String entityNumber;
	private List<String> filterFieldKeys;

	public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }

	public void setFilterFieldKeys(List<String> filterFieldKeys) { this.filterFieldKeys = filterFieldKeys; }

	@Override
	public String toString() { return entityNumber + filterFieldKeys; }
}
