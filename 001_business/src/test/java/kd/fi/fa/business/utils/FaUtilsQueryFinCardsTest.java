/*
 * Seeds one main book whose current period is 202402, plus four financial-card versions for three
 * real cards. It then checks that FaUtils.queryFinCards keeps only the version in force in that
 * period. It also checks that period totals are cleared on a card whose version started in an
 * earlier year.
 */
package kd.fi.fa.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;

class FaUtilsQueryFinCardsTest {

	// Book 10 is in period 202402. Card 100 has an ended version (to 202402) and the live one from 202402;
	// card 101's only version starts in 202403 (future); card 102's live version started 202312 (last year).
	static final String DATA = """
			insert into t_org_org(fid) values (1);
			insert into t_bd_periodtype(fid) values (1);
			insert into t_bd_period(fid, fnumber, fperiodtypeid, fbegindate, fenddate) values
			 (202312, '202312', 1, '2023-12-01', '2023-12-31'), (202401, '202401', 1, '2024-01-01', '2024-01-31'),
			 (202402, '202402', 1, '2024-02-01', '2024-02-29'), (202403, '202403', 1, '2024-03-01', '2024-03-31');
			insert into t_fa_depreuse(fid) values (1);
			insert into t_fa_assetbook(fid, forgid, fdepreuseid, fcurperiodid, fperiodtypeid, fstatus, fismainbook)
			 values (10, 1, 1, 202402, 1, 'C', '1');
			insert into t_fa_card_real(fid, fnumber, forgid) values (100, 'A100', 1), (101, 'A101', 1), (102, 'A102', 1);
			insert into t_fa_card_fin(fid, fnumber, forg, fdepreuseid, fassetbookid, frealcardid, fbizperiodid, fendperiodid,
			  fperiodid, fmonthorigvalchg, fyearorigvalchg, faddupyeardepre) values
			 (1, 'A100', 1, 1, 10, 100, 202401, 202402, 202401, 5, 5, 5),
			 (2, 'A100', 1, 1, 10, 100, 202402, 99999999999, 202402, 5, 5, 5),
			 (3, 'A101', 1, 1, 10, 101, 202403, 99999999999, 202403, 5, 5, 5),
			 (4, 'A102', 1, 1, 10, 102, 202312, 99999999999, 202312, 5, 5, 5);
			""";

	@Test
	void keepsTheVersionsCurrentInTheBookPeriod() throws Exception {
		Launcher.start(DATA);
		List<DynamicObject> cards = FaUtils.queryFinCards(Set.of(100L, 101L, 102L));
		// Indexing by fin-card id lets the assertions reach each returned version directly;
		// Collectors.toMap would throw if the same id came back twice.
		Map<Long, DynamicObject> byId = cards.stream().collect(Collectors.toMap(c -> c.getLong("id"), c -> c));
		// Version 1 ended in 202402 and version 3 starts in 202403, so only versions 2 and 4
		// remain for the three real cards.
		assertEquals(Set.of(2L, 4L), byId.keySet());
		// same period: totals kept; card from the previous year: month and year totals cleared
		assertEquals(0, new BigDecimal(5).compareTo(byId.get(2L).getBigDecimal("monthorigvalchg")));
		// Version 4 stored 5 in each of these fields, yet reads back as zero because its period
		// lies in 2023 while the book is in 2024.
		assertEquals(0, BigDecimal.ZERO.compareTo(byId.get(4L).getBigDecimal("monthorigvalchg")));
		assertEquals(0, BigDecimal.ZERO.compareTo(byId.get(4L).getBigDecimal("addupyeardepre")));
	}
}
