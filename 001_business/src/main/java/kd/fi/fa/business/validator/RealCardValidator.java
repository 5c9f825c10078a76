/*
 * Validates fixed-asset real cards in batches for save, submit, unaudit and delete, returning a
 * map from each card's data entity index to its error messages instead of stopping at the first
 * failure. Each public entry point creates its own map and then calls private checks in a fixed
 * order. Every check appends to that shared map through computeIfAbsent, so one card can collect
 * messages from several checks. Most checks first gather ids from the whole batch, run one query
 * for all of them, then walk the cards again against the result. The account date check instead
 * throws a KDBizException when no accounting period exists at all.
 */
package kd.fi.fa.business.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * Holds no state: every method works only on its arguments and on what it queries, so the checks
 * can be called in any combination.
 */
public class RealCardValidator {
    /**
     * 适用于实物卡片所有操作的单据验证
     */
    public static Map<Integer, List<String>> validateForAllOption(ExtendedDataEntity[] dataEntities) {
        // Stays empty when no card has a duplicate number, so an empty map means the batch passed.
        Map<Integer, List<String>> errorInfo = new HashMap<>(4);

        // Number uniqueness is the only check shared by every operation.
        validateNumberRepeat(dataEntities, errorInfo);
        return errorInfo;
    }

    public static Map<Integer, List<String>> validateForSave(ExtendedDataEntity[] dataEntities) {
        Map<Integer, List<String>> errorInfo = new HashMap<>(4);

        List<DynamicObject> realCardList = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList());
        boolean needCheckAccountDate = false;

        // The loop stops at the first imported or initial card, and the date check then covers the
        // whole batch. For example, in a batch of three cards with one imported card, all three
        // dates are checked; cards flagged justrealcard or initialcard still skip the comparison
        // inside that check.
        for (DynamicObject realCard : realCardList) {
            String sourceFlag = realCard.getString("sourceflag");
            if (SourceFlagEnum.IMPORT.name().equals(sourceFlag) || SourceFlagEnum.INITIAL.name().equals(sourceFlag)) {
                needCheckAccountDate = true;
                break;
            }
        }

        if (needCheckAccountDate) {
            validateAccountDateAndPeriod(dataEntities, errorInfo);
        }
        // Runs for every save, whatever the source flag.
        validateHeadUseDept(dataEntities, errorInfo);
        validateAssetCat(dataEntities, errorInfo);
        // Acts only when the batch holds exactly one card.
        validateAssetUnitIsLeaf(dataEntities, errorInfo);

