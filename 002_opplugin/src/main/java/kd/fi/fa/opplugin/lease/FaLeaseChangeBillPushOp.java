/*
 * Turns each lease contract change bill in the operation into fixed-asset change bills, which are
 * built, submitted and audited inside the operation transaction. Data flows from the bill's change
 * items, with items whose before and after contract values match dropped, to the asset change
 * items mapped in fa_change_map, which are checked against the change bill's m_bef_/m_aft_ fields
 * and split by whether they affect depreciation recalculation. The real card traced from the
 * contract and its single fin card then feed one change bill per group, and a second bill's audit
 * date is moved one second later. Every failed check throws KDBizException, which ends the push
 * for that bill.
 */
package kd.fi.fa.opplugin.lease;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.validator.changeitem.ChangeItemSelectValidator;
import kd.fi.fa.common.util.Fa;

/**
 * <h1>合同变更单下推资产变更单插件</h1>
 */
public class FaLeaseChangeBillPushOp extends AbstractOperationServicePlugIn {

    /** 资产变更单是否影响折旧重算：0-否 */
    private static final String IS_ADJUST_DEP_RE_0 = "0";

    /** 资产变更单是否影响折旧重算：1-是 */
    private static final String IS_ADJUST_DEP_RE_1 = "1";

    /** 实物卡片变更项TOPIC */
    private static final String FA_CARD_REAL = "fa_card_real";

    /** 资产变更单-变更前字段前缀 */
    private static final String M_BEF = "m_bef_";

    /** 资产变更单-变更后字段前缀 */
    private static final String M_AFT = "m_aft_";

    /**
     * Adds the header fields that pushAssetChangeBill and its helpers read from the lease change
     * bill, so they are loaded on the data entities before the transaction starts.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("aftcontract");
        fieldKeys.add("befcontract");
        fieldKeys.add("changeitems");
        fieldKeys.add("billno");
        fieldKeys.add("creator");
        fieldKeys.add("remark");
        fieldKeys.add("leasecontract");
        fieldKeys.add("effectivedate");
        fieldKeys.add("auditdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers the validator that runs before beginOperationTransaction; only bills that pass
        // it reach the push loop.
        e.addValidator(new FaLeaseChangeBillPushValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Bills are pushed one after another in the transaction phase. An exception from one bill
        // leaves this loop, so the remaining bills in the batch are not processed.
        super.beginOperationTransaction(e);
        for (DynamicObject bill : e.getDataEntities()) {
            pushAssetChangeBill(bill);
        }
    }

    /**
     * <h2>合同变更单下推 资产变更单</h2>
     * 
     * @param leaseChangeBill 合同变更单
     */
    public void pushAssetChangeBill(final DynamicObject leaseChangeBill) {
        // The bill number is used only to fill the error messages thrown by the helpers.
        String leaseChangeBillNo = leaseChangeBill.getString("billno");

        // 合同变更单-变更项目
        DynamicObjectCollection leaseChangeItemCollection = getChangeItemCollection(leaseChangeBill);

        // 合同变更项id
        Set<Long> leaseChangeItemSet = leaseChangeItemCollection.stream()//
            .map(v -> v.getDynamicObject("fbasedataid").getLong("id"))//
            .collect(Collectors.toSet());

        // 租赁变更项映射固定资产变更项
        DynamicObjectCollection changeMappingCollection = getAssetChangeFieldByLeaseChange(leaseChangeItemSet, leaseChangeBillNo);

        // 资产变更项id
        Set<Long> assetChangeItemSet = changeMappingCollection.stream()//
            .map(v -> v.getLong("cardchgitem"))//
            .collect(Collectors.toSet());

        // 合同变更项目和映射后的资产变更集合
        DynamicObjectCollection changeItemCollection = getChangeItemColl(leaseChangeItemSet, assetChangeItemSet);

        // 检查固定资产变更单是否存在合同变更映射过来的字段(只检查“财务卡片”和“实物卡片”)
        checkAssetChangeBillItem(changeItemCollection);

        // 资产变更项目映射合同变更项目<资产变更项目ID, 合同变更项目编码>
        Map<Long, String> changeItemMapping = processChangeItemMapping(changeMappingCollection, changeItemCollection);

        // 取出合同变更项目映射的资产变更项目
        DynamicObjectCollection assetChangeItemColl = getAssetChangeItemColl(leaseChangeBillNo, assetChangeItemSet, changeItemCollection);

        // 按照是否影响折旧重算给资产变更集合分组
        Map<String, DynamicObjectCollection> assetChangeItemIsDepMap = getAssetChangeItemIsDepMap(assetChangeItemColl);

        // 实物卡片信息
        DynamicObject realCard = getRealCard(leaseChangeBill);

        // 查询实物卡片关联的当前财务卡片信息
        DynamicObject finCard = getFinCardByRealCard(leaseChangeBillNo, realCard);


        // Holds the built bills in creation order. There are at most two entries, one for the key
        // "0" and one for the key "1".
        List<DynamicObject> changeBillList = new ArrayList<>(4);
        // 按是否影响折旧重算分别生成资产变更单
        for (Map.Entry<String, DynamicObjectCollection> collectionEntry : assetChangeItemIsDepMap.entrySet()) {
            // 合同变更项映射到固定资产变更项
            DynamicObject changeBill = generateChangeBillByChangeItems(leaseChangeBill, changeItemMapping, realCard, finCard, collectionEntry);

            // 提交资产变更单
            submitAssetChangeBill(changeBill);

            // 审核资产变更单
            auditAssetChangeBill(changeBill);

            // List order follows the iteration order of the map, so index 1 is simply the second
            // bill created, not a fixed depreciation group.
            changeBillList.add(changeBill);
        }

        // 多创建的资产变更单审核日期加1秒
        updateAuditDateByMoreChangeBill(changeBillList);
    }

