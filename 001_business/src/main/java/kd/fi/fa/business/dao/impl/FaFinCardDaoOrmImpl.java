/*
 * Persists and rolls forward fixed-asset financial cards, by default in the fa_card_fin entity.
 * copyFinCards splits the loaded cards by business period into past, current and future groups.
 * Past cards get a closed backup copy and are moved to the target period. Future cards are
 * deleted, but their ids are kept and later given to the matching current cards through direct SQL
 * updates. restoreCard does the same deletion and id handover for a period being restored, and the
 * remaining methods are single-row updates and lookups keyed by real card, book or bill status.
 */
package kd.fi.fa.business.dao.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.FaCopyFinCardDao.FaCopyFinCardService;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.model.FaPartClearValue;
import kd.fi.fa.business.utils.FaCardVersionUtils;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 财务卡片数据访问层ORM实现类
 */
public class FaFinCardDaoOrmImpl extends FaBillDaoOrmImpl implements IFaFinCardDao {
    private static final Log logger = LogFactory.getLog(FaFinCardDaoOrmImpl.class);

    /**
     * Fields written by updateOriginalVal; id must stay in the list so that the generated object
     * still points at the stored row.
     */
    protected static final String[] UPDATE_ORIGINALVAL_FIELDS = new String[] {"id", "originalval", "preresidualval", "networth", "netamount"};

    /**
     * Minimal field set loaded when classifying cards; period, bizperiod, realcard, depreuse and
     * realcard.masterid are all read by the copy and restore paths.
     */
    protected static final String[] ID_REALCARD_BIZPERIOD = new String[] {
            "period",
            "id",
            "realcard",
            dot("realcard", "masterid"),
            "bizperiod",
            "depreuse",
            "org"
    };

    /**
     * Base field list for updateCurrPeriodCard; any caller selector is appended to it so that
     * handlers can read or write extra fields.
     */
    protected static final String[] FIN_CARD_SELECTOR = new String[] {
            "realcard",
            "endperiod",
            "isneeddepre",
            "depreuse",
            "bizperiod",
            "assetbook",
            "decval",
            "depredept",
            "clearperiod",
            "accumdepre",
            "netamount",
            "addupyeardepre",
            "originalamount",
            "networth",
            "preresidualval",
            "assetcat",
            "monthdepre",
            "monthdeprerate"
    };

    private static final String selectCardVersionFields = Fa.comma(new String[] {
            "bizperiod",
            "masterid",
            "realcard"});


    public FaFinCardDaoOrmImpl() {
        // With no argument the DAO works on fa_card_fin.
        super("fa_card_fin");
    }

    public FaFinCardDaoOrmImpl(String entityName) {
        super(entityName);
    }


    @Override
    public Map<Long, Map<Long, Long>> copyFinCards(long periodId, long depreuseId, Object[] realCardPKs, IBizSetCardDataHandler handler, String[] selector, Map<Object, Object> realCardIdMap) {
        // Empty input returns an empty map without querying.
        if (realCardPKs.length == 0) {
            return new HashMap<>();
        }

        // Only cards whose endperiod is after the target period are picked up, so cards already
        // closed before it stay untouched.
        QFilter filter = new QFilter("realcard", "in", realCardPKs)
                //在周期或者之后的财务卡片
                .and(new QFilter("endperiod", ">", periodId));

        // A positive period id also limits the cards to those with a financial account date on or
        // before that period's end date; zero or a negative id skips the period lookup.
        if (periodId > 0) {
            DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter("id", "=", periodId).toArray());
            Date endDate = period.getDate("enddate");
            filter = filter.and(new QFilter("finaccountdate", "<=", endDate));
        }

        // Zero or a negative depreuseId means cards of every depreciation use are processed.
        if (depreuseId > 0) {
            filter = filter.and(new QFilter("depreuse", "=", depreuseId));
        }

