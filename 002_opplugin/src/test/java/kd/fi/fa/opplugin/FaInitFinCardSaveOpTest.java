/*
 * Runs the save operation on initial financial cards through Launcher and reads the tables back as
 * text. It checks that a valid batch is audited and that a batch with one bad card changes
 * nothing.
 */
package kd.fi.fa.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** 初始化财务卡片保存 */
class FaInitFinCardSaveOpTest {

	/**
	 * Casting to decimal(18,2) fixes the printed scale, so expected strings such as nw=10000.00 do
	 * not depend on the stored scale.
	 */
	private static final String FIN = "sql \"select fid, fbillstatus, cast(fnetworth as decimal(18,2)) nw, cast(fnetamount as decimal(18,2)) na,"
			+ " fdepredeptid from t_fa_card_fin order by fid\"";
	private static final String REAL = "sql \"select fid, fbizstatus from t_fa_card_real order by fid\"";

	@BeforeEach
	void setUp() throws Exception {
		TestData.start("/initfin/init-fin-save.sql");
	}

	@Test
	void saveAuditsCardsWithNetValuesAndReadiesRealCards() {
		assertTrue(Launcher.exec("op save fa_card_fin 21,22").contains("success: true"));
		// Saving audits cards 21 and 22 and fills their net values and depreciation department;
		// card 23, not in the batch, stays temporary at zero.
		assertEquals("fid=21 fbillstatus=C nw=10000.00 na=9500.00 fdepredeptid=7\nfid=22 fbillstatus=C nw=5000.00 na=5000.00 fdepredeptid=7\n"
				+ "fid=23 fbillstatus=A nw=0.00 na=0.00 fdepredeptid=0\n3 row(s)", Launcher.exec(FIN));
		// Real cards 11 and 12 of the saved fin cards become READY; 13 keeps an empty status.
		assertEquals("fid=11 fbizstatus=READY\nfid=12 fbizstatus=READY\nfid=13 fbizstatus=\n3 row(s)", Launcher.exec(REAL));
		assertEquals("ffincardid=21 nw=10000.00 na=9500.00\n1 row(s)", Launcher.exec(
				"sql \"select ffincardid, cast(fnetworth as decimal(18,2)) nw, cast(fnetamount as decimal(18,2)) na from t_fa_asset_card_fin\""));
		assertEquals("n=0\n1 row(s)", Launcher.exec("sql \"select count(*) n from t_fa_card_fin_lk\""));
	}

	@Test
	void accumDepreWithoutDepreciatedPeriodsRefusesTheBatch() {
		// Snapshot of both tables, compared afterwards to show the whole batch was rolled back,
		// cards 21 and 22 included.
		String before = Launcher.exec(FIN) + Launcher.exec(REAL);
		String out = Launcher.exec("op save fa_card_fin 21,22,23");
		assertTrue(out.contains("success: false"));
		assertTrue(out.contains("Error [23] 保存: 已折旧期数和累计折旧必须同时为0，或者同时大于0"));
		// Splitting on the message and subtracting one counts its occurrences, so the policy error
		// must appear exactly once.
		assertEquals(1, out.split("Error \\[23\\] 保存: 财务卡片对应的资产类别未维护资产政策", -1).length - 1, out);
		assertEquals(before, Launcher.exec(FIN) + Launcher.exec(REAL));
	}
}
