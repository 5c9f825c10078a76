// Stand-in for the host platform: business-flow tracking, answered from the link rows (billhead_lk) that target bills carry.
package kd.bos.servicehelper.botp;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.stub.Host;
import kd.bos.stub.Meta;

public class BFTrackerServiceHelper {
	/** target entity number to the ids of its bills whose link rows point at one of the source bills. */
	public static Map<String, HashSet<Long>> findTargetBills(String srcEntity, Long[] srcIds) {
		Long tableId = EntityMetadataCache.loadTableDefine(srcEntity, srcEntity).getTableId();
		Map<String, HashSet<Long>> targets = new HashMap<>();
		for (Meta.Entity e : Meta.all().values()) {
			Meta.Prop lk = e.hasTable() ? e.prop("billhead_lk") : null;
			if (lk == null || lk.entry == null) {
				continue;
			}
			String sql = "select " + lk.entry.parentColumn + " from " + lk.entry.table + " where " + lk.entry.prop("billhead_lk_stableid").column
					+ " = ? and " + lk.entry.prop("billhead_lk_sbillid").column + " = ?";
			try (PreparedStatement ps = Host.connection().prepareStatement(sql)) {
				for (Long srcId : srcIds) {
					ps.setLong(1, tableId);
					ps.setLong(2, srcId);
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							targets.computeIfAbsent(e.name, k -> new HashSet<>()).add(rs.getLong(1));
						}
					}
				}
			} catch (SQLException ex) {
				throw new IllegalStateException(ex);
			}
		}
		return targets;
	}
}
