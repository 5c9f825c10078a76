// Stand-in for the host platform: a base-data field's editor; its picker lists the target rows its filters allow.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {
	private final List<BeforeF7SelectListener> listeners = new ArrayList<>();
	private List<QFilter> qFilters = new ArrayList<>();

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) { listeners.add(listener); }

	public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters; }

	public void setQFilter(QFilter qFilter) { qFilters = new ArrayList<>(List.of(qFilter)); }

	/** the host: the picker opens; returns the filters it lists its rows with after the listeners ran. */
	public List<QFilter> openPicker(String targetEntity) {
		ListShowParameter p = new ListShowParameter();
		p.setFormId(targetEntity);
		p.setLookUp(true);
		p.getListFilterParameter().setQFilters(new ArrayList<>(qFilters));
		BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, p);
		listeners.forEach(l -> l.beforeF7Select(e));
		return p.getListFilterParameter().getQFilters();
	}
}
