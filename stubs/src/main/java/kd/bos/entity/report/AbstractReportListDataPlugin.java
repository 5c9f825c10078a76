// Stand-in for the host platform: the base of report query plug-ins; the host calls query and shows the rows.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
	public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
