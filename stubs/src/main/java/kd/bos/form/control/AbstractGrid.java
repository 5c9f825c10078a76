// Stand-in for the host platform: a grid control with cell-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

public class AbstractGrid extends Control {
	private final List<CellClickListener> cellClickListeners = new ArrayList<>();

	public void addCellClickListener(CellClickListener listener) { cellClickListeners.add(listener); }

	/** the host: a user clicks a cell. */
	public void cellClick(CellClickEvent e) { cellClickListeners.forEach(l -> l.cellClick(e)); }
}
