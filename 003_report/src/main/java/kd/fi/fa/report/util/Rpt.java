/*
 * Logs at info level the column names of one data set and, when the second is not null, those of
 * the other, without reading any rows.
 */
package kd.fi.fa.report.util;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;

/**
 * 报表工具
 */
public class Rpt {

	/**
	 * 记录一个或两个数据集的列（只读列信息，不读取行）
	 */
	public static void getRowMetaLog(DataSet ds, DataSet other, Log logger) {
		logger.info("fields: " + String.join(",", ds.getRowMeta().getFieldNames()));
		if (other != null) {
			logger.info("other fields: " + String.join(",", other.getRowMeta().getFieldNames()));
		}
	}
}
