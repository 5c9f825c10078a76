/*
 * Tests the future-business check for card changes. Given a date, only change bills in a period
 * after the one containing that date count, and the caller's own bill is left out. The cards that
 * have such bills can be returned, and without a date every change bill on the card counts.
 */
package kd.fi.fa.business.periodclose;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

class FutureBizCheckerTest {

	// Closed book of org 1, periods 2024-01..03 (id = year*100 + number). Change bill BG-1 (Feb 20) and
	// BG-2 (Mar 5) on card 100; card 101 has none.
	static final String DATA = """
			insert into t_org_org(fid) values (1);
			insert into t_bd_periodtype(fid) values (1);
			insert into t_bd_period(fid, fnumber, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) values
			 (202401, '202401', 1, 2024, 1, '2024-01-01', '2024-01-31', '0'),
			 (202402, '202402', 1, 2024, 2, '2024-02-01', '2024-02-29', '0'),
			 (202403, '202403', 1, 2024, 3, '2024-03-01', '2024-03-31', '0');
			insert into t_fa_depreuse(fid, fname) values (1, 'use1');
			insert into t_fa_assetbook(fid, fnumber, forgid, fdepreuseid, fcurperiodid, fperiodtypeid, fstatus, fismainbook)
			 values (10, 'B1', 1, 1, 202402, 1, 'C', '1');
			insert into t_fa_card_real(fid, fnumber, fbillno, forgid) values (100, 'A100', 'A100', 1), (101, 'A101', 'A101', 1);
			insert into t_fa_change_dept(fid, fbillno, fchangedate) values (500, 'BG-1', '2024-02-20'), (501, 'BG-2', '2024-03-05');
			insert into t_fa_change_deptentry(fentryid, fid, frealcard1id) values (5001, 500, 100), (5011, 501, 100);
			""";

	@BeforeEach
	void load() throws Exception {
		Launcher.start(DATA);
	}

	@Test
	void changeBillAfterThePeriodOfTheDateIsFound() throws Exception {
		// 2024-02-10 lies in 202402, so BG-1 of 02-20 falls in the same period and only BG-2 of
		// 03-05 is later.
		java.util.Date feb = new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-10");
		assertEquals(Optional.of("变更单：BG-2"), new FutureBizChecker(null, 1L, Set.of(100L), feb).check());
		// Card 101 has no change bill, so nothing is reported.
		assertEquals(Optional.empty(), new FutureBizChecker(null, 1L, Set.of(101L), feb).check());
		// the caller's own bill is skipped
		assertEquals(Optional.empty(), new FutureBizChecker(501L, 1L, Set.of(100L), feb).check());
		// Of cards 100 and 101, only card 100 has a later change bill.
		assertEquals(Set.of(100L), new FutureBizChecker(null, 1L, Set.of(100L, 101L), feb).checkAndReturnRealCard());
	}

	@Test
	void withoutDateEveryBillOnTheCardCounts() {
		// A null date drops the period bound.
		Optional<String> r = new FutureBizChecker(null, 1L, Set.of(100L), null).check();
		// Both bill numbers follow the label, joined by commas; they are compared as a set because
		// the test does not fix their order.
		assertEquals(Set.of("BG-1", "BG-2"), Set.of(r.get().substring("变更单：".length()).split(",")));
	}
}
