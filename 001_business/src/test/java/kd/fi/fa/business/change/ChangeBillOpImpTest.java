/*
 * Tests that the change-bill operation makes an original-value change bill only for verification
 * records whose head amount differs from their entry amount. It also checks that the cards the
 * bill covers move to the change status while the other cards stay free.
 */
package kd.fi.fa.business.change;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** 按核销记录的差额生成原值变更单 */
class ChangeBillOpImpTest {

	// Purchase bill PB1 (from record VR-1) gave real cards 11 and 12, PB2 (from VR-2) card 13; each has a fin card of 1000.
	private static final String DATA = """
			insert into t_org_org (fid) values (1);
			insert into t_bd_period (fid, fnumber, fperiodnumber, fbegindate, fenddate) values
			  (202404, '2024-04', 4, '2024-04-01', '2024-04-30'), (202405, '2024-05', 5, '2024-05-01', '2024-05-31');
			insert into t_bd_currency (fid) values (1);
			insert into t_fa_depreuse (fid, fname) values (1, 'Accounting');
			insert into t_fa_assetbook (fid, fismainbook, forgid, fdepreuseid, fcurperiodid, fbasecurrencyid) values (1, '1', 1, 1, 202405, 1);
			insert into t_fa_purchasebill (fid, fbillno, fsourcebillno, fsourcebillsign) values (1, 'PB1', 'VR-1', 'test_purin'), (2, 'PB2', 'VR-2', 'test_purin');
			insert into t_fa_purchasebillentry (fentryid, fid, fseq, fsourceentryid) values (31, 1, 1, 41), (32, 2, 1, 42);
			insert into t_fa_card_real (fid, fnumber, fmasterid, fisbak, fbizstatus, fbillstatus, forgid, fsourceflag, fsrcbillnumber, fsourceentryid, fassetamount)
			  values (11, 'A001', 11, '0', 'READY', 'C', 1, 'PURCHASE', 'PB1', 31, 1), (12, 'A002', 12, '0', 'READY', 'C', 1, 'PURCHASE', 'PB1', 31, 1),
			  (13, 'A003', 13, '0', 'READY', 'C', 1, 'PURCHASE', 'PB2', 32, 1);
			insert into t_fa_card_fin (fid, fnumber, forg, fdepreuseid, frealcardid, fassetbookid, fbizperiodid, fendperiodid, fcurrencyid, foriginalval, fpreresidualval)
			  values (21, 'A001', 1, 1, 11, 1, 202404, 99999999999, 1, 1000, 50), (22, 'A002', 1, 1, 12, 1, 202404, 99999999999, 1, 1000, 50),
			  (23, 'A003', 1, 1, 13, 1, 202404, 99999999999, 1, 1000, 50);
			""";

	@Test
	void onlyTheRecordWithADifferenceMakesABill() throws Exception {
		// Loads DATA into the stub database before the operation runs.
		Launcher.start(DATA);
		// VR-1 records 1100 against an entry of 1000, a difference of 100. VR-2 records 500
		// against 500, so it should produce nothing.
		List<String> billNos = new ChangeBillOpImp().createOriginValueChangeBill(new DynamicObject[] {
				record("VR-1", "1100", "1000"), record("VR-2", "500", "500")});

		// One bill number comes back, for VR-1 alone.
		assertEquals(1, billNos.size());
		// The saved bill has status A and source type 2. A row count of 1 confirms that VR-2 made
		// no bill.
		assertEquals("fbillno=" + billNos.get(0) + " fbillstatus=A fsourcetype=2\n1 row(s)",
				Launcher.exec("sql \"select fbillno, fbillstatus, fsourcetype from t_fa_change_dept\""));
		// the difference 100 is spread over the two cards of PB1 by quantity and taken off their original value
		assertEquals("frealcard1id=11 fbeforevalue=1000 faftervalue=950\nfrealcard1id=12 fbeforevalue=1000 faftervalue=950\n2 row(s)",
				Launcher.exec("sql \"select frealcard1id, fbeforevalue, faftervalue from t_fa_change_deptentry"
						+ " where ffield = 'fa_card_fin.originalval' order by frealcard1id\""));
		// Cards 11 and 12 of PB1 are now held in CHG. Card 13 of PB2 stays READY because VR-2 made
		// no bill.
		assertEquals("fid=11 fbizstatus=CHG\nfid=12 fbizstatus=CHG\nfid=13 fbizstatus=READY\n3 row(s)",
				Launcher.exec("sql \"select fid, fbizstatus from t_fa_card_real order by fid\""));
	}

	/**
	 * Builds an unsaved verification record of org 1 with one entry, using quantity 1 on both head
	 * and entry.
	 */
	private static DynamicObject record(String billNo, String verifyAmount, String entryAmount) {
		DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType("test_verifyrecord"));
		record.set("org", BusinessDataServiceHelper.loadSingle(1L, "bos_org"));
		// billno and billtype equal the fsourcebillno and fsourcebillsign of the purchase bills in
		// DATA. The expected rows show this ties VR-1 to PB1.
		record.set("billno", billNo);
		record.set("billtype", "test_purin");
		// Head amount; its difference from e_verifyamount below is what the bill records.
		record.set("verifyamount", new BigDecimal(verifyAmount));
		record.set("verifyqty", BigDecimal.ONE);
		DynamicObject entry = record.getDynamicObjectCollection("entry").addNew();
		entry.set("e_verifyamount", new BigDecimal(entryAmount));
		entry.set("e_verifyqty", BigDecimal.ONE);
		return record;
	}
}
