package kd.fi.fa.business.depretask;

import static kd.fi.fa.business.TestDb.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** 变更后当期折旧按拆分设置的部门比例重新拆分 */
class DepreSplitSumTest {

	@Test
	void changeBillResplitsCurrentPeriodBySetup() throws Exception {
		Launcher.start("""
				insert into t_fa_assetbook (fid, forgid, fdepreuseid, fcurperiodid) values (1, 1, 1, 202402);
				insert into t_fa_depresplitsetup (fid, frealcardid, forgid, fdepreuseid) values (400, 100, 1, 1);
				insert into t_fa_depresplitsetupentry (fentryid, fid, fseq, fdeptid, fratio) values (401, 400, 1, 10, 33), (402, 400, 2, 11, 67);
				insert into t_fa_depresplitdetail (fid, frealcardid, fperiodid, fdepreuseid, forgid, fdeptid, fratio, famount)
				  values (300, 100, 202401, 1, 1, 10, 100, 10), (301, 100, 202402, 1, 1, 10, 100, 10), (302, 101, 202402, 1, 1, 10, 100, 5);
				""");

		new DepreSplitSum().updateDepreSplit4ChangeBill(1L, 1L, Set.of(100L, 101L));

		// card 100: the 202402 total 10 split 33/67 (the last department takes the rest); 202401 and card 101 (no setup) unchanged
		assertEquals(List.of("100,202401,10,10", "100,202402,10,3.3", "100,202402,11,6.7", "101,202402,10,5"),
				rows("select frealcardid, fperiodid, fdeptid, famount from t_fa_depresplitdetail order by frealcardid, fperiodid, fdeptid"));
	}
}
