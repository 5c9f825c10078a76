/*
 * Audits and then unaudits change bill 100, which raises card 21's original value. After each step
 * it checks the fin card, the real-card status, the backup rows and the monthly depreciation
 * split. A second test audits a bill whose fin card is gone.
 */
package kd.fi.fa.opplugin.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.fa.opplugin.TestData;

/** 资产变更单审核、反审核（原值变更） */
class FaChangeBillAuditOpTest {

	/**
	 * Every amount is cast to two decimals so the expected strings have a fixed format.
	 */
	private static final String CARD = "sql \"select cast(foriginalval as decimal(18,2)) foriginalval, cast(fnetworth as decimal(18,2)) fnetworth,"
			+ " cast(fnetamount as decimal(18,2)) fnetamount, cast(fmonthdepre as decimal(18,2)) fmonthdepre,"
			+ " cast(faccumdepre as decimal(18,2)) faccumdepre, cast(fmonthorigvalchg as decimal(18,2)) fmonthorigvalchg"
			+ " from t_fa_card_fin where fid = 21\"";
	/**
	 * Reads real card 11's status together with the status on its bus-control row, joined by
	 * master id.
	 */
	private static final String REAL = "sql \"select r.fbizstatus, c.fbizstatus ctr from t_fa_card_real r"
			+ " join t_fa_card_bus_ctr c on c.fid = r.fmasterid where r.fid = 11\"";
	private static final String BAK = "sql \"select cast(foriginalval as decimal(18,2)) foriginalval, cast(faccumdepre as decimal(18,2)) faccumdepre"
			+ " from t_fa_changebak_fin where fcardid = 21 order by foriginalval\"";
	private static final String SPLIT = "sql \"select fperiodid, fdeptid, cast(famount as decimal(18,2)) famount"
			+ " from t_fa_depresplitdetail where frealcardid = 11 order by fperiodid, fdeptid\"";

	@BeforeEach
	void setUp() throws Exception {
		// Scripts are joined in this order, the book data before the change data.
		TestData.start("/book-2024-05.sql", "/change/change-audit.sql");
	}

	@Test
	void auditAppliesOriginalValueAndUnauditRestoresIt() {
		Launcher.exec("op audit fa_change_dept 100");
		// 12000 -> 13000: May's depreciation is (13000 - 2000 before May) / (120 - 20) periods = 110
		assertEquals("foriginalval=13000.00 fnetworth=10890.00 fnetamount=10890.00 fmonthdepre=110.00 faccumdepre=2110.00"
				+ " fmonthorigvalchg=1000.00\n1 row(s)", Launcher.exec(CARD));
		assertEquals("fbizstatus=READY ctr=READY\n1 row(s)", Launcher.exec(REAL));
		// Audit leaves two backup rows for card 21: one with the old 12000 and one with the new
		// 13000, both at accumdepre 2000.
		assertEquals("foriginalval=12000.00 faccumdepre=2000.00\nforiginalval=13000.00 faccumdepre=2000.00\n2 row(s)", Launcher.exec(BAK));
		// May's recomputed 110 split 60/40; April's row stays
		assertEquals("fperiodid=202404 fdeptid=10 famount=100.00\nfperiodid=202405 fdeptid=10 famount=66.00\n"
				+ "fperiodid=202405 fdeptid=11 famount=44.00\n3 row(s)", Launcher.exec(SPLIT));

		// Unaudit reverses the audit. accumdepre 2100 is the 2000 before May plus May's 100 at the
		// old value, and networth is 12000 - 2100 = 9900. After audit it was 13000 - 2110 = 10890.
		Launcher.exec("op unaudit fa_change_dept 100");
		assertEquals("foriginalval=12000.00 fnetworth=9900.00 fnetamount=9900.00 fmonthdepre=100.00 faccumdepre=2100.00"
				+ " fmonthorigvalchg=0.00\n1 row(s)", Launcher.exec(CARD));
		// The real card and its control row go back to CHG, the backup rows are deleted, and May's
		// split returns to 60/40 of 100.
		assertEquals("fbizstatus=CHG ctr=CHG\n1 row(s)", Launcher.exec(REAL));
		assertEquals("0 row(s)", Launcher.exec(BAK));
		assertEquals("fperiodid=202404 fdeptid=10 famount=100.00\nfperiodid=202405 fdeptid=10 famount=60.00\n"
				+ "fperiodid=202405 fdeptid=11 famount=40.00\n3 row(s)", Launcher.exec(SPLIT));
	}

	@Test
	void auditOfBillWhoseFinCardWasDeletedFails() {
		// Bill 200 refers to fin card 22, which the fixture no longer has; the audit reports it
		// and the bill keeps status B.
		String out = Launcher.exec("op audit fa_change_dept 200");
		assertTrue(out.contains("id[22]对应的财务卡片数据已不存在。"), out);
		assertEquals("fbillstatus=B\n1 row(s)", Launcher.exec("sql \"select fbillstatus from t_fa_change_dept where fid = 200\""));
	}
}
