/*
 * Audits lease change bills through Launcher and checks the asset change bills pushed from them.
 * Bill 601 yields two audited change bills that update fin card 21. Bill 602, whose values did not
 * change, is refused and pushes nothing.
 */
package kd.fi.fa.opplugin.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.fa.opplugin.TestData;

/** 合同变更单审核下推资产变更单 */
class FaLeaseChangeBillPushOpTest {

	private static final String BILLS = "sql \"select count(*) n from t_fa_change_dept\"";

	@BeforeEach
	void setUp() throws Exception {
		TestData.start("/book-2024-05.sql", "/lease/lease-push.sql");
	}

	@Test
	void auditPushesAuditedChangeBillOntoFinCard() {
		String out = Launcher.exec("op audit fa_lease_change_bill 601");
		assertTrue(out.contains("success: true"), out);
		// One bill for the item that does not adjust depreciation, one for the two that do; the second is audited later.
		assertEquals("fbillstatus=C fsourcetype=4 fsourceid=601 fchangetypeid=501 fbillhead_lk_sbillid=601\n".repeat(2) + "2 row(s)",
				Launcher.exec("sql \"select b.fbillstatus, b.fsourcetype, b.fsourceid, b.fchangetypeid, l.fbillhead_lk_sbillid"
						+ " from t_fa_change_dept b join t_fa_change_dept_lk l on l.fid = b.fid\""));
		// originalamount 0 to 13000 does not adjust depreciation, while originalval 12000 to 13000
		// and preusingamount 120 to 150 do.
		assertEquals("ffield=fa_card_fin.originalamount fbeforevalue=0 faftervalue=13000 fisadjustdepre1=0\n"
				+ "ffield=fa_card_fin.originalval fbeforevalue=12000 faftervalue=13000 fisadjustdepre1=1\n"
				+ "ffield=fa_card_fin.preusingamount fbeforevalue=120 faftervalue=150 fisadjustdepre1=1\n3 row(s)",
				Launcher.exec("sql \"select ffield, fbeforevalue, faftervalue, fisadjustdepre1 from t_fa_change_deptentry order by fid, fseq\""));
		// Counts pairs in which the bill with the larger id has the later audit date; one such
		// pair shows the second bill was audited after the first.
		assertEquals("n=1\n1 row(s)", Launcher.exec("sql \"select count(*) n from t_fa_change_dept a, t_fa_change_dept b"
				+ " where a.fid < b.fid and b.fauditdate > a.fauditdate\""));
		// May's depreciation: (13000 - 2000 before May) / (150 - 20) periods = 84.62
		assertEquals("foriginalval=13000.00 fpreusingamount=150.00 fmonthdepre=84.62\n1 row(s)",
				Launcher.exec("sql \"select cast(foriginalval as decimal(18,2)) foriginalval, cast(fpreusingamount as decimal(18,2))"
						+ " fpreusingamount, cast(fmonthdepre as decimal(18,2)) fmonthdepre from t_fa_card_fin where fid = 21\""));
	}

	@Test
	void unchangedValuesPushNothing() {
		String out = Launcher.exec("op audit fa_lease_change_bill 602");
		// The validator message names the bill number LCB-602.
		assertTrue(out.contains("合同变更单编号：LCB-602 变更前后的值未发生变化，不能下推资产变更单"), out);
		// No change bill is created and the lease bill stays at B, so the audit itself did not go
		// through.
		assertEquals("n=0\n1 row(s)", Launcher.exec(BILLS));
		assertEquals("fbillstatus=B\n1 row(s)", Launcher.exec("sql \"select fbillstatus from t_fa_lease_change_bill where fid = 602\""));
	}
}
