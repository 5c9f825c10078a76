/*
 * Unaudits split bill 500, which split two rows. It checks that the source fin and real cards get
 * their values back, the cards the split created are deleted with their numbers recycled, and the
 * bill returns to A. A repeat call must then be refused by the validator. A second test unaudits
 * bill 600, whose fin card sits in another org's book, and expects an error with the tables left
 * as they were.
 */
package kd.fi.fa.opplugin.split;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.fa.opplugin.TestData;

/** 资产拆分单反审核（两行拆分、他组织账簿的财务卡片） */
class FaSplitCardBillUnAuditOpTest {

	/**
	 * Limited to fin ids below 25, so fin card 25, checked separately, does not appear.
	 */
	private static final String FIN = "sql \"select fid, cast(foriginalval as decimal(18,2)) ov, cast(faccumdepre as decimal(18,2)) ad,"
			+ " cast(fnetworth as decimal(18,2)) nw, cast(fdepredamount as decimal(18,2)) da, fisneeddepre from t_fa_card_fin where fid < 25 order by fid\"";
	/**
	 * A left join keeps real cards that have no bus-control row, showing ctr as null.
	 */
	private static final String REAL = "sql \"select r.fid, r.fbizstatus, cast(r.fassetamount as decimal(18,2)) qty, c.fbizstatus ctr"
			+ " from t_fa_card_real r left join t_fa_card_bus_ctr c on c.fid = r.fmasterid order by r.fid\"";

	@BeforeEach
	void setUp() throws Exception {
		TestData.start("/split/split-unaudit.sql");
	}

	@Test
	void unauditRestoresEachRowsCardsAndDeletesCreatedOnes() {
		assertTrue(Launcher.exec("op unaudit fa_assetsplitbill 500").contains("success: true"));
		// Card 21's networth is its original value minus accumdepre, 10000 - 2000 = 8000; card 22
		// gives 8000 - 800 = 7200.
		assertEquals("fid=21 ov=10000.00 ad=2000.00 nw=8000.00 da=250.00 fisneeddepre=1\n"
				+ "fid=22 ov=8000.00 ad=800.00 nw=7200.00 da=100.00 fisneeddepre=1\n2 row(s)", Launcher.exec(FIN));
		// Real cards 11 and 12 show SPLIT with quantities 2 and 4, and 15 and 33 are READY.
		assertEquals("fid=11 fbizstatus=SPLIT qty=2.00 ctr=SPLIT\nfid=12 fbizstatus=SPLIT qty=4.00 ctr=SPLIT\n"
				+ "fid=15 fbizstatus=READY qty=1.00 ctr=READY\nfid=33 fbizstatus=READY qty=2.00 ctr=READY\n4 row(s)", Launcher.exec(REAL));
		// Fin card 25 stays and still points at real card 11, which also holds the only row in
		// t_fa_card_version.
		assertEquals("frealcardid=11\n1 row(s)", Launcher.exec("sql \"select frealcardid from t_fa_card_fin where fid = 25\""));
		assertEquals("frealcardid=11\n1 row(s)", Launcher.exec("sql \"select frealcardid from t_fa_card_version\""));
		assertEquals("fbillstatus=A\n1 row(s)", Launcher.exec("sql \"select fbillstatus from t_fa_assetsplitbill where fid = 500\""));
		// Sub-entries 511 and 521 still name the restored cards 11 and 12 as their after-split
		// cards.
		assertEquals("fdetailid=511 faft_realcardid=11\nfdetailid=521 faft_realcardid=12\n2 row(s)", Launcher.exec(
				"sql \"select fdetailid, faft_realcardid from t_fa_assetsplitsubentry where faft_realcardid > 0 and fdetailid < 600 order by fdetailid\""));
		// Adding the four counts gives 0 only when none of those tables holds a leftover row.
		assertEquals("n=0\n1 row(s)", Launcher.exec("sql \"select (select count(*) from t_fa_depresplitsetup where frealcardid <> 11)"
				+ " + (select count(*) from t_fa_depresplitdetail where frealcardid <> 11) + (select count(*) from t_fa_share)"
				+ " + (select count(*) from t_fa_card_dynamic where fchangebillid = 500) n\""));
		// One log row per entity lists the deleted card numbers 13 and 14.
		assertEquals("fentitynum=fa_card_fin fopdescription=删除财务卡片，编号为：CARDREAL-000013,CARDREAL-000014\n"
				+ "fentitynum=fa_card_real fopdescription=删除实物卡片，编号为：CARDREAL-000013,CARDREAL-000014\n2 row(s)",
				Launcher.exec("sql \"select fentitynum, fopdescription from t_fa_operatelog order by fentitynum\""));
		// Four numbers are back in the recycle table: 000013, 000014, 000113 and 000114.
		assertEquals("fnumber=CARDREAL-000013\nfnumber=CARDREAL-000014\nfnumber=CARDREAL-000113\nfnumber=CARDREAL-000114\n4 row(s)",
				Launcher.exec("sql \"select fnumber from t_fa_coderule_recycle order by fnumber\""));
		// The bill is now at A, so FaSplitCardBillUnAuditValidator refuses a second unaudit.
		assertTrue(Launcher.exec("op unaudit fa_assetsplitbill 500").contains("单据SPLIT-500不是已审核状态，不能反审核。"));
	}

	@Test
	void finCardOfAnotherOrgsBookFailsWithNothingChanged() {
		// Snapshot of real cards and split entries, compared after the failed call.
		String before = Launcher.exec(REAL) + Launcher.exec("sql \"select * from t_fa_assetsplitentry\"");
		assertTrue(Launcher.exec("op unaudit fa_assetsplitbill 600").contains("message: 拆分卡片数据异常，请检查！"));
		assertEquals(before, Launcher.exec(REAL) + Launcher.exec("sql \"select * from t_fa_assetsplitentry\""));
		// Bill 600 keeps status C since the unaudit failed.
		assertEquals("fbillstatus=C\n1 row(s)", Launcher.exec("sql \"select fbillstatus from t_fa_assetsplitbill where fid = 600\""));
	}
}
