/*
 * Tests the clear-bill helper on stub data. It covers finding an org's asset books, building a
 * partial clear bill whose amounts are scaled by quantity and rounded, refusing an org without a
 * book, and naming cards whose depreciation was adjusted in the clearing period.
 */
package kd.fi.fa.business.clear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.clear.data.ClearBillData;
import kd.fi.fa.business.clear.data.ClearBillDetailData;
import kd.fi.fa.business.clear.data.ClearBillHeadData;

/** The clear-bill helper as a clear operation calls it, on stored rows. */
class ClearBillGeneratorHelperTest {

    /**
     * Runs before each test, so every test starts from the same rows.
     */
    @BeforeEach
    void data() throws Exception {
        // Org 1 has book 10 (use 5, current period 202401) and org 2 has none. Card R001 counts 7
        // units and has a fin card of 1000. ADJ1 adjusts card 100 under use 5 in 202401, and clear
        // bill CL1 clears that card and use in the same period.
        Launcher.start("""
                insert into t_org_org (fid) values (1), (2);
                insert into t_bd_period (fid, fnumber, fperiodyear, fperiodnumber) values (202401, '2024-01', 2024, 1);
                insert into t_bd_currency (fid, famtprecision) values (1, 2);
                insert into t_fa_depreuse (fid, fname) values (5, '会计折旧');
                insert into t_fa_assetbook (fid, fnumber, forgid, fdepreuseid, fcurperiodid) values (10, 'B1', 1, 5, 202401);
                insert into t_fa_card_real (fid, fnumber, fassetamount, forgid) values (100, 'R001', 7, 1);
                insert into t_fa_card_fin (fid, fnumber, frealcardid, forg, fdepreuseid, foriginalval) values (200, 'R001', 100, 1, 5, 1000);
                insert into t_fa_depreadjustbill (fid, fbillno, fbillstatus, fauditdate, forgid, fdepreuseid, fperiodid)
                  values (400, 'ADJ1', 'C', '2024-01-10 10:00:00', 1, 5, 202401);
                insert into t_fa_depreadjustentry (fentryid, fid, fseq, frealcardid) values (401, 400, 1, 100);
                insert into t_fa_clearbill (fid, fbillno, fbillstatus, fauditdate, forgid, fclearperiodid)
                  values (300, 'CL1', 'C', '2024-01-20 10:00:00', 1, 202401);
                insert into t_fa_clearbilldetail (fentryid, fid, fseq, fnumber, frealcardid, fdepreuseid) values (301, 300, 1, 'R001', 100, 5);
                """);
    }

    @Test
    void partialClearScalesAndRoundsAmounts() {
        ClearBillGeneratorHelper helper = new ClearBillGeneratorHelper();
        // One book entry for org 1: book 10 in the data.
        DynamicObject[] bookEntries = helper.getAssetBookEntriesByAssetOrg(1L);
        assertEquals(1, bookEntries.length);

        ClearBillHeadData head = new ClearBillHeadData();
        head.setOrgID(1L);
        head.setBillStatus("A");
        head.setClearDate(new Date());
        head.setClearPeriod(202401L);
        // 900 becomes the source bill id on the link rows checked at the end.
        head.setSourceBillID(900L);
        ClearBillDetailData detail = new ClearBillDetailData();
        detail.setRealCardID(100L);
        detail.setFinCardID(200L);
        detail.setBaseCurrencyID(1L);
        detail.setDepreuseID(5L);
        // Clearing 3 of the card's 7 units makes this a partial clear.
        detail.setClearQty(new BigDecimal("3"));
        detail.setOriginalVal(new BigDecimal("1000.00"));
        detail.setAddupDepre(BigDecimal.ZERO);
        detail.setDecVal(BigDecimal.ZERO);
        detail.setNetAmount(new BigDecimal("1000.00"));
        detail.setPreresidualval(BigDecimal.ZERO);
        ClearBillData data = new ClearBillData();
        data.setHeadData(head);
        // Details are keyed by book id 10, the book returned above.
        data.setDetailDataMap(Map.of(10L, List.of(detail)));
        data.setSrcEntityName("fa_clearbill");

        DynamicObject bill = helper.getClearBillHDByClearBillDataAndBookEntries(data, bookEntries);
        DynamicObject row = bill.getDynamicObjectCollection("detail_entry").get(0);
        // 1000.00 × 3 / 7 = 428.571…, which rounds to 428.57 at currency 1's two places.
        assertEquals(new BigDecimal("428.57"), row.getBigDecimal("assetvalue"));
        // "2" marks a clear that does not take the whole card.
        assertEquals("2", row.getString("isclearall"));
        // The link entry carries the source bill id set on the head.
        assertEquals(900L, bill.getDynamicObjectCollection("billhead_lk").get(0).getLong("billhead_lk_sbillid"));
    }

    @Test
    void orgWithoutBookIsRefused() {
        // Org 2 has no book, so the lookup throws instead of returning an empty array.
        assertThrows(KDBizException.class, () -> new ClearBillGeneratorHelper().getAssetBookEntriesByAssetOrg(2L));
    }

    @Test
    void clearAfterDepreciationAdjustmentIsNamed() {
        // Loads CL1 as stored, with its one detail row for card 100 under use 5.
        DynamicObject bill = BusinessDataServiceHelper.load(new Object[]{300L}, EntityMetadataCache.getDataEntityType("fa_clearbill"))[0];
        Map<String, Date> adjusted = ClearBillGeneratorHelper.getCardDepReAdjust(bill);
        // Keys are depreuse id then real card id: use 5 and card 100 give "5_100", which comes
        // from ADJ1.
        assertEquals(Collections.singleton("5_100"), adjusted.keySet());
        String msg = ClearBillGeneratorHelper.checkDepAdjustAfterFinCardClear(bill, adjusted);
        // The message names the card number and the use name, joined as "R001: 会计折旧".
        assertTrue(msg.contains("R001: 会计折旧"), msg);
    }
}