    /**
     * <h2>获取变更项</h2>
     * <p>
     * 此方法主要作用：变更项目剔除变更前后值无变化的部分(付款规则，租赁期间)
     * </p>
     * 
     * @return leaseChangeItemCollection BD_ChangeItemBase 合同变更单-变更项目
     */
    private DynamicObjectCollection getChangeItemCollection(final DynamicObject leaseChangeBill) {
        // Items are removed from the bill's own changeitems collection through the iterator, so
        // the filtering changes that in-memory collection and not a copy.
        DynamicObjectCollection leaseChangeItemCollection = leaseChangeBill.getDynamicObjectCollection("changeitems");
        Iterator<DynamicObject> iterator = leaseChangeItemCollection.iterator();
        while (iterator.hasNext()) {
            DynamicObject leaseChangeItem = iterator.next();
            DynamicObject baseData = leaseChangeItem.getDynamicObject("fbasedataid");
            String number = baseData.getString("number");
            // The payment-rule item is kept only when leaseassets differs between the two
            // contracts. A null value counts as zero, and compareTo ignores scale, so null against
            // 0.00, or 100.0 against 100.00, counts as unchanged and the item is removed.
            if ("payruleentryentity".equals(number)) {
                // 变更前后合同的 leaseassets 相同时剔除该变更项
                DynamicObject befContract = leaseChangeBill.getDynamicObject("befcontract");
                DynamicObject aftContract = leaseChangeBill.getDynamicObject("aftcontract");
                BigDecimal befDecimal = befContract.getBigDecimal("leaseassets") == null ? BigDecimal.ZERO : befContract.getBigDecimal("leaseassets");
                BigDecimal aftDecimal = aftContract.getBigDecimal("leaseassets") == null ? BigDecimal.ZERO : aftContract.getBigDecimal("leaseassets");
                if (befDecimal.compareTo(aftDecimal) == 0) {
                    iterator.remove();
                }
            } else if ("leaseenddate".equals(number)) {
                // 变更前后合同的 depremonths 相同时剔除该变更项
                DynamicObject befContract = leaseChangeBill.getDynamicObject("befcontract");
                DynamicObject aftContract = leaseChangeBill.getDynamicObject("aftcontract");
                // The lease-end-date item is judged by depremonths rather than by the date itself;
                // for example 36 before and 36 after removes the item.
                int befDepReMonths = befContract.getInt("depremonths");
                int aftDepReMonths = aftContract.getInt("depremonths");
                if (befDepReMonths == aftDepReMonths) {
                    iterator.remove();
                }
            }
        }
        // Also reached when the bill had no change items at all, not only when every item was
        // filtered out.
        if (leaseChangeItemCollection.isEmpty()) {
            String leaseChangeBillNo = leaseChangeBill.getString("billno");
            throw new KDBizException(
                String.format(ResManager.loadKDString("合同变更单编号：%s 变更前后的值未发生变化，不能下推资产变更单", "FaLeaseChangeBillPushOp_10", "fi-fa-opplugin", new Object[0]),
                    leaseChangeBillNo));
        }
        return leaseChangeItemCollection;
    }

