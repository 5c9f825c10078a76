/*
 * Builds fixed-asset clear bills from prepared clear data and checks cards for depreciation
 * adjustments that came before a later clear. getAssetBookEntriesByAssetOrg makes one clear-entry
 * object per asset book of an org. getClearBillHDByClearBillDataAndBookEntries takes those entries
 * and fills an unsaved clear bill: head fields, one detail row per card with amounts scaled to the
 * cleared share, and one link row to the source bill. The two static checks share
 * "depreuseId_realCardId" string keys, so getCardDepReAdjust must run first and its map is passed
 * to checkDepAdjustAfterFinCardClear. That second check returns either an empty string or a
 * message naming the flagged entries.
 */
package kd.fi.fa.business.clear;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.clear.data.ClearBillData;
import kd.fi.fa.business.clear.data.ClearBillDetailData;
import kd.fi.fa.business.clear.data.ClearBillHeadData;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.business.dao.factory.FaClearBillDaoFactory;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.business.errorcode.ClearErrorCode;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.FaCurrencyUtil;

public class ClearBillGeneratorHelper {
    /**
     * Used only to log flagged cards in batches in checkDepAdjustAfterFinCardClear.
     */
    private static Log logger = LogFactory.getLog(ClearBillGeneratorHelper.class);
    /**
     * Select list for fa_depreadjustbill that aliases the entry's real card to "realcard", so the
     * groupBy in getCardDepReAdjust can use the plain names depreuse and realcard.
     */
    public static final String ADJUST_FILED = new StringBuilder().append("depreuse, ").append(Fa.dot(new String[]{"entryentity", "realcard"})).append(" AS ").append("realcard").append(", ").append("auditdate").toString();
    /**
     * Same aliases applied to the clear bill's detail entry, so both grouped datasets expose
     * identical column names and produce matching keys.
     */
    public static final String CLEAR_FILED = new StringBuilder().append(Fa.dot(new String[]{"detail_entry", "depreuse"})).append(" AS ").append("depreuse").append(", ").append(Fa.dot(new String[]{"detail_entry", "realcard"})).append(" AS ").append("realcard").append(", ").append("auditdate").toString();

    /**
     * Queries the org's asset books and returns one new fa_clearentry_entity per book, in query
     * order, carrying the book and its current period. A null or empty query result throws
     * KDBizException with NO_ASSETBOOK instead of returning an empty array.
     */
    public DynamicObject[] getAssetBookEntriesByAssetOrg(Object assetOrgID) {
        DynamicObject[] books = FaAssetBookDaoFactory.getInstance().query(FaDaoOrmImpl.comma("id", "curperiod", "org"), new QFilter("org", "=", assetOrgID));
        if (books != null && books.length != 0) {
            DynamicObject[] bookEntries = new DynamicObject[books.length];

            for(int idx = 0; idx < books.length; ++idx) {
                DynamicObject book = books[idx];
                Object currPeriod = book.get("curperiod");
                DynamicObject entry = FaBaseDaoFactory.getInstance("fa_clearentry_entity").getEmptyDynamicObject();
                entry.set("fid", 0);
                entry.set("assetbook", book);
                // The period comes from each book's own curperiod, so entries for different books
                // can carry different periods.
                entry.set("period", currPeriod);
                bookEntries[idx] = entry;
            }

            return bookEntries;
        } else {
            throw new KDBizException(ClearErrorCode.NO_ASSETBOOK, new Object[0]);
        }
    }

