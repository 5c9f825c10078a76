// Stand-in for the host platform: the report's row grid; its columns are those of the last query.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.control.AbstractGrid;

public class ReportList extends AbstractGrid {
	private List<AbstractReportColumn> columns = new ArrayList<>();

	public List<AbstractReportColumn> getColumns() { return columns; }

	public void setColumns(List<AbstractReportColumn> columns) { this.columns = columns; }
}
