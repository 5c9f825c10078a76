/*
 * Tests the card DAOs on stub rows. It covers carrying a fin card into a new period with a backup,
 * restoring it, and finding an audited fin card by real card. It also checks that a status change
 * is refused for a card whose control row another bill holds.
 */
package kd.fi.fa.business.dao.impl;

import static kd.fi.fa.business.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;

/** 财务卡片延续到新期间并还原；业务状态被其他单据占用时拒绝 */
class FaCardDaoOrmImplTest {

	/**
	 * Book 1 is already in 202402, while fin card 200 of real card 100 still sits in 202401. Real
	 * card 101 has no fin card, and split details exist for both periods. Master 100 has a control
	 * row held by split bill 800; master 101 has none.
	 */
	private static final String DATA = """
			insert into t_org_org (fid) values (1);
			insert into t_org_adminorg (fid, fnumber, fname) values (10, 'D1', 'dept');
			insert into t_fa_depreuse (fid, fname) values (1, 'use');
			insert into t_fa_assetcategory (fid, fnumber) values (20, 'C1');
			insert into t_bd_period (fid, fperiodnumber, fenddate) values (202401, 1, '2024-01-31'), (202402, 2, '2024-02-29');
			insert into t_fa_assetbook (fid, forgid, fdepreuseid, fcurperiodid) values (1, 1, 1, 202402);
			insert into t_fa_card_real (fid, fmasterid, fnumber, fisbak, fassetname, fbizstatus, fbillstatus, forgid, fheadusedeptid, fassetcatid)
			  values (100, 100, 'A001', '0', 'PC', 'READY', 'C', 1, 10, 20), (101, 101, 'A002', '0', 'Desk', 'READY', 'C', 1, 10, 20);
			insert into t_fa_card_fin (fid, fnumber, fbillstatus, forg, fdepreuseid, frealcardid, fassetbookid, fperiodid, fbizperiodid, fendperiodid,
			  ffinaccountdate, foriginalval, faccumdepre, fmonthdepre)
			  values (200, 'A001', 'C', 1, 1, 100, 1, 202401, 202401, 99999999999, '2024-01-10', 1000, 10, 10);
			insert into t_fa_depresplitdetail (fid, frealcardid, fperiodid, fdepreuseid, forgid, fdeptid, fratio, famount)
			  values (300, 100, 202401, 1, 1, 10, 100, 10), (301, 100, 202402, 1, 1, 10, 100, 10);
			insert into t_fa_card_bus_ctr (fid, fbizstatus, fsrcbillid, fsrcbillentityname, fsublocknum) values (100, 'SPLIT', 800, 'fa_assetsplitbill', 0);
			""";

	@BeforeEach
	void load() throws Exception {
		// Reloaded before each test, since copy and restore rewrite the fin-card rows.
		Launcher.start(DATA);
	}

	@Test
	void copyFinCardsIntoNewPeriodKeepsBackup() throws Exception {
		// Copies real card 100's fin cards into 202402, with the three trailing arguments left
		// null.
		Map<Long, Map<Long, Long>> result = FaFinCardDaoFactory.getInstance().copyFinCards(202402L, 1L, new Object[] {100L}, null, null, null);

		// The result maps real card 100 to use 1 and fin card 200, the id that stays with the open
		// card.
		assertEquals(Map.of(100L, Map.of(1L, 200L)), result);
		// the card moves on to 202402 with the month figures reset, a backup keeps 202401 closed at 202402
		assertEquals(List.of("200,202402,99999999999,0,10,100", "202401,202402,10,100"), List.of(
				rows("select fid, fbizperiodid, fendperiodid, fmonthdepre, fdepredeptid, frealcardid from t_fa_card_fin where fid = 200").get(0),
				rows("select fbizperiodid, fendperiodid, fmonthdepre, frealcardid from t_fa_card_fin where fid <> 200").get(0)));
		// the split of the book's current period is deducted, the earlier period stays
		assertEquals(List.of("300"), rows("select fid from t_fa_depresplitdetail"));
	}

	@Test
	void restoreCardBackToEarlierPeriod() throws Exception {
		// The copy runs first so that a backup closed in 202401 exists to restore.
		FaFinCardDaoFactory.getInstance().copyFinCards(202402L, 1L, new Object[] {100L}, null, null, null);
		FaFinCardDaoFactory.getInstance().restoreCard(202401L, 1L, new Object[] {100L}, null, null);

		// the backup becomes the open card again and takes back the id of the deleted later card
		assertEquals(List.of("200,202401,99999999999,10"), rows("select fid, fbizperiodid, fendperiodid, fmonthdepre from t_fa_card_fin"));
	}

	@Test
	void auditedFinCardFoundByRealCard() {
		// Fin card 200 of real card 100 has billstatus C.
		assertTrue(FaFinCardDaoFactory.getInstance().isExistAuditedByRealCard(100L));
		// Real card 101 has no fin card at all.
		assertFalse(FaFinCardDaoFactory.getInstance().isExistAuditedByRealCard(101L));
	}

	@Test
	void batchUpdateBizStatusRefusesCardHeldByOtherBill() throws Exception {
		// Card 100 reads READY on its own row, but master 100's control row is held by bill 800
		// with SPLIT. Taking it for bill 900 must therefore fail.
		KDBizException ex = assertThrows(KDBizException.class, () -> FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(
				new Object[] {100L}, BizStatusEnum.CHG, BizStatusEnum.READY, Collections.singleton(100L), 900L, "fa_change_dept"));

		// The error names the card number A001.
		assertTrue(ex.getMessage().contains("A001"), ex.getMessage());
		// Nothing changed. coalesce shows the control status wherever a control row exists, so
		// card 100 still reads SPLIT under 800 and card 101 still has no control row.
		assertEquals(List.of("100,SPLIT,800", "101,READY,null"), rows(
				"select r.fid, coalesce(c.fbizstatus, r.fbizstatus), c.fsrcbillid from t_fa_card_real r left join t_fa_card_bus_ctr c on c.fid = r.fmasterid order by r.fid"));

		// a free card is taken: control row written and the card set to CHG
		FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(new Object[] {101L}, BizStatusEnum.CHG, BizStatusEnum.READY,
				Collections.singleton(101L), 900L, "fa_change_dept");
		// Shows the control status, the holding bill and the card status after card 101 is taken.
		assertEquals(List.of("CHG,900,CHG"), rows(
				"select c.fbizstatus, c.fsrcbillid, r.fbizstatus from t_fa_card_bus_ctr c join t_fa_card_real r on r.fid = c.fid where c.fid = 101"));
	}
}