    /**
     * Copies head values from data onto an empty clear bill, then walks bookEntries in order and
     * matches each book's pk against the keys of data's detail map to add detail rows. Finally it
     * adds one billhead_lk row that points at the source bill. The bill is returned unsaved.
     */
    public DynamicObject getClearBillHDByClearBillDataAndBookEntries(ClearBillData data, DynamicObject[] bookEntries) {
        DynamicObject clearBill = FaClearBillDaoFactory.getInstance().getEmptyDynamicObject();
        ClearBillHeadData headData = data.getHeadData();
        clearBill.set("reason", headData.getReason());
        clearBill.set("org", FaBillDaoFactory.getInstance("bos_org").queryOne(headData.getOrgID()));
        clearBill.set(FaDaoOrmImpl.id("changemode"), headData.getChangeModeID());
        clearBill.set("srcbill", headData.getSourceBillID());
        clearBill.set("billstatus", headData.getBillStatus());
        clearBill.set("clearsource", headData.getClearSource());
        clearBill.set("cleardate", headData.getClearDate());
        clearBill.set("createtime", headData.getCreateTime());
        clearBill.set("creator", Long.valueOf(headData.getCreatorId()));
        DynamicObject periodDy = QueryServiceHelper.queryOne("bd_period", "id", new QFilter[]{new QFilter("id", "=", headData.getClearPeriod())});
        clearBill.set("clearperiod_id", periodDy.getLong("id"));
        Map<Object, List<ClearBillDetailData>> detailDataMap = data.getDetailDataMap();
        Collection<List<ClearBillDetailData>> detailDatas = detailDataMap.values();
        // Collects the distinct real and financial card ids across all books, so each card type is
        // loaded in a single call and not once per detail.
        Set<Object> realIdSet = new HashSet<>();
        Set<Object> finIdSet = new HashSet<>();
        Iterator<List<ClearBillDetailData>> detailListIterator = detailDatas.iterator();

        while(detailListIterator.hasNext()) {
            List<ClearBillDetailData> detailDataLst = detailListIterator.next();
            Iterator<ClearBillDetailData> detailIterator = detailDataLst.iterator();

            while(detailIterator.hasNext()) {
                ClearBillDetailData detailData = detailIterator.next();
                realIdSet.add(detailData.getRealCardID());
                finIdSet.add(detailData.getFinCardID());
            }
        }

        DynamicObject[] realCards = BusinessDataServiceHelper.load(realIdSet.toArray(), EntityMetadataCache.getDataEntityType("fa_card_real"));
        DynamicObject[] finCards = BusinessDataServiceHelper.load(finIdSet.toArray(), EntityMetadataCache.getDataEntityType("fa_card_fin"));
        // Index the loaded cards by pk for lookups in the detail loop; Collectors.toMap throws
        // IllegalStateException if two loaded objects share a pk.
        Map<Object, DynamicObject> realMap = Stream.of(realCards).collect(Collectors.toMap((v) -> {
            return v.getPkValue();
        }, (v) -> {
            return v;
        }));
        Map<Object, DynamicObject> finMap = Stream.of(finCards).collect(Collectors.toMap((v) -> {
            return v.getPkValue();
        }, (v) -> {
            return v;
        }));
        DynamicObjectCollection clearDetailCol = (DynamicObjectCollection)clearBill.get("detail_entry");
        String srcEntityName = data.getSrcEntityName();
        // Decides what a book entry without details does below: lease contracts skip it, any other
        // source ends the loop and drops all later books.
        boolean isLease = false;
        if ("fa_lease_contract".equals(srcEntityName)) {
            isLease = true;
        }

        for (DynamicObject bookEntry : bookEntries) {
            List<ClearBillDetailData> detailDataList = detailDataMap.get(bookEntry.getDynamicObject("assetbook").getPkValue());
            if (detailDataList == null) {
                // lease contracts may have books without details; other sources stop here
                if (isLease) {
                    continue;
                }
                break;
            }
            // Seq restarts at 1 for every book entry, so detail sequence numbers are per book, not
            // per bill.
            int seq = 1;
            Set<Object> currencyIdSet = detailDataList.stream().map((v) -> {
                return v.getBaseCurrencyID();
            }).collect(Collectors.toSet());
            // Currency precision is loaded per book, only for the base currencies of that book's
            // details, and feeds parseByCurAmtPrecision below.
            DynamicObjectCollection currencys = QueryServiceHelper.query("bd_currency", "id,amtprecision", new QFilter[]{new QFilter("id", "in", currencyIdSet)});
            Map<Long, DynamicObject> currencyMap = new HashMap<>(currencys.size());
            Iterator<DynamicObject> currencyIterator = currencys.iterator();

            while(currencyIterator.hasNext()) {
                DynamicObject currency = currencyIterator.next();
                currencyMap.put(currency.getLong("id"), currency);
            }

            Iterator<ClearBillDetailData> detailIterator = detailDataList.iterator();

            while(detailIterator.hasNext()) {
                ClearBillDetailData detailData = detailIterator.next();
                DynamicObject basecurrency = currencyMap.get(detailData.getBaseCurrencyID());
                DynamicObject clearDetail = new DynamicObject(clearDetailCol.getDynamicObjectType());
                DynamicObject realCardDy = realMap.get(detailData.getRealCardID());
                DynamicObject finCardDy = finMap.get(detailData.getFinCardID());
                BigDecimal assetQty = realCardDy.getBigDecimal("assetamount");
                // A card quantity of exactly 1 forces rate 1 whatever the clear quantity is.
                // Otherwise rate = clearQty / assetQty at 15 decimals, HALF_UP; for example,
                // clearing 3 of 8 gives 0.375, and an original value of 1000 becomes 375 before
                // rounding. An assetQty of zero makes divide throw ArithmeticException.
                BigDecimal rate = assetQty.compareTo(BigDecimal.ONE) == 0 ? BigDecimal.ONE : detailData.getClearQty().divide(assetQty, 15, RoundingMode.HALF_UP);
                BigDecimal originalVal = detailData.getOriginalVal();
                BigDecimal addupDepre = detailData.getAddupDepre();
                BigDecimal decVal = detailData.getDecVal();
                BigDecimal netAmount = detailData.getNetAmount();
                BigDecimal preresidualval = detailData.getPreresidualval();
                Date bizDate = detailData.getBizDate();
                // partial clear: scale amounts by the cleared share of the quantity
                if (rate.compareTo(BigDecimal.ONE) != 0) {
                    originalVal = originalVal.multiply(rate);
                    addupDepre = addupDepre.multiply(rate);
                    decVal = decVal.multiply(rate);
                    netAmount = netAmount.multiply(rate);
                    preresidualval = preresidualval.multiply(rate);
                }

                // Rounding to the base currency's amount precision is applied in both the full and
                // the partial case, so stored amounts always follow that currency's precision.
                originalVal = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, originalVal);
                addupDepre = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, addupDepre);
                decVal = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, decVal);
                netAmount = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, netAmount);
                preresidualval = FaCurrencyUtil.parseByCurAmtPrecision(basecurrency, preresidualval);
                clearDetail.set("Seq", seq);
                clearDetail.set("assetvalue", originalVal);
                clearDetail.set("addupdepre", addupDepre);
                clearDetail.set("decval", decVal);
                clearDetail.set("netamount", netAmount);
                clearDetail.set("preresidualval", preresidualval);
                clearDetail.set("clearrate", rate);
                // "1" marks a full clear and "2" a partial one, using the same rate test that
                // decided the scaling.
                String isclearAll = "1";
                if (rate.compareTo(BigDecimal.ONE) != 0) {
                    isclearAll = "2";
                }

                clearDetail.set("isclearall", isclearAll);
                clearDetail.set("number", realCardDy.getString("number"));
                clearDetail.set("basecurrency_id", detailData.getBaseCurrencyID());
                clearDetail.set("fincard", finCardDy);
                clearDetail.set("clearincome", detailData.getClearIncome());
                clearDetail.set("measureunit", detailData.getMeasureunit());
                // Links the detail row to its book entry through that entry's pk value.
                clearDetail.set("entry", bookEntry.getPkValue());
                clearDetail.set("realcard", realCardDy);
                clearDetail.set("assetqty", assetQty);
                clearDetail.set("clearqty", detailData.getClearQty());
                clearDetail.set("clearfare", detailData.getClearFare());
                clearDetail.set("remark", detailData.getRemark());
                clearDetail.set("depreuse_id", detailData.getDepreuseID());
                // bizdate is cut to the start of its day and falls back to the head clear date
                // when the detail has none.
                clearDetail.set("bizdate", bizDate == null ? DateUtil.getCurrentDayStart(headData.getClearDate()) : DateUtil.getCurrentDayStart(bizDate));
                clearDetailCol.add(clearDetail);
                ++seq;
            }
        }

        // One link row ties the bill to its source: the source entity's table id plus the srcbill
        // id, which is written as both sbillid and sid.
        DynamicObjectCollection billHeads = clearBill.getDynamicObjectCollection("billhead_lk");
        DynamicObject billHead = billHeads.addNew();
        // A fa_dispatch_in source is linked through the fa_dispatch table definition; the renamed
        // local is used only for this table lookup.
        if ("fa_dispatch_in".equals(srcEntityName)) {
            srcEntityName = "fa_dispatch";
        }

        Long srcTableId = EntityMetadataCache.loadTableDefine(srcEntityName, srcEntityName).getTableId();
        billHead.set("seq", 1);
        billHead.set("billhead_lk_stableid", srcTableId);
        billHead.set("billhead_lk_sbillid", clearBill.get("srcbill"));
        billHead.set("billhead_lk_sid", clearBill.get("srcbill"));
        return clearBill;
    }

    /**
     * Maps each depreuse id to the set of real card ids on this bill's detail rows. It then
     * queries audited (status C) depreciation adjustment bills of the same org and period that
     * contain those cards, and keeps the latest audit date per pair found on the bill. For
     * example, bill rows (10,500) and (11,500) plus two adjustments for (10,500) give {"10_500":
     * later audit date}; an adjustment row (11,600) is dropped. It returns an empty map when no
     * adjustments match.
     */
    public static Map<String, Date> getCardDepReAdjust(DynamicObject bill) {
        DynamicObjectCollection clearEntries = bill.getDynamicObjectCollection("detail_entry");
        Map<Long, Set<Long>> clearMap = new HashMap<>(8);
        Iterator<DynamicObject> clearEntryIterator = clearEntries.iterator();

        while(clearEntryIterator.hasNext()) {
            DynamicObject clearEntry = clearEntryIterator.next();
            // depreuse is read through its "depreuse_id" field, while the real card is read
            // through the "realcard.id" path.
            Long depReUseId = clearEntry.getLong(Fa.join("_", new String[]{"depreuse", "id"}));
            Long realCardId = clearEntry.getLong(Fa.dot(new String[]{"realcard", "id"}));
            Set<Long> realCardIdSet = clearMap.get(depReUseId);
            // Creates the card set the first time a depreuse id appears, sized from the total
            // entry count.
            if (realCardIdSet == null || realCardIdSet.isEmpty()) {
                realCardIdSet = new HashSet<>(FaUtils.getInitialCapacity43(clearEntries.size()));
                clearMap.put(depReUseId, realCardIdSet);
            }

            realCardIdSet.add(realCardId);
        }

        Object orgId = bill.get(Fa.dot(new String[]{"org", "id"}));
        long clearPeriod = bill.getLong(Fa.dot(new String[]{"clearperiod", "id"}));
        Set<Long> realCardIds = clearEntries.stream().map((v) -> {
            return v.getLong(Fa.dot(new String[]{"realcard", "id"}));
        }).collect(Collectors.toSet());
        QFilter[] filters = new QFilter[]{new QFilter("billstatus", "=", "C"), new QFilter("org", "=", orgId), new QFilter("period", "=", clearPeriod), new QFilter(Fa.dot(new String[]{"entryentity", "realcard"}), "in", realCardIds)};
        DataSet dataSet = QueryServiceHelper.queryDataSet("FaClearBillSaveValidator.checkCardDepReAdjust", "fa_depreadjustbill", ADJUST_FILED, filters, null);
        Map<String, Date> map = new HashMap<>(16);
        if (dataSet.isEmpty()) {
            dataSet.close();
            return map;
        } else {
            // A card can sit on several audited adjustment bills in the same period, so only the
            // latest audit date per depreuse/card pair is kept.
            DataSet processData = dataSet.groupBy(new String[]{"depreuse", "realcard"}).max("auditdate").finish();
            Iterator<Row> rowIterator = processData.iterator();

            while(rowIterator.hasNext()) {
                Row row = rowIterator.next();
                Long depReUse = row.getLong("depreuse");
                Set<Long> realCardSet = clearMap.get(depReUse);
                Long realCard = row.getLong("realcard");
                // The query filters by card only, so a pair whose card is on the bill under a
                // different depreuse is skipped here.
                if (realCardSet != null && !realCardSet.isEmpty() && realCardSet.contains(realCard)) {
                    map.put(depReUse + "_" + realCard, row.getDate("auditdate"));
                }
            }
            processData.close();
            dataSet.close();

            return map;
        }
    }

    /**
     * Takes the map from getCardDepReAdjust and queries audited clear bills in the same org and
     * clear period for those cards. It keeps the latest audit date per depreuse/card pair and
     * flags a pair when that clear date is strictly after its adjustment date. It returns "" when
     * nothing is flagged; otherwise it returns a localized message listing "number: depreuse name"
     * for each matching detail row of this bill.
     */
    public static String checkDepAdjustAfterFinCardClear(DynamicObject bill, Map<String, Date> checkResult) {
        DynamicObjectCollection clearDetailEntry = bill.getDynamicObjectCollection("detail_entry");
        Set<String> keySet = checkResult.keySet();
        Set<Long> realCardIdSet = new HashSet<>(16);
        Iterator<String> keyIterator = keySet.iterator();

        String[] ids;
        while(keyIterator.hasNext()) {
            String key = keyIterator.next();
            // Keys must have exactly the form "depreuseId_realCardId" with numeric ids; the card
            // id is taken from index 1.
            ids = key.split("_");
            realCardIdSet.add(Long.valueOf(ids[1]));
        }

        long clearPeriodId = bill.getLong(Fa.dot(new String[]{"clearperiod", "id"}));
        Object orgId = bill.get("org_id");
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("billstatus", "=", "C"), new QFilter("clearperiod", "=", clearPeriodId), new QFilter(Fa.dot(new String[]{"detail_entry", "realcard"}), "in", realCardIdSet)};
        // The descending sort does not affect the result, because the grouping below takes the max
        // audit date per pair anyway.
        DataSet clearDataSet = QueryServiceHelper.queryDataSet("FaClearBillSaveValidator.checkDepAdjustAfterFinCardClear", "fa_clearbill", CLEAR_FILED, filters, "auditdate DESC");
        Map<String, Date> map = new HashMap<>(16);
        if (clearDataSet.isEmpty()) {
            clearDataSet.close();
            return "";
        } else {
            DataSet groupDataSet = clearDataSet.groupBy(new String[]{"depreuse", "realcard"}).max("auditdate").finish();
            Iterator<Row> rowIterator = groupDataSet.iterator();

            while(rowIterator.hasNext()) {
                Row row = rowIterator.next();
                // Keys are built the same way as in getCardDepReAdjust, so a pair's clear date and
                // adjustment date can be looked up by the same string.
                map.put(row.get("depreuse") + "_" + row.get("realcard"), row.getDate("auditdate"));
            }
            groupDataSet.close();
            clearDataSet.close();

            Map<Long, Set<Long>> adjustAfterClear = new HashMap<>(16);
            if (map.isEmpty()) {
                return "";
            } else {
                Set<Entry<String, Date>> clearEntries = map.entrySet();
                Iterator<Entry<String, Date>> clearEntryIterator = clearEntries.iterator();

                while(clearEntryIterator.hasNext()) {
                    Entry<String, Date> clearEntry = clearEntryIterator.next();
                    Date adjustDate = checkResult.get(clearEntry.getKey());
                    // The check is strictly later: a clear audited at 10:00 after an adjustment
                    // audited at 9:00 is flagged, but equal timestamps are not. Pairs with no
                    // adjustment date are ignored.
                    if (adjustDate != null && clearEntry.getValue().after(adjustDate)) {
                        ids = clearEntry.getKey().split("_");
                        Long depReUseId = Long.parseLong(ids[0]);
                        Long realCardId = Long.parseLong(ids[1]);
                        Set<Long> realCardSet = adjustAfterClear.get(depReUseId);
                        if (realCardSet == null || realCardSet.isEmpty()) {
                            realCardSet = new HashSet<>();
                            adjustAfterClear.put(depReUseId, realCardSet);
                        }

                        realCardSet.add(realCardId);
                    }
                }

                if (adjustAfterClear.isEmpty()) {
                    return "";
                } else {
                    Set<String> msgSet = new HashSet<>(16);
                    Iterator<DynamicObject> detailEntryIterator = clearDetailEntry.iterator();

                    while(detailEntryIterator.hasNext()) {
                        DynamicObject detailEntry = detailEntryIterator.next();
                        Long realCardId = detailEntry.getLong(Fa.dot(new String[]{"realcard", "id"}));
                        Long depReUseId = detailEntry.getLong(Fa.dot(new String[]{"depreuse", "id"}));
                        // Only this bill's own rows whose pair was flagged produce text; msgSet
                        // drops identical "number: name" strings.
                        if (adjustAfterClear.get(depReUseId) != null && adjustAfterClear.get(depReUseId).contains(realCardId)) {
                            msgSet.add(detailEntry.getString("number") + ": " + detailEntry.get("depreuse.name"));
                        }
                    }

                    String msg = "";
                    int msgTotalNumber = msgSet.size();
                    if (msgTotalNumber > 0) {
                        int logBatchNumber = 100;
                        // log all cards in batches, but return only the first batch in the message
                        if (msgTotalNumber > logBatchNumber) {
                            int number = (int)Math.ceil((float)msgTotalNumber / (float)logBatchNumber);
                            ArrayList<String> msgList = new ArrayList<>(msgSet);

                            for(int i = 0; i < number; ++i) {
                                int fromIndex = i * logBatchNumber;
                                int toIndex = Math.min((i + 1) * logBatchNumber, msgTotalNumber);
                                logger.info(String.format("以下的卡片在折旧调整后已做清理单，不允许再做操作：%s", Arrays.toString(msgList.subList(fromIndex, toIndex).toArray())));
                            }

                            // subList is a view, so adding "......" appends it to msgList itself.
                            // After the copy into a new HashSet, its position in the joined text
                            // follows set order.
                            List<String> returnMsgList = msgList.subList(0, logBatchNumber);
                            returnMsgList.add("......");
                            msgSet = new HashSet<>(returnMsgList);
                        }

                        // Fills the ResManager template with the entries joined by ";".
                        msg = String.format(ResManager.loadKDString("选择的卡片在折旧调整后已做清理单，不允许操作：%s。", "FaClearBillSaveValidator_2", "fi-fa-opplugin", new Object[0]), msgSet.stream().collect(Collectors.joining(";")));
                    }

                    return msg;
                }
            }
        }
    }
}