    /**
     * <h2>租赁变更项映射固定资产变更项</h2>
     * 
     * @param leaseChangeItemSet 合同变更项ID
     * @param leaseChangeBillNo 合同变更单编号
     * @return changeMappingCollection 资产变更集合
     */
    private static DynamicObjectCollection getAssetChangeFieldByLeaseChange(final Set<Long> leaseChangeItemSet, final String leaseChangeBillNo) {

        // Each fa_change_map row is one pair of lease item and card item, so one lease item can
        // yield several card items. An empty result means none of the lease items is mapped.
        DynamicObjectCollection changeMappingCollection = QueryServiceHelper.query("fa_change_map", "leasechgitem, cardchgitem", new QFilter[] {
            new QFilter("leasechgitem", "in", leaseChangeItemSet) });
        if (changeMappingCollection.isEmpty()) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("合同变更单编号：%s 租赁变更项对应的资产变更项不存在，不能下推资产变更单", "FaLeaseChangeBillPushOp_9", "fi-fa-opplugin", new Object[0]),
                leaseChangeBillNo));
        }
        return changeMappingCollection;
    }

    /**
     * <h2>获取合同变更项映射和资产变更项集合</h2>
     * 
     * @param leaseChangeItemSet 合同变更项ID
     * @param assetChangeItemSet 资产变更项ID
     * @return changeItemCollection 合同变更项映射和资产变更项
     */
    private DynamicObjectCollection getChangeItemColl(final Set<Long> leaseChangeItemSet, Set<Long> assetChangeItemSet) {
        Set<Long> changeItemSet = new HashSet<>(16);
        changeItemSet.addAll(leaseChangeItemSet);
        changeItemSet.addAll(assetChangeItemSet);
        // Lease items and mapped asset items are read in one query because later steps need number
        // and topic for both: the lease numbers for the mapping and the asset numbers and topics
        // for the bill.
        return QueryServiceHelper.query("fa_change_item", Fa.comma(new String[] {"id", "number", "topic"}), new QFilter[] {
            new QFilter("id", "in", changeItemSet) });
    }

    /**
     * <h2>检查固定资产变更单是否存在合同变更单带来的字段</h2>
     * 
     * @param changeItemCollection 合同变更项目和映射后的资产变更集合
     */
    private static void checkAssetChangeBillItem(final DynamicObjectCollection changeItemCollection) {
        // Only items whose topic is the real card or the fin card are checked, and lease items
        // with other topics are skipped. The map is keyed by number, so two items with the same
        // number keep only the last topic seen.
        Map<String, String> mappingChangeItemMap = new HashMap<>(8);
        for (final DynamicObject changeItem : changeItemCollection) {
            if (FA_CARD_REAL.equals(changeItem.getString("topic"))
                || "fa_card_fin".equals(changeItem.getString("topic"))) {
                mappingChangeItemMap.put(changeItem.getString("number"), changeItem.getString("topic"));
            }
        }

        // Field keys of the main_changebillentry entity of fa_change_dept; a card field can be
        // changed only if this entity has a matching before and after column.
        Set<String> changeBillFields = EntityMetadataCache.getDataEntityType("fa_change_dept").getAllEntities()
            .get("main_changebillentry").getFields().keySet();
        Set<String> changeBillLessDataSet = new HashSet<>(4);
        for (Map.Entry<String, String> mappingChangeItem : mappingChangeItemMap.entrySet()) {
            String key = mappingChangeItem.getKey();
            String value = mappingChangeItem.getValue();
            // For an item numbered n, both m_bef_n and m_aft_n must exist. If either one is
            // missing, the card field's display name is collected for the error.
            if (changeBillFields.contains(M_BEF + key)
                && changeBillFields.contains(M_AFT + key)) {
                continue;
            }
            // 国际化关联
            changeBillLessDataSet.add(EntityMetadataCache.getDataEntityType(value).getAllEntities().get(value)
                .getProperties().get(key).getDisplayName().toString());
        }

        // All missing fields are reported together in one message, joined with ", ", instead of
        // failing on the first one.
        if (!changeBillLessDataSet.isEmpty()) {
            String changeBillLessData = String.join(", ", changeBillLessDataSet);

            throw new KDBizException(
                String.format(
                    ResManager.loadKDString("%s 在资产变更单上不存在，不能下推资产变更单", "FaLeaseChangeBillPushOp_7", "fi-fa-opplugin", new Object[0]),
                    changeBillLessData));
        }
    }

    /**
     * <h2>处理变更项目映射</h2>
     * 
     * @param changeMappingCollection 合同变更单带来资产变更集合
     * @param changeItemCollection 合同变更项目和映射后的资产变更集合
     * @return 资产变更项目ID：合同变更项目编码映射
     */
    private static Map<Long, String> processChangeItemMapping(final DynamicObjectCollection changeMappingCollection,
                                                              final DynamicObjectCollection changeItemCollection) {
        // 租赁变更项目和资产变更项目编码映射<cardchgitem(资产变更项目ID), number>
        Map<Long, String> mappingMap = new HashMap<>(8);
        // Nested scan of item rows against mapping rows. For a lease item with id 10 and number
        // leaseenddate and a mapping row 10 to 20, the result holds 20 mapped to leaseenddate. If
        // two lease items map to the same card item, the later one overwrites the earlier.
        for (DynamicObject changeItem : changeItemCollection) {
            for (DynamicObject changeMapping : changeMappingCollection) {
                if (changeItem.getLong("id") == changeMapping.getLong("leasechgitem")) {
                    mappingMap.put(changeMapping.getLong("cardchgitem"), changeItem.getString("number"));
                }
            }
        }
        return mappingMap;
    }

    /**
     * <h2>获取资产变更项目</h2>
     * 
     * @param leaseChangeBillNo 合同变更单编号
     * @param assetChangeItemSet 租赁变更项目带来的资产变更项目
     * @param changeItemCollection 合同变更项目和映射后的资产变更集合
     * @return assetChangeItemColl 租赁变更项目带来的资产变更项目集合
     */
    private DynamicObjectCollection getAssetChangeItemColl(final String leaseChangeBillNo, Set<Long> assetChangeItemSet,
                                                           final DynamicObjectCollection changeItemCollection) {
        DynamicObjectCollection assetChangeItemColl = new DynamicObjectCollection();
        for (DynamicObject changeItem : changeItemCollection) {
            // Keeps only the rows whose id came from the mapping, dropping the lease items that
            // were queried together with them.
            if (assetChangeItemSet.contains(changeItem.getLong("id"))) {
                assetChangeItemColl.add(changeItem);
            }
        }
        // Reached when the mapped card item ids no longer match any fa_change_item row, even
        // though fa_change_map returned rows.
        if (assetChangeItemColl.isEmpty()) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("合同变更单编号：%s 租赁变更项对应的资产变更项不存在，不能下推资产变更单", "FaLeaseChangeBillPushOp_9", "fi-fa-opplugin", new Object[0]),
                leaseChangeBillNo));
        }
        return assetChangeItemColl;
    }

    /**
     * <h2>获取是否影响折旧重算资产变更项目</h2>
     * 
     * @param assetChangeItemColl 租赁变更项目带来的资产变更集合
     * @return assetChangeItemIsDepMap 是否影响折旧重算的资产变更项目
     */
    private static Map<String, DynamicObjectCollection> getAssetChangeItemIsDepMap(final DynamicObjectCollection assetChangeItemColl) {
        Map<String, DynamicObjectCollection> assetChangeItemIsDepMap = new HashMap<>(8);
        for (final DynamicObject changeItem : assetChangeItemColl) {
            // The grouping rule comes from ChangeItemSelectValidator.isDepreChangeItem. The
            // resulting key "1" or "0" is later written as the isadjustdepre value of the bill
            // built from that group.
            boolean isDep = ChangeItemSelectValidator.isDepreChangeItem(changeItem);
            if (isDep) {
                DynamicObjectCollection impact = assetChangeItemIsDepMap.get(IS_ADJUST_DEP_RE_1);
                // A collection stored here always receives an item right after it is created, so
                // in practice only the null case creates a new one.
                if (impact == null || impact.isEmpty()) {
                    impact = new DynamicObjectCollection();
                    assetChangeItemIsDepMap.put(IS_ADJUST_DEP_RE_1, impact);
                }
                impact.add(changeItem);
            } else {
                DynamicObjectCollection noImpact = assetChangeItemIsDepMap.get(IS_ADJUST_DEP_RE_0);
                if (noImpact == null || noImpact.isEmpty()) {
                    noImpact = new DynamicObjectCollection();
                    assetChangeItemIsDepMap.put(IS_ADJUST_DEP_RE_0, noImpact);
                }
                noImpact.add(changeItem);
            }
        }
        return assetChangeItemIsDepMap;
    }

    /**
     * <h2>查询实物卡片</h2>
     * 
     * @param leaseChangeBill 合同变更单
     * @return realCard 实物卡片
     */
    private DynamicObject getRealCard(final DynamicObject leaseChangeBill) {
        // 下推生成的合同和实物卡片之间的关系
        DynamicObject leaseContract = leaseChangeBill.getDynamicObject("leasecontract");
        // The contract id is the source for the bill tracking lookup, which returns the ids of
        // target bills grouped by entity key.
        long leaseContractId = leaseContract.getLong("id");
        String leaseChangeBillNo = leaseChangeBill.getString("billno");

        // 下推生成的实物卡片
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("fa_lease_contract", new Long[] {
            leaseContractId });

        // Only the targets of the real card entity are used. No entry, or an empty id set, means
        // the contract never produced a real card.
        HashSet<Long> cardIds = targetBills.get(FA_CARD_REAL);
        if (cardIds == null || cardIds.size() == 0) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("合同变更单编号：%s 对应的合同生成的实物卡片不存在，不能下推资产变更单", "FaLeaseChangeBillPushOp_0", "fi-fa-opplugin", new Object[0]),
                leaseChangeBillNo));
        }
        QFilter[] realCardFilter = {
            new QFilter("id", "in", cardIds) };
        // Loads one card matching the id filter, so only one real card is used even if the tracker
        // lists several.
        DynamicObject realCard = BusinessDataServiceHelper.loadSingleFromCache(FA_CARD_REAL, realCardFilter);
        if (realCard == null) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("合同变更单编号：%s 对应的合同生成的实物卡片不存在，不能下推资产变更单", "FaLeaseChangeBillPushOp_0", "fi-fa-opplugin", new Object[0]),
                leaseChangeBillNo));
        }
        // 关联实物卡片业务状态校验:若实物卡片业务状态非就绪，则不允许生成资产变更单
        if (!BizStatusEnum.READY.name().equals(realCard.getString("bizstatus"))) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("合同变更单编号：%s 对应的合同生成的实物卡片不是就绪状态，不能下推资产变更单", "FaLeaseChangeBillPushOp_1", "fi-fa-opplugin", new Object[0]),
                leaseChangeBillNo));
        }
        return realCard;
    }

    /**
     * Gets fin card by real card.
     *
     * @param leaseChangeBillNo the lease change bill no
     * @param realCard the real card
     * @return the fin card by real card
     */
    private DynamicObject getFinCardByRealCard(final String leaseChangeBillNo, final DynamicObject realCard) {

        // Fin card rows of this real card are filtered on endperiod equal to the fixed value
        // 99999999999.
        QFilter[] finCardFilter = {
                new QFilter("realcard", "=", realCard.getLong("id")),
                new QFilter("endperiod", "=", 99999999999L)
        };
        Map<Object, DynamicObject> finCardMap = BusinessDataServiceHelper
                .loadFromCache("fa_card_fin", finCardFilter);
        // Zero rows or more than one row both fail, so the later steps always work on exactly one
        // fin card.
        if (finCardMap.size() != 1) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("合同变更单编号：%s 对应的合同生成的实物卡片下推财务卡片不唯一", "FaLeaseChangeBillPushOp_2", "fi-fa-opplugin", new Object[0]),
                    leaseChangeBillNo));
        }
        DynamicObject finCard = null;
        // With exactly one entry, the loop simply picks out that single value.
        for (Map.Entry<Object, DynamicObject> dynamicObjectEntry : finCardMap.entrySet()) {
            finCard = dynamicObjectEntry.getValue();
        }
        // The fin card's billstatus must equal BillStatus.C; otherwise the push stops with the
        // message about a missing or unaudited card.
        if (finCard == null || !BillStatus.C.name().equals(finCard.getString("billstatus"))) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("合同变更单编号：%s 对应的合同不存在关联卡片或关联卡片未审核，不需要下推资产变更单", "FaLeaseChangeBillPushOp_3", "fi-fa-opplugin", new Object[0]),
                    leaseChangeBillNo));
        }
        return finCard;
    }

    /**
     * Generate change bill by change items dynamic object.
     *
     * @param leaseChangeBill the lease change bill
     * @param changeItemMapping the change item mapping
     * @param realCard the real card
     * @param finCard the fin card
     * @param collectionEntry the collection entry
     * @return the dynamic object
     */
    private DynamicObject generateChangeBillByChangeItems(final DynamicObject leaseChangeBill, final Map<Long, String> changeItemMapping,
            final DynamicObject realCard, final DynamicObject finCard, final Map.Entry<String, DynamicObjectCollection> collectionEntry) {

        // 合同单【aftcontract】
        DynamicObject aftContract = leaseChangeBill.getDynamicObject("aftcontract");

        // 使用合同组织，财务主账簿截至日期
        DynamicObject org = aftContract.getDynamicObject("org");
        // The main book is looked up for the organisation of the after-change contract, and the
        // same org is set on the bill.
        DynamicObject mainBookByOrg = getMainBookByOrg(org.getLong("id"));
        // Null when the org has no asset book flagged as main.
        if (mainBookByOrg == null) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("合同变更单编号：%s 变更后合同的组织没有主账簿，不能下推资产变更单", "FaLeaseChangeBillPushOp_11", "fi-fa-opplugin", new Object[0]),
                leaseChangeBill.getString("billno")));
        }
        // The key matches the field selected in getMainBookByOrg. The end date of the book's
        // current period becomes the change date of every bill built for this lease bill.
        Date endDate = mainBookByOrg.getDate(Fa.dot(new String[] {"curperiod", "enddate"}));

        // 影响折旧重算标记
        String isAdjustDep = collectionEntry.getKey();
        // 资产变更项目
        final DynamicObjectCollection assetChangeItemColls = collectionEntry.getValue();
        // 资产变更单据
        final MainEntityType type = EntityMetadataCache.getDataEntityType("fa_change_dept");
        DynamicObject changeBill = new DynamicObject(type);
        changeBill.set("org", org);
        changeBill.set("changedate", endDate);
        changeBill.set("appliantid", leaseChangeBill.get("creator"));
        changeBill.set("remark", leaseChangeBill.getString("remark"));
        changeBill.set("billstatus", BillStatus.A);
        changeBill.set("sourcetype", '4');
        // Together with sourcetype, this records the lease change bill as the origin of the asset
        // change bill.
        changeBill.set("sourceid", leaseChangeBill.getLong("id"));
        Set<Long> changItemIdSet = assetChangeItemColls.stream()//
            .map(v -> v.getLong("id"))//
            .collect(Collectors.toSet());
        // The change type is resolved from all item ids of this group at once, so bills for
        // different groups can get different change types.
        Long changeTypeId = getChangeType4ChangItem(changItemIdSet);
        changeBill.set(Fa.id("changetype"), changeTypeId);

        // 资产变更项目分录
        DynamicObjectCollection assetChangeItemCollection = changeBill.getDynamicObjectCollection("changeitem");
        for (final DynamicObject changeItem : assetChangeItemColls) {
            DynamicObject assetChangeItemObject = assetChangeItemCollection.addNew();
            // Both the item object and its id are set on the multi-select base data row.
            assetChangeItemObject.set("fbasedataid", changeItem);
            assetChangeItemObject.set("fbasedataid_id", changeItem.getLong("id"));
        }

        // 资产变更单明细
        DynamicObjectCollection fieldEntryCollection = changeBill.getDynamicObjectCollection("fieldentry");
        // One detail row is built per asset change item, with index i giving both the item and the
        // row sequence i + 1.
        for (int i = 0; i < assetChangeItemColls.size(); i++) {
            generateChangeBillFieldEntry(leaseChangeBill, changeItemMapping, realCard, finCard, isAdjustDep, assetChangeItemColls,
                fieldEntryCollection, i);
        }


        // 实物卡片分录
        DynamicObjectCollection realEntryCollection = changeBill.getDynamicObjectCollection("realentry");
        // A single real card row with seq 1 is added; the bill always covers exactly one real
        // card.
        DynamicObject realEntry = realEntryCollection.addNew();
        realEntry.set("seq", 1);
        realEntry.set("realcard", realCard);

        // 实物卡片分录下的财务卡片分录
        DynamicObject realEntryChild = realEntryCollection.get(0);
        DynamicObjectCollection finEntry = realEntryChild.getDynamicObjectCollection("finentry");
        DynamicObject fin = finEntry.addNew();
        fin.set("seq", 1);
        fin.set("fincard", finCard);
        fin.set("currency", finCard.getDynamicObject("basecurrency"));
        fin.set("depreuse", finCard.getDynamicObject("depreuse"));
        // The fin row carries the group key "0" or "1", the same flag used on each detail row.
        fin.set("isadjustdepre", isAdjustDep);
        fin.set("bizdate", leaseChangeBill.getDate("effectivedate"));

        // The billhead_lk rows link the new bill to its source. The row records the table id of
        // fa_lease_change_bill and the lease bill's primary key.
        final MainEntityType changeBillType = EntityMetadataCache.getDataEntityType("fa_change_dept");
        final DynamicObjectType billHeadType =
                ((EntryProp) changeBillType.getProperty("billhead_lk")).getDynamicCollectionItemPropertyType();
        // 路由(源单)
        final Long changeBillTableId =
                EntityMetadataCache.loadTableDefine("fa_lease_change_bill", "fa_lease_change_bill").getTableId();
        final DynamicObjectCollection billHeads = changeBill.getDynamicObjectCollection("billhead_lk");
        final DynamicObject billHead = new DynamicObject(billHeadType);
        billHead.set("billhead_lk_stableid", changeBillTableId);
        // Source bill id and source row id are both the lease bill's primary key because the link
        // is made at header level.
        billHead.set("billhead_lk_sbillid", leaseChangeBill.getPkValue());
        billHead.set("billhead_lk_sid", leaseChangeBill.getPkValue());
        billHead.set("seq", 1);
        billHeads.add(billHead);

        return changeBill;
    }

    /**
     * <h2>生成资产变更单明细</h2>
     *
     * @param leaseChangeBill 合同变更单
     * @param changeItemMapping 资产变更项目ID与合同变更项目编码的映射
     * @param realCard 实物卡片
     * @param finCard 财务卡片
     * @param isAdjustDep 影响折旧重算标记
     * @param assetChangeItemColls 资产变更项目
     * @param fieldEntryCollection 资产变更单据明细
     * @param i 下标
     */
    private void generateChangeBillFieldEntry(final DynamicObject leaseChangeBill, final Map<Long, String> changeItemMapping,
                                              final DynamicObject realCard, final DynamicObject finCard, final String isAdjustDep,
                                              final DynamicObjectCollection assetChangeItemColls,
                                              final DynamicObjectCollection fieldEntryCollection, final int i) {

        // 合同单【aftcontract】
        DynamicObject aftContract = leaseChangeBill.getDynamicObject("aftcontract");

        // Sequence numbers start at 1: the first item, i = 0, gets seq 1.
        DynamicObject fieldEntry = fieldEntryCollection.addNew();
        fieldEntry.set("seq", i + 1);
        fieldEntry.set("realcard1", realCard);
        fieldEntry.set("assetnumber", realCard.getString("number"));

        // Depreciation use and currencies are copied from the fin card, so each detail row
        // describes the same fin card as the fin entry.
        fieldEntry.set("depreuse1", finCard.getDynamicObject("depreuse"));
        fieldEntry.set("currency1", finCard.getDynamicObject("currency"));
        fieldEntry.set("basecurrency1", finCard.getDynamicObject("basecurrency"));
        fieldEntry.set("fincard1", finCard);

        final DynamicObject changeItem = assetChangeItemColls.get(i);
        // The changed field is identified by the card entity (topic) combined with the card field
        // key (number).
        String field = Fa.dot(new String[] {changeItem.getString("topic"), changeItem.getString("number")});
        fieldEntry.set("field", field);

        boolean isDynamic;
        // Before values come from the real card only for the real card topic. Every other topic is
        // read from the fin card.
        if (FA_CARD_REAL.equals(changeItem.getString("topic"))) {
            // A property whose type is DynamicObject is a reference, so its primary key is stored
            // instead of the object. The same flag also decides how the after value is read from
            // the contract.
            isDynamic = realCard.getDataEntityType().getProperties().get(changeItem.getString("number"))
                .getPropertyType().isAssignableFrom(DynamicObject.class);
            if (isDynamic) {
                fieldEntry.set("beforevalue", realCard.getDynamicObject(changeItem.getString("number")).getPkValue());
            } else {
                fieldEntry.set("beforevalue", realCard.get(changeItem.getString("number")));
            }
        } else {
            isDynamic = finCard.getDataEntityType().getProperties().get(changeItem.getString("number"))
                .getPropertyType().isAssignableFrom(DynamicObject.class);
            if (isDynamic) {
                fieldEntry.set("beforevalue", finCard.getDynamicObject(changeItem.getString("number")).getPkValue());
            } else {
                fieldEntry.set("beforevalue", finCard.get(changeItem.getString("number")));
            }
        }
        // The lease item number mapped to this asset item decides where the after value comes from
        // in the after-change contract.
        String leaseField = changeItemMapping.get(changeItem.getLong("id"));
        // Payment rule and discount rate changes both take leaseassets as the new value, and a
        // lease end date change takes depremonths. Any other lease item reads the contract field
        // whose key equals the lease item number.
        if ("payruleentryentity".equals(leaseField) || "discountrate".equals(leaseField)) {
            // 变更后值取合同的 leaseassets
            fieldEntry.set("aftervalue", aftContract.get("leaseassets"));
        } else if ("leaseenddate".equals(leaseField)) {
            // 变更后值取合同的 depremonths
            fieldEntry.set("aftervalue", aftContract.get("depremonths"));
        } else {
            if (isDynamic) {
                fieldEntry.set("aftervalue", aftContract.getDynamicObject(leaseField).getPkValue());
            } else {
                fieldEntry.set("aftervalue", aftContract.get(leaseField));
            }
        }
        // Reason, depreciation flag and business date are repeated on every detail row from the
        // lease bill and the group key.
        fieldEntry.set("reason", leaseChangeBill.getString("remark"));
        fieldEntry.set("isadjustdepre1", isAdjustDep);
        fieldEntry.set("bizdate1", leaseChangeBill.getDate("effectivedate"));
    }

    /**
     * Update audit date by more change bill.
     *
     * @param changeBillList the change bill list
     */
    private static void updateAuditDateByMoreChangeBill(final List<DynamicObject> changeBillList) {
        // Only a second bill is adjusted, and only when both groups produced a bill.
        if (changeBillList.size() > 1) {
            // The id is read from the same object that submit and audit ran on.
            Long changeBillId = changeBillList.get(1).getLong("id");
            // Reloads just the audit date of the second bill as the audit operation stored it.
            DynamicObject changeBill = BusinessDataServiceHelper.loadSingleFromCache("fa_change_dept", "auditdate", new QFilter[] {
                new QFilter("id", "=", changeBillId) });
            Date date = changeBill.getDate("auditdate");
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // For example an audit time of 10:00:00 becomes 10:00:01, so the two bills do not
            // share the same audit time.
            c.add(Calendar.SECOND, 1);
            changeBill.set("auditdate", c.getTime());
            // Writes only the changed audit date back to the stored bill.
            SaveServiceHelper.update(changeBill);
        }
    }

    /**
     * <h2>提交资产变更单</h2>
     *
     * @param changeBill the change bill
     */
    private static void submitAssetChangeBill(final DynamicObject changeBill) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));

        // Submit runs as a separate operation on the in-memory bill, passing the option variable
        // ishasright as "true".
        OperationResult saveResult = OperationServiceHelper.executeOperate("submit", "fa_change_dept", new DynamicObject[] {
            changeBill }, option);
        // On failure, all error and validation messages are appended without a separator. The
        // thrown text reads prefix, then the result message, "-", and the details, which stops the
        // push before the audit.
        if (!saveResult.isSuccess()) {
            List<IOperateInfo> allError = saveResult.getAllErrorOrValidateInfo();
            StringBuilder errorInfo = new StringBuilder();
            if (!CollectionUtils.isEmpty(allError)) {
                for (IOperateInfo in : allError) {
                    errorInfo.append(in.getMessage());
                }
            }
            String msg = String.format("%s%s-%s", ResManager.loadKDString("提交资产变更单失败。", "FaLeaseChangeBillPushOp_5", "fi-fa-opplugin", new Object[0]),
                saveResult.getMessage(), errorInfo.toString());
            throw new KDBizException(msg);
        }
    }

    /**
     * <h2>审核资产变更单</h2>
     *
     * @param changeBill the change bill
     */
    public static void auditAssetChangeBill(final DynamicObject changeBill) {
        // Audit is run by primary key instead of by object, so it relies on the id that submit
        // stored on the bill.
        Long changBillId = changeBill.getLong("id");

        Set<Long> changBillIds = new HashSet<>(2);
        changBillIds.add(changBillId);
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));

        OperationResult operationResult =
            OperationServiceHelper.executeOperate("audit", "fa_change_dept", changBillIds.toArray(), option);
        // Failures are reported in the same format as in submit, and the exception also skips the
        // audit date update.
        if (!operationResult.isSuccess()) {
            List<IOperateInfo> allError = operationResult.getAllErrorOrValidateInfo();
            StringBuilder errorInfo = new StringBuilder();
            if (!CollectionUtils.isEmpty(allError)) {
                for (IOperateInfo in : allError) {
                    errorInfo.append(in.getMessage());
                }
            }
            String msg = String.format("%s%s-%s", ResManager.loadKDString("审核资产变更单失败。", "FaLeaseChangeBillPushOp_6", "fi-fa-opplugin", new Object[0]),
                operationResult.getMessage(), errorInfo.toString());
            throw new KDBizException(msg);
        }
    }

    /**
     * <h2>根据资产变更项目获取资产变更类型</h2>
     *
     * @param changItemIdSet 资产变更项目
     * @return Long 资产变更类型
     */
    private static Long getChangeType4ChangItem(final Set<Long> changItemIdSet) {
        // Returns one change type whose entry contains any of the given item ids; if several types
        // match, only one is used.
        DynamicObject changeType = QueryServiceHelper.queryOne("fa_change_type", "id", new QFilter[] {
            new QFilter("changetypeentry.changeitem", "in", changItemIdSet) });
        // No matching type stops the push, so each group's items must be registered in some change
        // type.
        if (changeType == null) {
            throw new KDBizException(
                ResManager.loadKDString("租赁变更项目在资产变更类型中不存在，不能下推资产变更单", "FaLeaseChangeBillPushOp_8", "fi-fa-opplugin", new Object[0]));
        }
        return changeType.getLong("id");
    }

    /**
     * <h2>根据组织获取财务主账簿</h2>
     *
     * @param orgId 账簿维度组织的主键
     * @return DynamicObject
     */
    public static DynamicObject getMainBookByOrg(Long orgId) {
        // The book must be flagged as main ("1") and belong to the given org. Only the current
        // period end date is selected, and null is returned when no book matches.
        QFilter mainF = new QFilter("ismainbook", "=", "1");
        QFilter orgF = new QFilter("org", "=", orgId);
        return QueryServiceHelper.queryOne("fa_assetbook", Fa.dot(new String[] {"curperiod", "enddate"}), new QFilter[] {
                mainF, orgF });
    }


}
