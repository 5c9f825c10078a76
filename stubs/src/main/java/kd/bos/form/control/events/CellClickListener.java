// Stand-in for the host platform: listens to grid cell clicks.
package kd.bos.form.control.events;

public interface CellClickListener {
	void cellClick(CellClickEvent event);

	void cellDoubleClick(CellClickEvent event);
}
