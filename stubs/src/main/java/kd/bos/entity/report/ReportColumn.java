// Stand-in for the host platform: a report column bound to a row field.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
	private static final long serialVersionUID = 1L;
	private final String fieldKey;
	private boolean hide;

	public ReportColumn(String fieldKey) { this.fieldKey = fieldKey; }

	public String getFieldKey() { return fieldKey; }

	public boolean isHide() { return hide; }

	public void setHide(boolean hide) { this.hide = hide; }
}