        return errorInfo;
    }

    public static Map<Integer, List<String>> validateForSubmit(ExtendedDataEntity[] dataEntities) {
        // Submit always runs the date check, unlike save, which runs it only for imported or
        // initial cards.
        Map<Integer, List<String>> errorInfo = new HashMap<>(8);

        // 期间类型的启用日期当前最小值比较验证
        validateAccountDateAndPeriod(dataEntities, errorInfo);
        // 必填字段有效性验证
        validateFieldValueExist(dataEntities, errorInfo);
        // 验证使用部门在当前资产组织下是否可用
        validateHeadUseDept(dataEntities, errorInfo);
        // 资产类别为明细类别的验证
        validateAssetCat(dataEntities, errorInfo);
        // As on save, this only acts on a single-card batch.
        validateAssetUnitIsLeaf(dataEntities, errorInfo);

        return errorInfo;
    }

    /**
     * 反审核校验
     */
    public static Map<Integer, List<String>> validateForUnAudit(ExtendedDataEntity[] dataEntities) {
        Map<Integer, List<String>> errorInfo = new HashMap<>(4);

        // Only split cards get an entry here; other cards leave no key in the map.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = dataEntity.getDataEntity();
            String sourceFlag = realCard.getString("sourceflag");

            // 拆分的卡片不允许反审核
            if (SourceFlagEnum.SPLIT.name().equals(sourceFlag)) {
                int index = dataEntity.getDataEntityIndex();
                List<String> errMsg = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());
                errMsg.add(ResManager.loadKDString("卡片来源方式为拆分，不允许反审核"
                        , "RealCardValidator_0", "fi-fa-business"));
            }
        }
        return errorInfo;
    }

    /**
     * 删除校验
     */
    public static Map<Integer, List<String>> validateForDelete(ExtendedDataEntity[] dataEntities, OperateOption option) {
        Map<Integer, List<String>> errorInfo = new HashMap<>(4);

        // 是否是从调拨服务进入删除
        boolean deleteByDispatch = option.containsVariable("deleteByDispatch");
        // Only the presence of the option variable is tested, not its value, so setting it to any
        // value skips the source flag check.
        if (!deleteByDispatch) {
            validateSourceFlag4Delete(dataEntities, errorInfo);
        }

        // 是否是从资产卡片页面删除
        boolean assetCardOperate = option.containsVariable("assetCardOperate");
        // Again presence alone counts; when the delete comes from the asset card page, downstream
        // financial cards do not block it.
        if (!assetCardOperate) {
            validateIsGenFinCard(dataEntities, errorInfo);
        }

        // Runs on every delete, whichever option variables are set.
        validateHasSplitSetUp(dataEntities, errorInfo);

        return errorInfo;
    }


    /**
     * 资产编码不能重复验证
     */
    private static void validateNumberRepeat(ExtendedDataEntity[] dataEntities, Map<Integer, List<String>> errorInfo) {
        // Sized to the batch with load factor 1, so the map never needs to grow even if every card
        // has its own number.
        Map<String, List<ExtendedDataEntity>> checkDataMap = new HashMap<>(dataEntities.length, 1);
        Set<String> checkDataSet = new HashSet<>(dataEntities.length, 1);

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject realCardObj = extendedDataEntity.getDataEntity();

            String fNumber = realCardObj.getString("number");
            // Cards with no number or no source flag, and cards created by dispatch, are left out
            // of both the map and the query.
            if (null == fNumber || null == realCardObj.getString("sourceflag")
                    // 调拨生成的卡片不验证编号是否重复
                    || SourceFlagEnum.DISPATCH.name().equals(realCardObj.getString("sourceflag"))) {
                continue;
            }
            // Cards are grouped by number, so every card of the batch with that number is checked.
            checkDataMap.computeIfAbsent(fNumber, v -> new ArrayList<>()).add(extendedDataEntity);
            checkDataSet.add(fNumber);
        }

        // Skips the query entirely when no card is left to check.
        if (!checkDataSet.isEmpty()) {
            // Matches stored cards with any of the batch's numbers, leaving out backup rows and
            // rows whose business status is DELETE.
            QFilter qNumber = new QFilter("number", "in", checkDataSet);
            QFilter qIsBak = new QFilter("isbak", "=", false);
            QFilter qIsClearAll = new QFilter("bizstatus", "!=", "DELETE");

            DynamicObjectCollection queryResult = QueryServiceHelper.query("fa_card_real",
                    Fa.comma(new String[]{"id", "number"}), new QFilter[]{qNumber, qIsBak, qIsClearAll});

            // Each stored row with a matching number is tested against every batch card with that
            // number. For example, a card with pk 10 and number X gets no message from a stored
            // row with id 10, because that row is itself, but gets one message from a stored row
            // with id 11. Two such other rows would give two messages. Cards that share a number
            // only within the batch produce nothing here, because matching starts from stored
            // rows.
            for (DynamicObject queryCard : queryResult) {
                String number = queryCard.getString("number");
                for (ExtendedDataEntity extendedDataEntity : checkDataMap.get(number)) {
                    Object id = extendedDataEntity.getDataEntity().getPkValue();
                    // A card with a null pk is passed over, whatever stored rows match its number.
                    if (id != null && !id.equals(queryCard.get("id"))) {
                        String msgCaption = String.format(ResManager.loadKDString("存在重复的资产编码【%s】"
                                , "RealCardValidator_1", "fi-fa-business"), number);
                        int index = extendedDataEntity.getDataEntityIndex();
                        List<String> errMsg = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());
                        errMsg.add(msgCaption);
                    }
                }
            }
        }

    }

    /**
     * 是否存在折旧分摊设置验证
     */
    private static void validateHasSplitSetUp(ExtendedDataEntity[] dataEntities, Map<Integer, List<String>> errorInfo) {
        // Every card's id goes into the filter, with no check for unset ids.
        List<Long> realCardIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = dataEntity.getDataEntity();
            long realCardId = realCard.getLong("id");

            realCardIds.add(realCardId);
        }

        Set<Long> hasSetUpIds = new HashSet<>();
        // One query covers the whole batch; only the realcard column is read back, and
        // try-with-resources closes the DataSet.
        try (DataSet splitSetUp = QueryServiceHelper.queryDataSet("RealCardValidator.validateHasDepreSplitSetUp",
                "fa_depresplitsetup", "realcard", new QFilter[]{new QFilter("realcard", "in", realCardIds)}, null)) {
            // The set collapses several setups for the same card into one entry, so each card gets
            // at most one message.
            splitSetUp.forEach(v -> hasSetUpIds.add(v.getLong("realcard")));
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = dataEntity.getDataEntity();
            long realCardId = realCard.getLong("id");

            if (hasSetUpIds.contains(realCardId)) {
                int index = dataEntity.getDataEntityIndex();
                List<String> errMsg = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());
                errMsg.add(ResManager.loadKDString("存在折旧分摊设置，请先删除对应设置"
                        , "RealCardValidator_2", "fi-fa-business"));
            }
        }
    }

    /**
     * 是否已生成下游财务卡片
     */
    private static void validateIsGenFinCard(ExtendedDataEntity[] dataEntities, Map<Integer, List<String>> errorInfo) {
        // Built the same way as in the depreciation split check, with one id per card.
        List<Long> realCardIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = dataEntity.getDataEntity();
            long realCardId = realCard.getLong("id");

            realCardIds.add(realCardId);
        }

        Set<Long> genFinIds = new HashSet<>();
        // A card counts as having a downstream financial card when any fa_card_fin row refers to
        // its id.
        try (DataSet finCards = QueryServiceHelper.queryDataSet("RealCardValidator.validateIsGenFinCard",
                "fa_card_fin", "realcard", new QFilter[]{new QFilter("realcard", "in", realCardIds)}, null)) {
            // Duplicates fold into the set, so a card with several financial cards still gets one
            // message.
            finCards.forEach(v -> genFinIds.add(v.getLong("realcard")));
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = dataEntity.getDataEntity();
            long realCardId = realCard.getLong("id");

            if (genFinIds.contains(realCardId)) {
                int index = dataEntity.getDataEntityIndex();
                List<String> errMsg = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());
                errMsg.add(ResManager.loadKDString("存在下游财务卡片，不允许手工删除。"
                        , "RealCardValidator_3", "fi-fa-business"));
            }
        }
    }

    /**
     * 不允许手工删除拆分、调拨、盘盈生成的卡片
     */
    private static void validateSourceFlag4Delete(ExtendedDataEntity[] dataEntities, Map<Integer, List<String>> errorInfo) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = dataEntity.getDataEntity();
            // Cards whose origin method is null get no entry at all.
            DynamicObject originMethod = realCard.getDynamicObject("originmethod");
            // 没有来源方式的卡片不验证
            if (originMethod == null) {
                continue;
            }

            int index = dataEntity.getDataEntityIndex();
            // The entry is created before the flag test, so a card with an origin method but an
            // allowed source flag ends up with an empty list. Readers of the map must check list
            // contents, not just key presence.
            List<String> errMsg = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());

            String sourceFlag = realCard.getString("sourceflag");
            // Only the dispatch, split and inventory profit flags block deletion; any other flag
            // adds nothing.
            if (SourceFlagEnum.DISPATCH.name().equals(sourceFlag)) {
                errMsg.add(ResManager.loadKDString("卡片来源方式为调拨，不允许手工删除"
                        , "RealCardValidator_4", "fi-fa-business"));
            } else if (SourceFlagEnum.SPLIT.name().equals(sourceFlag)) {
                errMsg.add(ResManager.loadKDString("卡片来源方式为拆分，不允许手工删除"
                        , "RealCardValidator_5", "fi-fa-business"));
            } else if (SourceFlagEnum.INVENTORYPROFIT.name().equals(sourceFlag)) {
                errMsg.add(ResManager.loadKDString("卡片来源方式为盘盈，不允许手工删除"
                        , "RealCardValidator_6", "fi-fa-business"));
            }
        }
    }

    /**
     * 资产类别验证必须为明细类别的验证
     */
    private static void validateAssetCat(ExtendedDataEntity[] dataEntities, Map<Integer, List<String>> errorInfo) {
        // 查询资产类别各自的是否为明细类别
        List<Long> cardAssetCatIds = new ArrayList<>(dataEntities.length);

        // Cards without an asset category are skipped here and in the second pass.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = dataEntity.getDataEntity();
            DynamicObject assetCat = realCard.getDynamicObject("assetcat");

            if (assetCat != null) {
                long assetCatId = assetCat.getLong("id");
                cardAssetCatIds.add(assetCatId);
            }
        }
        // 所有卡片都没录入资产类别，不继续后面验证
        if (cardAssetCatIds.isEmpty()) {
            // Avoids running a query with an empty id list.
            return;
        }

        // The query returns only leaf categories. An id missing from the result is therefore
        // either a non-leaf category or one with no stored row, and both cases get the same
        // message.
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "in", cardAssetCatIds),
                new QFilter("isleaf", "=", true)};
        DynamicObjectCollection leafAssetCats = QueryServiceHelper.query("fa_assetcategory", "id", filters);
        Set<Long> leafAssetCatIds = leafAssetCats.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = dataEntity.getDataEntity();
            DynamicObject assetCat = realCard.getDynamicObject("assetcat");
            if (assetCat != null) {
                long assetCatId = assetCat.getLong("id");
                // For example, if a card's category has id 5 and is not a leaf, 5 is absent from
                // the set, and the message quotes that category's number.
                if (!leafAssetCatIds.contains(assetCatId)) {
                    int index = dataEntity.getDataEntityIndex();
                    List<String> errMsg = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());
                    errMsg.add(String.format(ResManager.loadKDString("资产类别【%s】为非明细类别，请录入明细资产类别。"
                            , "RealCardValidator_7", "fi-fa-business"), assetCat.getString("number")));
                }
            }
        }
    }

    /**
     * 校验使用部门在当前资产组织下是否可用
     */
    private static void validateHeadUseDept(ExtendedDataEntity[] dataEntities, Map<Integer, List<String>> errorInfo) {
        // Only cards with a head use department are checked; an empty department passes.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = dataEntity.getDataEntity();
            DynamicObject headUseDept = realCard.getDynamicObject("headusedept");

            if (headUseDept != null) {
                DynamicObject org = realCard.getDynamicObject("org");
                DynamicObject assetUnit = realCard.getDynamicObject("assetunit");
                long deptId = headUseDept.getLong("id");

                // The org, the asset unit and the department id are passed as they are, and a
                // false result from the helper is the only thing that adds a message.
                boolean checkResult = FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org, assetUnit, deptId);

                if (!checkResult) {
                    int index = dataEntity.getDataEntityIndex();
                    List<String> errMsg = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());
                    errMsg.add(ResManager.loadKDString("使用部门当前资产组织不可用，请重新选择部门。"
                            , "RealCardValidator_8", "fi-fa-business"));
                }
            }
        }
    }

    /**
     * 使用状态和来源方式字段查询
     */
    private static void validateFieldValueExist(ExtendedDataEntity[] dataEntities, Map<Integer, List<String>> errorInfo) {
        // Both lists get one id per card, with no filtering of unset values.
        List<Long> cardUseStatusIds = new ArrayList<>(dataEntities.length);
        List<Long> cardOriginMethodIds = new ArrayList<>(dataEntities.length);

        // step1: 获取卡片上的使用状态和来源方式的字段值
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject realCard = dataEntity.getDataEntity();

            // The same id is read again in step 3, so both passes see the same value.
            long useStatusId = realCard.getLong(Fa.id("usestatus"));
            cardUseStatusIds.add(useStatusId);

            long originMethodId = realCard.getLong(Fa.id("originmethod"));
            cardOriginMethodIds.add(originMethodId);
        }

        // step2: 查询使用状态和来源方式的 Id
        // 使用状态
        DynamicObjectCollection useStatus = QueryServiceHelper.query("fa_usestatus", "id",
                new QFilter("id", "in", cardUseStatusIds).toArray());
        // Holds only the use status ids that have a stored fa_usestatus row.
        Set<Long> useStatusIdSet = useStatus.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
        // 来源方式
        DynamicObjectCollection changeMode = QueryServiceHelper.query("fa_changemode", "id",
                new QFilter("id", "in", cardOriginMethodIds).toArray());
        // Holds only the origin method ids that have a stored fa_changemode row.
        Set<Long> changeModeIdSet = changeMode.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());

        // step3: 比较 Id 是否在查询出来的范围内
        for (ExtendedDataEntity dataEntity : dataEntities) {
            int index = dataEntity.getDataEntityIndex();
            // An entry is created for every card, so cards with no errors still appear with an
            // empty list.
            List<String> errMsg = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());
            DynamicObject realCard = dataEntity.getDataEntity();

            // 使用状态
            long useStatusId = realCard.getLong(Fa.id("usestatus"));
            // Any id not returned by the query gets the message, whatever the reason it is
            // missing.
            if (!useStatusIdSet.contains(useStatusId)) {
                errMsg.add(ResManager.loadKDString("'使用状态'字段值为空或不是相应基础资料的值，请重新录入。"
                        , "RealCardValidator_9", "fi-fa-business"));
            }

            // 来源方式
            long originMethodId = realCard.getLong(Fa.id("originmethod"));
            // Checked on its own, so one card can get both messages.
            if (!changeModeIdSet.contains(originMethodId)) {
                errMsg.add(ResManager.loadKDString("'来源方式'字段值为空或不是相应基础资料的值，请重新录入。"
                        , "RealCardValidator_10", "fi-fa-business"));
            }
        }
    }

    /**
     * 当前启用日期分期类型的最小值比较验证
     */
    private static void validateAccountDateAndPeriod(ExtendedDataEntity[] dataEntities, Map<Integer, List<String>> errorInfo) {
        // 各期间类型的最早启用日期
        Set<Date> minBeginDateSet = new HashSet<>(8);
        // Filled with period type id mapped to that type's earliest begin date; the set holds the
        // same dates without their types.
        Map<Long, Date> minTypeDateMap = new HashMap<>(8);

        // step1: 查询期间类型的最早启用日期列表
        getMinPeriodTypeDate(minBeginDateSet, minTypeDateMap);

        // Throwing here aborts validation for the whole batch, and no per-card messages are
        // returned.
        if (minBeginDateSet.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未找到期间数据，请先维护会计期间。"
                    , "RealCardValidator_11", "fi-fa-business"));
        }

        // step2 查询业务单据中所属资产账簿的期间类型的启用日期
        Map<Long, Date> orgDateMap = getAssetBookPeriodTypeDate(dataEntities, minTypeDateMap);

        // step3: 比较实物卡片的启用日期
        Date earliestBeginDate = Collections.min(minBeginDateSet);

        // The message list is created before any test, so every card gets a key, possibly with an
        // empty list.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            int index = dataEntity.getDataEntityIndex();
            List<String> errMsg = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());
            DynamicObject realCard = dataEntity.getDataEntity();
            Date realAccountDate = realCard.getDate("realaccountdate");
            // A missing date gets its own message and skips every later comparison for that card.
            if (realAccountDate == null) {
                errMsg.add(ResManager.loadKDString("请填写“启用日期”。"
                        , "RealCardValidator_12", "fi-fa-business"));
                continue;
            }

            // 仅生成卡片、初始化卡片不比对启用日期
            boolean justRealCard = realCard.getBoolean("justrealcard");
            realCard.getString("sourceflag");
            boolean initCard = realCard.getBoolean("initialcard");
            // Cards that are only real cards or initial cards keep just the empty-date check.
            if (justRealCard || initCard) {
                continue;
            }
            // The card's org selects the date computed from that org's asset books.
            long orgId = realCard.getLong(Fa.id("org"));
            Date assetBookDate = orgDateMap.get(orgId);

            if (assetBookDate != null) {
                // A positive result is taken as the book date being later than the card date,
                // which is an error. An equal date passes.
                if (DateUtil.compareShortDate(assetBookDate, realAccountDate) > 0) {
                    errMsg.add(String.format(ResManager.loadKDString("实物启用日期不能小于对应会计期间类型的最小时间:%s。"
                            , "RealCardValidator_13", "fi-fa-business"), assetBookDate));
                }
                // When the org has a book date, the earliest date across all period types is never
                // consulted.
                continue;
            }

            // Reached only for orgs with no asset book in the map; those cards are compared with
            // the earliest begin date of any period type.
            if (earliestBeginDate == null) {
                errMsg.add(String.format(ResManager.loadKDString("实物启用日期找不到对应的会计期间:%s。"
                        , "RealCardValidator_14", "fi-fa-business"), realAccountDate));
            } else if (DateUtil.compareShortDate(earliestBeginDate, realAccountDate) > 0) {
                errMsg.add(String.format(ResManager.loadKDString("实物启用日期不能小于所有会计期间类型的最小时间:%s。"
                        , "RealCardValidator_15", "fi-fa-business"), earliestBeginDate));
            }
        }
    }


    /**
     * Reads every bd_period row with no filter and fills both output arguments, which the caller
     * passes in empty.
     */
    private static void getMinPeriodTypeDate(Set<Date> minBeginDateSet, Map<Long, Date> minTypeDateMap) {
        // step1: 获取所有期间
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("fa.RealCardValidator.getMinPeriodTypeDateList",
                "bd_period", "begindate, periodtype", null, null)) {
            // step2: 计算期间类型的启用日期当前最小值
            DataSet minBeginDate = dataSet.groupBy(new String[]{"periodtype"})
                    .min("begindate").finish();

            // groupBy gives one row per period type, so each put adds a new key.
            for (Row row : minBeginDate) {
                Date beginDate = row.getDate("begindate");
                minBeginDateSet.add(beginDate);
                // The same date may reach the set from several types; the set keeps it once.
                minTypeDateMap.put(row.getLong("periodtype"), beginDate);
            }
        }
    }

    /**
     * 查询业务单据中所属组织的资产账簿，取各期间类型最早启用日期中的最大值
     */
    private static Map<Long, Date> getAssetBookPeriodTypeDate(ExtendedDataEntity[] dataEntities, Map<Long, Date> minTypeDateMap) {
        // Same card list as in validateForSave, built again from the batch.
        List<DynamicObject> realCardList = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList());

        // Distinct org ids of the batch, so one query covers all asset books of those orgs.
        Set<Long> orgIds = realCardList.stream().map(v -> v.getLong(Fa.id("org"))).collect(Collectors.toSet());
        DynamicObjectCollection assetBooks = QueryServiceHelper.query("fa_assetbook",
                "periodtype,org", new QFilter[]{new QFilter("org", "in", orgIds)});

        // 按组织保留较晚的期间类型最早启用日期
        Map<Long, Date> orgDateMap = new HashMap<>(assetBooks.size());
        // An org can have several books. For example, if one book's period type begins earlier
        // than another's, the later of the two earliest dates is kept, so a card must not start
        // before the earliest period of any of its org's books.
        for (DynamicObject book : assetBooks) {
            Long periodTypeId = book.getLong("periodtype");
            Long orgId = book.getLong("org");
            Date periodTypeDate = minTypeDateMap.get(periodTypeId);
            Date orgDate = orgDateMap.get(orgId);
            if (orgDate != null) {
                // Replaces the stored date only when it is strictly earlier; an equal date leaves
                // it as is.
                if (DateUtil.compareShortDate(orgDate, periodTypeDate) < 0) {
                    orgDateMap.put(orgId, periodTypeDate);
                }
            } else {
                orgDateMap.put(orgId, periodTypeDate);
            }
        }
        // Orgs with no asset book have no key, which sends their cards to the all-period fallback
        // in the caller.
        return orgDateMap;
    }

    /**
     * 校验单个实物卡片时，资产组织是否是最底层的叶子节点，如果不是则不允许新增实物卡片
     */
    private static void validateAssetUnitIsLeaf(ExtendedDataEntity[] dataEntities, Map<Integer, List<String>> errorInfo) {
        // Batches of two or more cards skip this check entirely.
        if (dataEntities.length == 1) {
            DynamicObject realCard = dataEntities[0].getDataEntity();
            long assetUnitId = realCard.getLong(Fa.id("assetunit"));
            // The asset unit id is passed as a single-element list with "09" as given; only
            // whether the result is empty is used.
            List<Long> assetUnitLeafList = FaPermissionUtils.getLeafOrgs(false, Collections.singletonList(assetUnitId), "09");
            // An empty result is treated as the asset unit not being a leaf org, which blocks the
            // new card.
            if (assetUnitLeafList.isEmpty()) {
                List<String> errMsg = errorInfo.computeIfAbsent(dataEntities[0].getDataEntityIndex(), v -> new ArrayList<>());
                errMsg.add(ResManager.loadKDString("当前资产组织非叶子节点，不能新增实物卡片。"
                        , "RealCardValidator_16", "fi-fa-business"));
            }
        }
    }

}