        DynamicObject[] finCards = BusinessDataServiceHelper.load(entityName, Fa.join(ID_REALCARD_BIZPERIOD, ","), filter.toArray());
        return copyFinCards(periodId, depreuseId, finCards, handler, selector, realCardIdMap, false);
    }

    @Override
    public Map<Long, Map<Long, Long>> copyFinCards(Long orgId, long assetBookId, long depreuseId, long periodId, Set<String> numberSet, IBizSetCardDataHandler handler, String[] selector, Map<Object, Object> realCardIdMap) {
        // Same flow as the real-card overload, but cards are chosen by org, depreciation use and
        // card number; an empty number set returns an empty map.
        if (numberSet.size() == 0) {
            return new HashMap<>();
        }

        QFilter filter = new QFilter("org", "=", orgId)
                .and(new QFilter("depreuse", "=", depreuseId))
                .and(new QFilter("endperiod", ">", periodId))
                .and(new QFilter("number", "in", numberSet));


        if (periodId > 0) {
            DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter("id", "=", periodId).toArray());
            Date endDate = period.getDate("enddate");
            filter = filter.and(new QFilter("finaccountdate", "<=", endDate));
        }

        DynamicObject[] finCards = BusinessDataServiceHelper.load(entityName, Fa.join(ID_REALCARD_BIZPERIOD, ","), filter.toArray());
        return copyFinCards(periodId, depreuseId, finCards, handler, selector, realCardIdMap, false);
    }

    /**
     * Classifies cards by bizperiod against periodId, then backs up and rolls forward the past
     * cards, remaps real cards, drops future cards and reopens the rest. Result maps real card id
     * to depreciation use id to financial card id. The public overloads here pass isResetClear as
     * false.
     */
    private Map<Long, Map<Long, Long>> copyFinCards(long periodId, long depreuseId, DynamicObject[] finCards, IBizSetCardDataHandler handler, String[] selector, Map<Object,Object> realCardIdMap, Boolean isResetClear) {
        // cpCardIdSet -- The IDs of the financial cards which bizPeriod is Current Period.
        Set<Object> cpCardIdSet = new HashSet<>(); // current period card
        // npCardIdSet -- The IDs of the financial cards which bizPeriod is New Period (newer than current period)
        Set<Object> npCardIdSet = new HashSet<>(); // new period card
        // ppCardIdSet -- The IDs of the financial cards which bizPeriod is Previous Period (older than current period)
        Set<Object> ppCardIdSet = new HashSet<>(); // old period card

        Map<Long,Map<Long,Long>> mainRealID2FinID = new HashMap<>();
        // Ascending bizperiod order matters for the result map: for the same real card and
        // depreciation use, the later put wins, so the card with the highest bizperiod is
        // returned.
        Arrays.sort(finCards, (left, right) -> Long.compare(left.getLong(id("bizperiod")), right.getLong(id("bizperiod"))));
        for (DynamicObject finCard : finCards) {
            logger.info("finCard.getLong(id(FaFinCard.BIZ_PERIOD) is " + finCard.getLong(id("bizperiod")));
            logger.info("periodId is " + periodId);
            // Example with periodId 5: bizperiod 7 goes to the new set, 5 to the current set, 3 to
            // the previous set.
            if(finCard.getLong(id("bizperiod")) > periodId) {
                npCardIdSet.add(finCard.getLong("id"));
            } else if(finCard.getLong(id("bizperiod")) == periodId) {
                cpCardIdSet.add(finCard.getLong("id"));
            } else {
                ppCardIdSet.add(finCard.getLong("id"));
            }

            long realID = finCard.getLong(id("realcard"));
            Map<Long,Long> depreUse2FinID;
            if (mainRealID2FinID.get(realID) == null){
                depreUse2FinID = new HashMap<>();
                mainRealID2FinID.put(realID,depreUse2FinID);
            }else {
                depreUse2FinID = mainRealID2FinID.get(realID);
            }
            depreUse2FinID.put(finCard.getLong(id("depreuse")),finCard.getLong("id"));
        }

        // newFinCards must run before updateNewMainCard, because it clones the past cards while
        // they still carry their old bizperiod and values; updateNewMainCard then overwrites those
        // same rows.
        newFinCards(ppCardIdSet.toArray(), periodId);
        updateNewMainCard(ppCardIdSet.toArray(),periodId, handler);

        // 没参照真实卡的时候，不需要处理
        if(realCardIdMap!=null&&realCardIdMap.size()>0){
            // Runs after the backups are saved, so the real card ids on earlier rows are remapped
            // together with the new backup rows.
            updateRefRCard(periodId, depreuseId, finCards, realCardIdMap);
        }

        Map<Long,Map<Long,Long>> realID2mainIDMap = new HashMap<>();

        logger.info("npCardIdSet.isEmpty() " + npCardIdSet);
        // Future cards are loaded before deletion so their ids can be handed to the current cards;
        // only those whose endperiod equals 99999999999L are recorded.
        if (!npCardIdSet.isEmpty()) {
            DynamicObject[] futureFinCards = BusinessDataServiceHelper.load(entityName, Fa.join(ID_REALCARD_BIZPERIOD, ","), new QFilter[]{
                    new QFilter("id","in",npCardIdSet),
                    new QFilter("endperiod", "=", 99999999999L)
            });

            for(DynamicObject fuCard : futureFinCards) {
                long realID = fuCard.getDynamicObject("realcard").getLong("id");
                Map<Long,Long> depreUse2FinID;
                if (realID2mainIDMap.get(realID) == null){
                    depreUse2FinID = new HashMap<>();
                    realID2mainIDMap.put(realID,depreUse2FinID);
                }else {
                    depreUse2FinID = realID2mainIDMap.get(realID);
                }
                // Example: a future card 900 with real card 100 and depreciation use 2 is stored
                // as 100 -> {2 -> 900}.
                depreUse2FinID.put(fuCard.getDynamicObject("depreuse").getLong("id"),fuCard.getLong("id"));
            }

            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fa_card_fin"), npCardIdSet.toArray());
            logger.info("DeleteServiceHelper.delete npCardIdSet success" + npCardIdSet);
        }


        // Past cards are handled in both branches of the normal path: updateNewMainCard has
        // already moved them to periodId, and they are now reopened like current cards.
        if (!isResetClear) {
            // No.3 update current period
            if (!cpCardIdSet.isEmpty()) { updateCurrPeriodCard(cpCardIdSet.toArray(), handler, selector, realID2mainIDMap);
            }
            // No.4 update past period
            if (!ppCardIdSet.isEmpty()) {
                updateCurrPeriodCard(ppCardIdSet.toArray(), handler, selector, realID2mainIDMap);
            }
        } else {
            Set<Object> finCardIds = new HashSet<>();
            finCardIds.addAll(cpCardIdSet);

            // For a clear-bill unaudit handler with partial clear values, only current cards whose
            // ids are keys of that map are reopened.
            if (handler instanceof ClearBillUnAuditHandler) {
                ClearBillUnAuditHandler clearHandler = (ClearBillUnAuditHandler) handler;
                Map<Long, FaPartClearValue> partClearObj = clearHandler.getPartClearObjs();

                if (partClearObj != null && partClearObj.size() > 0) {
                    Set<Object> partClearObjSet = partClearObj.keySet().stream().collect(Collectors.toSet());
                    finCardIds = finCardIds.stream().filter(id -> partClearObjSet.contains(id)).collect(Collectors.toSet());
                }
            }

            updateCurrPeriodCard(finCardIds.toArray(), handler, selector, realID2mainIDMap);
        }

        // 将当前期间拆分的固定资产卡片的拆分记录累计到期初 (此使用场景 重算卡片时 需要重新累计)
        new DepreSplitSum().deduct(finCards, false, false);
        return mainRealID2FinID;
    }

    /**
     * 当前期间分析中卡片拆分记录真实卡改变
     */
    private void updateRefRCard(long periodId, long depreuseId, DynamicObject[] finCards, Map<Object, Object> realCardIdMap){
        // Each entry maps an old real card id to a new one; rows in the three tables dated before
        // periodId move from the key to the value.
        List<Object[]> params = new ArrayList<>();

        for (Map.Entry<Object, Object> entry :realCardIdMap.entrySet()) {
            Object value = entry.getValue();
            // A null or zero target id aborts the whole operation with a business exception before
            // any update runs.
            if(value==null||value.toString().equals("0")){
                throw new KDBizException(ResManager.loadKDString("FaFinCardDaoOrmImpl#copyFinCards: 难以跟踪的bug出现了，请暂停操作保留数据，记住产生此错误的操作并联系管理员", "FaFinCardDaoOrmImpl_0", "fi-fa-business"));
            }else{
                if (depreuseId > 0) {
                    params.add(new Object[]{value, periodId, entry.getKey(), depreuseId});
                } else {
                    params.add(new Object[]{value, periodId, entry.getKey()});
                }
            }
        }

        if(params!=null && params.size() > 0){
            // depreuseId is fixed for the whole call, so all parameter rows have the same length
            // and the first one decides which SQL form is used.
            int paramLen = params.get(0).length;
            if(paramLen==4){
                DB.executeBatch(DBRoute.of("fa"),"update t_fa_card_fin set FREALCARDID =?  where fbizperiodid<? and FREALCARDID = ? and FDEPREUSEID = ?",params);
                DB.executeBatch(DBRoute.of("fa"),"update t_fa_depresplitdetail set FREALCARDID =?  where fperiodid<? and FREALCARDID = ? and FDEPREUSEID = ?",params);
                DB.executeBatch(DBRoute.of("fa"),"update t_fa_depredetailentry set frealcardid =?  where fperiodid<? and FREALCARDID = ? and FDEPREUSEID = ?",params);
            }else{
                DB.executeBatch(DBRoute.of("fa"),"update t_fa_card_fin set FREALCARDID =?  where fbizperiodid<? and FREALCARDID = ? ",params);
                DB.executeBatch(DBRoute.of("fa"),"update t_fa_depresplitdetail set FREALCARDID =?  where fperiodid<? and FREALCARDID = ? ",params);
                DB.executeBatch(DBRoute.of("fa"),"update t_fa_depredetailentry set frealcardid =?  where fperiodid<? and FREALCARDID = ? ",params);
            }
        }
        // Rows of the current period are remapped separately by FaDepreUtil, since the statements
        // above only touch earlier periods.
        FaDepreUtil.updateRefRCard4CurPeriodSplitDetail(periodId, realCardIdMap);
    }


    @Override
    public Map<Long, Map<Long, Long>> restoreCard(long periodId, long depreuseId, Object[] realCardPKs, IBizSetCardDataHandler handler, String[] selector) {
        // Delegates with isResetClear false.
        return restoreCard(periodId, depreuseId, realCardPKs, handler, selector, false);
    }

    public Map<Long, Map<Long, Long>> restoreCard(Long periodId, Long depreuseId, Object[] realCardPKs, IBizSetCardDataHandler handler, String[] selector, Boolean isResetClear) {
        // Unlike copyFinCards, an empty input returns null here, not an empty map.
        if (realCardPKs.length == 0) {
            return null;
        }
        String fields = Fa.join(ID_REALCARD_BIZPERIOD, ",");

        QFilter filter = new QFilter("realcard", "in", realCardPKs);
        if (depreuseId > 0) {
            filter.and(new QFilter("depreuse", "=", depreuseId));
        }
        DynamicObject[] finCards = BusinessDataServiceHelper.load(entityName, fields, filter.toArray());

        //cpdFinCardIdSet -- The IDs of the financial cards which bizPeriod is restoring period.
        Set<Long> npdFinCardIdSet = new HashSet<>(); // new period card
        Set<Long> cpdFinCardIdSet = new HashSet<>(); // current period card

        // Only cards whose bizperiod equals the restore period are reopened; cards whose bizperiod
        // is later than both the restore period and their own record period are deleted; all
        // others are left as they are.
        for (DynamicObject finCard : finCards) {
            long bizPeriodId = finCard.getLong(id("bizperiod"));
            long recordPeriodId = finCard.getLong(id("period"));
            if (bizPeriodId == periodId) {
                cpdFinCardIdSet.add(finCard.getLong("id"));
            } else if (bizPeriodId > periodId && bizPeriodId > recordPeriodId) {
                npdFinCardIdSet.add(finCard.getLong("id"));
            }
        }

        Map<Long,Map<Long,Long>> realID2mainIDMap = new HashMap<>();

        // The ids of deleted future cards are recorded so that updateCurrPeriodCard can give them
        // to the reopened cards of the same real card and depreciation use.
        if (!npdFinCardIdSet.isEmpty()) {
            QFilter[] filters = new QFilter[] {
                    new QFilter("id", "in", npdFinCardIdSet),
                    new QFilter("endperiod", "=", 99999999999L)};
            DynamicObject[] futureFinCards = BusinessDataServiceHelper.load(entityName, fields, filters);
            for(DynamicObject fuCard : futureFinCards) {
                long realID = fuCard.getDynamicObject("realcard").getLong("id");
                Map<Long,Long> depreUse2FinID;
                if (realID2mainIDMap.get(realID) == null){
                    depreUse2FinID = new HashMap<>();
                    realID2mainIDMap.put(realID,depreUse2FinID);
                }else {
                    depreUse2FinID = realID2mainIDMap.get(realID);
                }
                depreUse2FinID.put(fuCard.getDynamicObject("depreuse").getLong("id"),fuCard.getLong("id"));
            }
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("fa_card_fin"), npdFinCardIdSet.toArray());
        }

        if (isResetClear) {
            Set<Object> finCardIds = new HashSet<>();
            finCardIds.addAll(cpdFinCardIdSet);

            // The partial-clear narrowing here depends on ClearBillAuditHandler, the audit
            // counterpart of the check in copyFinCards.
            if (handler instanceof ClearBillAuditHandler) {
                ClearBillAuditHandler clearHandler = (ClearBillAuditHandler) handler;
                Map<Long, FaPartClearValue> partClearObj = clearHandler.getPartClearObjs();

                if (partClearObj != null && partClearObj.size() > 0) {
                    Set<Object> partClearObjSet = partClearObj.keySet().stream().collect(Collectors.toSet());
                    finCardIds = finCardIds.stream().filter(id -> partClearObjSet.contains(id)).collect(Collectors.toSet());
                }
            }

            updateCurrPeriodCard(finCardIds.toArray(), handler, selector, realID2mainIDMap);
        } else {
            updateCurrPeriodCard(cpdFinCardIdSet.toArray(), handler, selector, realID2mainIDMap);
        }

        // 将当前期间拆分的固定资产卡片的拆分记录累计到期初 (此使用场景 重算卡片时 需要重新累计)
        new DepreSplitSum().deduct(finCards, false, false);
        // Returns the deleted future card ids, not the reopened cards.
        return realID2mainIDMap;
    }

    /**
     * Makes a closed backup of each card and points both the backup and the live card at the real
     * card version that fits their period. Returns real card id mapped to backup card pk; a
     * repeated real card id keeps only the last backup.
     */
    private Map<Object, Object> newFinCards(Object[] pks, Object periodPK) {
        if (pks.length == 0) {
            return new HashMap<>(0);
        }
        DynamicObject[] cards = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("fa_card_fin"));
        if (cards.length == 0) {
            return new HashMap<>(0);
        }

        DynamicObject[] finCards = new DynamicObject[cards.length];
        int length = cards.length;
        Map<Object, DynamicObject> finCardMap = new HashMap<>(length);
        Map<Object,Object> onFinCardIdMap = new HashMap<>(length);

        FaCopyFinCardService copycard = new FaCopyFinCardService(true, true);
        Set<Long> masterIdSet = new HashSet<>(cards.length);

        // Org and depreciation use come from the first card only, so the card version lookup
        // assumes all pks share them.
        Long orgId = cards[0].getLong("org.id");
        Long depreUseId = cards[0].getLong("depreuse.id");
        for (DynamicObject finCard : cards) {
            masterIdSet.add(finCard.getLong("realcard.masterid"));
        }

        Map<Long, List<DynamicObject>> masterId2DyMap = FaCardVersionUtils.getCardVerisons(orgId, depreUseId, masterIdSet);

        List<DynamicObject> toSaveFinList = new LinkedList<>();
        for (int i = 0; i < length; i++) {

            // 最新的卡片。需要把财务卡更改到最新
            DynamicObject maxNewCard = cards[i];

            // 需要保存的备份卡
            DynamicObject bakCard = copycard.clone(cards[i]);
            // The backup ends at periodPK, while the live card is moved on by updateNewMainCard.
            bakCard.set(id("endperiod"), periodPK);
            finCards[i] = bakCard;

            long finRealID = cards[i].getLong(id("realcard"));
            finCardMap.put(finRealID,bakCard);

            Long masterId = maxNewCard.getLong("realcard.masterid");
            Long bizPeriodId = bakCard.getLong("bizperiod.id");
            // The backup keeps its original bizperiod, so it gets the real card version for that
            // period; the live card gets the version for periodPK.
            Long bakRealcardId = FaCardVersionUtils.getTargetRealcardId(masterId, bizPeriodId, masterId2DyMap);

            bakCard.set(id("realcard"), bakRealcardId);
            copycard.updateFinRealIdMap(cards[i].getLong("id"), bakRealcardId);

            Long targetRealcardId = FaCardVersionUtils.getTargetRealcardId(masterId, (Long) periodPK, masterId2DyMap);
            Long finOldRealId = maxNewCard.getLong("realcard.id");

            // put into the batch save list.
            if (finOldRealId.longValue() != targetRealcardId.longValue()) {
                toSaveFinList.add(maxNewCard);

                maxNewCard.set(id("realcard"), targetRealcardId);
            }
        }

        copycard.saveService(finCards);
        if (toSaveFinList.size() > 0) {
            // When any card changed, the whole loaded array is saved, not only the queued ones.
            SaveServiceHelper.save(cards);
        }

        for (Map.Entry<Object, DynamicObject> set : finCardMap.entrySet()) {
            onFinCardIdMap.put(set.getKey(),set.getValue().getPkValue());
        }

        return onFinCardIdMap;
    }

    /**
     * @param realID2mainIDMap Generated by copyFinCards or restoreCard.
     * <Real card ID,<Depre use id,Main financial card ID>>
     */
    private void updateCurrPeriodCard(Object[] pks, IBizSetCardDataHandler handler, String[] selector, Map<Long,Map<Long,Long>> realID2mainIDMap) {
        if (pks.length == 0) {
            return;
        }
        String[] sel = FIN_CARD_SELECTOR;
        // A null selector loads only FIN_CARD_SELECTOR; otherwise the caller's fields are appended
        // after it.
        if (selector != null) {
            sel = Arrays.copyOf(FIN_CARD_SELECTOR, FIN_CARD_SELECTOR.length + selector.length);
            System.arraycopy(selector, 0, sel, FIN_CARD_SELECTOR.length, selector.length);
        }
        DynamicObjectType type = getSubEntityType("fa_card_fin", Fa.join(sel, ","));

        DynamicObject[] cards = BusinessDataReader.load(pks, type, true);

        // 待替换的财务卡ID：[主财务卡ID, 当前财务卡ID]
        List<Object[]> params = new ArrayList<>();

        for (DynamicObject card : cards) {
            card.set(id("endperiod"), 99999999999L);

            if (realID2mainIDMap != null) {
                // Lookup is by real card id, then by depreciation use id; a miss at either level
                // leaves the card id unchanged.
                Map<Long, Long> depreUse2FinID = realID2mainIDMap.get(card.getLong(id("realcard")));
                if (depreUse2FinID != null) {
                    Long mainFinCardID = depreUse2FinID.get(card.getLong(id("depreuse")));
                    if (mainFinCardID != null) {
                        // Example: card 500 on real card 100 and use 2, with map 100 -> {2 ->
                        // 900}, adds [900, 500], so row 500 becomes row 900.
                        params.add(new Object[]{mainFinCardID,card.getLong("id")});
                    }
                }
            }

            if (handler != null) {
                // The handler runs before copyRedundantFields, so any depredept or assetcat it
                // sets is replaced from the real card.
                handler.handle(card);
            }

            copyRedundantFields(card);
        }
        // The id change is done in SQL after the ORM save, so the save still finds each row under
        // its old id.
        SaveServiceHelper.save(cards);

        // 财务卡更新
        if(params.size() > 0){
            int[] finResult = DB.executeBatch(DBRoute.of("fa"),"update t_fa_card_fin set fid =? where fid = ?",params);

            logger.info("FaFinCardDaoOrmImpl -> update t_fa_card_fin：" + finResult.length);
            // 财务卡dynamic
            int[] finIResult = DB.executeBatch(DBRoute.of("fa"),"update t_fa_card_fin_i set fid =? where fid = ?",params);
            logger.info("FaFinCardDaoOrmImpl -> update t_fa_card_fin_i：" + finIResult.length);
        }
    }

    /**
     * Keeps the card's depreciation department and asset category equal to the real card's head
     * use department and category.
     */
    private void copyRedundantFields(DynamicObject finCard) {
        finCard.set("depredept", finCard.get(dot("realcard", "headusedept")));
        finCard.set("assetcat", finCard.get(dot("realcard", "assetcat")));
    }

    /**
     * Builds a partial entity type holding only the comma-separated properties; duplicates in the
     * list fold into one.
     */
    private DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
        String[] properties = selectProperties.split(",");
        Set<String> select = new HashSet<>(properties.length);
        Collections.addAll(select, properties);
        return EntityMetadataCache.getSubDataEntityType(entityName, select);
    }

    /**
     * Moves past cards to periodPK and resets their period amounts; an empty array returns before
     * the period is queried.
     */
    private void updateNewMainCard(Object[] pks, Object periodPK, IBizSetCardDataHandler handler) {
        if(pks.length == 0) { return; }

        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodnumber", new QFilter("id", "=", periodPK).toArray());

        DynamicObject[] dbobjs = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("fa_card_fin"));
        for (DynamicObject card : dbobjs) {
            // 传递期间
            card.set(id("bizperiod"), periodPK);
            card.set(id("endperiod"), 99999999999L);

            card.set("monthorigvalchg", BigDecimal.ZERO);
            card.set("monthdeprechg", BigDecimal.ZERO);
            card.set("monthdepre", BigDecimal.ZERO);
            card.set("monthdeprerate", BigDecimal.ZERO);

            card.set("addidepreamount", BigDecimal.ZERO);
            card.set("isneeddepre", "1");

            // Period number 1 also clears yearly original value change and accumulated yearly
            // depreciation; a missing period clears only the monthly fields.
            if (period != null) {
                if (period.getInt("periodnumber") == 1) {
                    card.set("yearorigvalchg", BigDecimal.ZERO);
                    card.set("addupyeardepre", BigDecimal.ZERO);
                }
            }
        }
        SaveServiceHelper.save(dbobjs);
    }

    @Override
    public boolean updateOriginalVal(DynamicObject dobj) {
        // Writes only the fields in UPDATE_ORIGINALVAL_FIELDS: a partial object is built, those
        // values are copied from dobj, and the one row is updated.
        DynamicObject dbobj = dao.generateDynamicObject(dobj, Fa.join(UPDATE_ORIGINALVAL_FIELDS, ","));
        FaCommonUtils.copyField(dbobj, dobj, UPDATE_ORIGINALVAL_FIELDS);
        return dao.updateOne(dbobj);
    }


    @Override
    public boolean updatePeriod(DynamicObject dobj) {
        // Same partial update as updateOriginalVal, limited to preusingamount.
        String[] fieldArray = new String[] {
                "id",
                "preusingamount"
        };
        DynamicObject dbobj = dao.generateDynamicObject(dobj, Fa.join(fieldArray, ","));
        FaCommonUtils.copyField(dbobj, dobj, fieldArray);
        return dao.updateOne(dbobj);
    }

    @Override
    public DynamicObject queryMainByRealCard(Object realCardPK) {
        // Finds the main asset book for the real card, then the card in that book.
        DynamicObject book = FaAssetBookDaoFactory.getInstance().queryMainBookByRealCard(realCardPK);
        return queryByRealCard(realCardPK, book.getPkValue());
    }

    @Override
    public DynamicObject[] queryByRealCard(Object realCardPK) {
        QFilter[] filters = new QFilter[] {
                new QFilter("realcard", "=", realCardPK)
        };
        return dao.query(filters);
    }

    @Override
    public DynamicObject queryByRealCard(Object realCardPK, Object bookPK) {
        QFilter[] filters = new QFilter[] {
                new QFilter("realcard", "=", realCardPK),
                new QFilter("assetbook", "=", bookPK)
        };
        return dao.queryOne(filters);
    }

    @Override
    public boolean isExistAuditedByRealCard(Object realCardPK) {
        // Audited means bill status C.
        DynamicObject[] dobjs = queryByRealCard(realCardPK, BillStatus.C);
        return dobjs != null && dobjs.length > 0;
    }


    @Override
    public boolean isExistAuditedBySrcNumber(Long orgId, Object srcNumber, Set<String> realNumbers) {
        // Resolves real cards by source number and real card numbers, then checks for any audited
        // financial card on them.
        DynamicObject[] realCards = FaRealCardDaoFactory.getInstance().queryCardBySrcNumber(orgId, srcNumber, realNumbers);
        Object[] realCardPKs = new Object[realCards.length];
        for (int idx = 0; idx < realCardPKs.length; idx++) {
            realCardPKs[idx] = realCards[idx].getPkValue();
        }

        QFilter[] filters = new QFilter[] {
                new QFilter("realcard", "in", realCardPKs),
                new QFilter("billstatus", "=", BillStatus.C.toString())
        };
        return isExist(filters);
    }

    @Override
    public int deleteByFilter(QFilter[] filters) {
        // Returns 0 without deleting when nothing matches; otherwise returns the dao delete
        // result.
        if (isExist(filters)) {
            DynamicObject[] finCards = dao.query(filters);
            List<DynamicObject> finCardList = Arrays.asList(finCards);
            List<Long> finCardIdLst = finCardList.stream()
                    .filter(v -> BillStatus.C.name().equals(v.getString("billstatus")))
                    .map(v -> v.getLong("id")).collect(Collectors.toList());

            return dao.deleteByFilter(filters);
        }
        return 0;
    }

    private DynamicObject[] queryByRealCard(Object realCardPK, BillStatus billStatus) {
        QFilter[] filters = new QFilter[] {
                new QFilter("realcard", "=", realCardPK),
                new QFilter("billstatus", "=", billStatus.name())
        };
        return dao.query(filters);
    }


    @Override
    public Optional<String> checkExistInitCardUnAudited(Object org, Object asstBook) {
        // bizperiod 0 marks initial cards; the filter finds those in the org and book that are not
        // in status C.
        String filterFmt = "bizperiod = 0 and org.id = ? and assetBook.id = ? and billStatus != ?";
        DynamicObject[] realObjs = query("realcard.assetName",
                QFilter.of(filterFmt, org, asstBook, BillStatus.C.name()),
                null,
                1);
        if (realObjs.length > 0) {
            // Asset names are joined with a full-width comma; an empty result means no unaudited
            // initial card.
            String names = Stream.of(realObjs)
                    .map(v -> v.getString("realCard.assetName"))
                    .collect(Collectors.joining("，"));
            return Optional.of(names);
        }
        return Optional.empty();
    }
}
