// Stand-in for the host platform: factory of in-memory data sets.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public final class DataSets {
	public static DataSet of(String[] fieldNames, List<Object[]> rows) {
		return new DataSet(fieldNames, new ArrayList<>(rows));
	}
}
