package kd.bos.launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OpPipelineTest {

	@Test
	void submitThenAuditMovesBillStatusAndMissingIdFails() throws Exception {
		Launcher.start("insert into t_fa_clearbill (fid, fbillno, fbillstatus) values (1, 'QL-1', 'A');");
		assertTrue(Launcher.exec("op submit fa_clearbill 1").contains("success: true"));
		assertTrue(Launcher.exec("sql \"select fbillstatus from t_fa_clearbill where fid = 1\"").contains("fbillstatus=B"));
		assertTrue(Launcher.exec("op audit fa_clearbill 1").contains("success: true"));
		String row = Launcher.exec("sql \"select fbillstatus, fauditorid from t_fa_clearbill where fid = 1 and fauditdate is not null\"");
		assertTrue(row.contains("fbillstatus=C fauditorid=1"), row);
		assertTrue(Launcher.exec("op audit fa_clearbill 99").contains("success: false"));
	}
}
