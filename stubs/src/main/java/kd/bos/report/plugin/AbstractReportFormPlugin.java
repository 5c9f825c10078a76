// Stand-in for the host platform: the base of report form plug-ins (query events besides the form events).
package kd.bos.report.plugin;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.events.CreateColumnEvent;

public class AbstractReportFormPlugin extends AbstractFormPlugin {
	@Override
	public IReportView getView() { return (IReportView) super.getView(); }

	public ReportQueryParam getQueryParam() { return getView().getQueryParam(); }

	public boolean verifyQuery(ReportQueryParam queryParam) { return true; }

	public void beforeQuery(ReportQueryParam queryParam) {
	}

	public void afterCreateColumn(CreateColumnEvent e) {
	}

	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
	}
}
