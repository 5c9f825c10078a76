/*
 * Saves initial financial asset cards and keeps their linked real (physical) cards and business
 * flow in step. Before the transaction, imported cards are matched to initial real cards by org
 * and number, taking the real card, bill number, asset category and department from them. A
 * save-only validator checks duplicates, amount precision, later business, real card status,
 * impairment policy, depreciation figures, dates and asset policy coverage, and copies department
 * and category from the matched real card. Inside the transaction, net values are recalculated and
 * saved cards are set to audited. At the end, fully audited real cards become ready, cards are
 * copied and the business flow is repaired, then deleted after a successful operation. The three
 * map fields are caches kept on the operation instance and filled lazily by the validator's
 * helpers.
 */
package kd.fi.fa.opplugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.calc.DynamicObjectWrapper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.calc.IObjWrapper;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.factory.FaBaseDaoFactory;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaCardBotpUtil;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaAssetCardUtils;

/**
 * 初始化财务卡片的保存操作
 *
 * @see FaAbstractFinCardOp
 */
public class FaInitFinCardSaveOp extends FaAbstractFinCardOp {

    /**日期格式化*/
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * 折旧政策下资产类别长编码的缓存，避免重复查库
     */
    private final Map<Object, List<String>> depresystemCache = new HashMap<>();
    /**
     * 资产类别缓存
     */
    private final Map<Object, DynamicObject> assetObjects = new HashMap<Object, DynamicObject>();

    /**
     * 缓存会计期间ID-日期键值对，不用反复查库
     */
    private final Map<Object, Date> enablePeriodMapCache = new HashMap<>();


    /**
     * Adds the extra fields the hooks and validator read from each card, so the framework loads
     * them with the data entities; the real card's source flag is requested through the dotted
     * path realcard.sourceflag.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(Fa.join(".", new String[]{"realcard", "sourceflag"}));
        fieldKeys.add("org");
        fieldKeys.add("depreuse");
        fieldKeys.add("number");
        fieldKeys.add("depreuse");
    }

    /**
     * Runs inside the transaction: each card's net worth and net amount are recalculated through
     * the card calculator wrapper before storage, so stored values follow the current original
     * value and depreciation fields.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject fincard : dataEntities) {
            IObjWrapper objWrapper = new DynamicObjectWrapper(fincard);
            FinCardCalc.setNetWorth(objWrapper);
            FinCardCalc.setNetAmount(objWrapper);
        }

        // Only the plain save operation marks cards audited (status C); other operation keys that
        // reach this plugin keep their status.
        if ("save".equals(e.getOperationKey())) {
            //保存时直接将单据状态置为已审核
            Stream.of(dataEntities).forEach(v -> v.set("billstatus", BillStatus.C));
        }
    }

    /**
     * Runs at the end of the transaction, once the batch has been written. It marks real cards
     * ready when all their financial cards are audited, copies the financial cards of the linked
     * real cards, repairs the business flow records for the saved cards, and updates the asset
     * card financial entries.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> fincards = new ArrayList<>(dataEntities.length);
        Set<Object> realIds = new HashSet<>(dataEntities.length);

        for (DynamicObject finCard : dataEntities) {
            // Cards without a linked real card still count in fincards, but add nothing to realIds
            // and so are not passed to the copy step.
            Object realCardId = finCard.get("realcard_id");
            if (realCardId != null) {
                realIds.add(realCardId);
            }
            fincards.add(finCard.getLong("id"));
        }

        // 查询财务卡片关联的实物卡片
        String selectfields = "realcard.id,assetbook.id,depreuse.id,finaccountdate,accumdepre,decval,realcard.initialcard";
        // Re-reads the saved cards from storage by id, so the real card ids come from what was
        // persisted rather than from the in-memory entities.
        DynamicObjectCollection finCardPlainObjs = QueryServiceHelper.query("fa_card_fin", selectfields,
                new QFilter("id", "in", fincards).toArray());

        Set realCardPks = finCardPlainObjs.stream()
                .map(v -> v.get("realcard.id"))
                .collect(Collectors.toSet());
        // 查询非审核状态的财务卡片
        QFilter[] unAuditFilter = {
                new QFilter("realcard.id", "in", realCardPks),
                new QFilter("billstatus", "!=", BillStatus.C.toString())
        };
        // Looks across every financial card of those real cards, not just this batch. A real card
        // with two depreciation uses, one saved here and the other still unaudited, is found here.
        DynamicObjectCollection finCardUnAuditPlainObjs = QueryServiceHelper.query("fa_card_fin", "realcard.id", unAuditFilter);
        //去除非审核状态卡片所关联的实物卡片
        Set realCardNotReadyPks = finCardUnAuditPlainObjs.stream()
                .map(v -> v.get("realcard.id"))
                .collect(Collectors.toSet());
        // Leaves only real cards whose every financial card is audited. In the example above, the
        // real card is dropped and keeps its current business status.
        realCardPks.removeAll(realCardNotReadyPks);

        // Real cards that are left get business status READY in one batch update.
        FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(realCardPks.toArray(), BizStatusEnum.READY);

        //复制财务卡片
        IFaFinCardDao fCardDao = FaFinCardDaoFactory.getInstance();
        // Copies the financial cards of the linked real cards collected above; only the real card
        // ids vary with the batch, and the other arguments are fixed.
        fCardDao.copyFinCards(0L, 0L, realIds.toArray(), null, null, null);

        // Ids come from the in-memory entities, which by this point carry the ids assigned on
        // save.
        Object[] finCardIdArr = Stream.of(dataEntities)
                .map(v -> v.getLong("id"))
                .toArray();
        // 修复业务流水
        FaCardBotpUtil.repairBotp(finCardIdArr);
        FaAssetCardUtils.updateAssetCardFinEntry4FinSave(e.getDataEntities());
    }


    /**
     * After the whole operation finishes, the business flow records of the initial cards are
     * removed, but only when the operation result reports success. A failed save leaves the
     * records repaired in endOperationTransaction untouched.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if (this.getOperationResult().isSuccess()) {
            this.deleteBotp4InitFinCard(e.getDataEntities());
        }
    }

    /**
     * 删除业务流水
     *
     * @param finCards 初始财务卡片
     */
    private void deleteBotp4InitFinCard(DynamicObject[] finCards) {
        // Collects primary keys of the saved cards; with an empty array an empty id array is
        // passed on.
        Object[] finCardIdArr = Arrays.stream(finCards)
                .map(DataEntityBase::getPkValue).toArray();

        FaCardBotpUtil.deleteBotp4InitFinCard(finCardIdArr);
    }

    /**
     * 检查后续变动业务
     *
     * @param realCard 实物卡片
     * @return 后续业务错误, 非空为有后续业务
     */
    private Optional<String> checkFutureBiz(DynamicObject realCard) {
        // Gathers every real card that shares this card's master id, so later business recorded
        // against any version of the card is detected, not just against this row.
        DynamicObject[] realCards = FaRealCardDaoFactory.getInstance().query("id", new QFilter("masterid", "=",
                realCard.getLong("masterid")));
        Set<Object> realCardPkSet = Arrays.stream(realCards).map(v -> (Long) v.get("id")).collect(Collectors.toSet());
        Object orgId = realCard.get("org.id");
        // The checker is scoped to the real card's org and that id set; an empty Optional means no
        // later business was found.
        FutureBizChecker checker = new FutureBizChecker(null, orgId, realCardPkSet, null);
        return checker.check();
    }

    /**
     * 检查未审核单据的后续变动业务
     *
     * @param finCard 财务卡片
     * @return 后续业务错误, 非空为有后续业务
     */
    private Optional<String> checkFinFutureBiz(DynamicObject finCard) {
        // Unlike checkFutureBiz, this starts from the financial card. It reads the master id of
        // its real card by primary key, then checks the same version set with checkWhenun, the
        // checker's variant for unaudited documents. The org comes from the financial card.
        DynamicObject realCard = finCard.getDynamicObject("realcard");
        realCard = FaRealCardDaoFactory.getInstance().queryOne("masterid", realCard.getPkValue());
        DynamicObject[] realCards = FaRealCardDaoFactory.getInstance().query("id", new QFilter("masterid", "=",
                realCard.getLong("masterid")));
        Set<Object> realCardPkSet = Arrays.stream(realCards).map(v -> (Long) v.get("id")).collect(Collectors.toSet());
        Object orgId = finCard.get("org.id");
        FutureBizChecker checker = new FutureBizChecker(null, orgId, realCardPkSet, null);
        return checker.checkWhenun();
    }

    // 导入接口，根据组织和编码匹配实物卡片并重新设置部门、资产类别
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Acts only on imports: when the first card of a non-empty batch is not flagged isimport,
        // the whole batch is skipped. The flag on the first card therefore decides for all cards.
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities.length > 0 && !dataEntities[0].getBoolean("isimport")) {
            return;
        }
        Set<Long> orgIdSet = new HashSet<>(dataEntities.length);
        Set<String> numbersFinSet = new HashSet<>(dataEntities.length);
        for (DynamicObject fincard : dataEntities) {
            orgIdSet.add(fincard.getLong("org_id"));
            numbersFinSet.add(fincard.getString("number"));
        }
        // Only real cards with source flag INITIAL or INITLEASECONTRACT are candidates; cards
        // entered through other routes are never matched here, even with equal org and number.
        DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real"
                , String.join(",", "id", "org", "headusedept", "assetcat", "billno", "number",
                        "sourceflag", "realaccountdate", "billstatus"),
                new QFilter[]{
                        new QFilter("org", "in", orgIdSet),
                        new QFilter("number", "in", numbersFinSet),
                        new QFilter("sourceflag", "in", new String[]{"INITIAL", "INITLEASECONTRACT"})
                });

        Map<String, DynamicObject> realCardsMap = new HashMap<>(realCards.size());
        for (DynamicObject realCard : realCards) {
            // The key is org id, a hyphen, then number, for example org 100 and number "FA01" give
            // "100-FA01". The lookup below must build it the same way. If two real cards share a
            // key, the later one overwrites the earlier.
            realCardsMap.put(realCard.getString("org") + "-" + realCard.getString("number"), realCard);
        }

        for (DynamicObject finCard : dataEntities) {
            // Builds the key from the card's org id and number in the same org-number form. A card
            // with no match is left as imported, and the validator later reports it.
            DynamicObject realCard = realCardsMap.get(finCard.getString("org_id") + "-" + finCard.getString("number"));
            if (realCard != null) {
                long realCardId = realCard.getLong("id");
                // Clears the loaded real card reference before setting the id, so the card points
                // at the matched real card by id.
                finCard.set("realcard", null);
                finCard.set("realcard_id", realCardId);
                finCard.set("billno", realCard.getString("billno"));
                // Asset category and depreciation department are taken from the real card,
                // overriding imported values. The real card's head using department becomes the
                // depreciation department.
                finCard.set("assetcat_id", realCard.getLong("assetcat"));
                finCard.set("depredept_id", realCard.getLong("headusedept"));
            }
        }
    }

    /**
     * Returns the distinct card numbers of the batch; repeated numbers collapse into one entry,
     * which is enough for the IN filters below.
     */
    private Set getNumbers(ExtendedDataEntity[] dataEntities) {
        return Arrays.stream(dataEntities)
                .map(v -> v.getDataEntity().getString("number"))
                .collect(Collectors.toSet());
    }

    /**
     * Registers a single validator; it checks only when the operate key is save, so other
     * operations pass through it unchecked.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                String operationName = this.getValidateContext().getOperateName();

                if ("save".equals(this.getOperateKey())) {
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();

                    if (dataEntities.length < 1) {
                        return;
                    }

                    // Existing financial cards with business period 0 and the same numbers are
                    // fetched to find duplicates within a depreciation use.
                    Set<String> numbers = getNumbers(dataEntities);
                    QFilter[] filters = {
                            new QFilter("bizperiod", "=", 0L),
                            new QFilter("number", "in", numbers)
                    };

                    DynamicObjectCollection fincards = QueryServiceHelper.query("fa_card_fin", "depreuse,number", filters);

                    // Groups existing numbers by depreciation use. For example, two stored cards
                    // FA01 and FA02 under use 7 give {7: {FA01, FA02}}.
                    Map<Object, Set> depreuse_numbers = new HashMap<>();

                    for (DynamicObject fincard : fincards) {
                        Object key = fincard.get("depreuse");
                        if (!depreuse_numbers.containsKey(key)) {
                            depreuse_numbers.put(key, new HashSet<>());
                        }
                        Set value = depreuse_numbers.get(key);
                        value.add(fincard.getString("number"));
                    }
                    Set<Long> orgIdSet = new HashSet<>(dataEntities.length);
                    Set<String> numbersFinSet = new HashSet<>(dataEntities.length);
                    Set<Long> depreuseIdSet = new HashSet<>(dataEntities.length);

                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject fincard = dataEntity.getDataEntity();
                        long depreuseId = fincard.getLong("depreuse_id");
                        String number = fincard.getString("number");

                        // A non-empty string returned by the precision check is the error text
                        // itself and is attached as an error.
                        String chResult = FaFinValidatorUtils.checkFinAmountPrecision(dataEntity);
                        if (chResult != null && chResult.length() > 0) {
                            this.addMessage(dataEntity, chResult, ErrorLevel.Error);
                        }

                        // Only new cards are checked for duplicates. A card loaded from the
                        // database is an update of a stored card, and its own number is already in
                        // the map.
                        boolean fromDatabase = dataEntity.getDataEntity().getDataEntityState().getFromDatabase();

                        if (!fromDatabase) {
                            Set numberSet = depreuse_numbers.get(depreuseId);
                            // With the map above, a new card FA01 under use 7 is rejected; the
                            // same number under another use passes.
                            if (depreuse_numbers.containsKey(depreuseId) && numberSet.contains(number)) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("同一折旧用途下，财务卡片编码已存在，不允许重复导入", "FaInitFinCardSaveOp_1", "fi-fa-opplugin"));
                            }
                        }
                        orgIdSet.add(fincard.getLong("org_id"));
                        numbersFinSet.add(number);
                        depreuseIdSet.add(depreuseId);
                    }
                    // Loads full real card objects, not plain rows, because the matched object is
                    // later stored on the card as its realcard reference. The same source flag
                    // restriction as the import hook applies.
                    DynamicObject[] realCards = BusinessDataServiceHelper.load("fa_card_real"
                            , String.join(",", "id", "org", "headusedept", "assetcat", "billno", "number", "masterid",
                                    "sourceflag", "realaccountdate", "billstatus"),
                            new QFilter[]{
                                    new QFilter("org", "in", orgIdSet),
                                    new QFilter("number", "in", numbersFinSet),
                                    new QFilter("sourceflag", "in", new String[]{"INITIAL", "INITLEASECONTRACT"})
                            });

                    Set<String> numbersSet = new HashSet<>(realCards.length);
                    Map<String, DynamicObject> realCardsMap = new HashMap<>(realCards.length);
                    for (DynamicObject realCard : realCards) {
                        realCardsMap.put(realCard.getString(Fa.id("org")) + "-" + realCard.getString("number"), realCard);
                        numbersSet.add(realCard.getString("number"));
                    }
                    // When nothing matches at all, the whole save fails at once with an exception.
                    // Per-card messages are used only when some cards match and others do not.
                    if (realCardsMap.size() < 1 || numbersSet.size() < 1 || depreuseIdSet.size() < 1) {
                        throw new KDBizException(ResManager.loadKDString("财务卡片对应的实物卡片、折旧用途等基础资料找不到", "FaInitFinCardSaveOp_2", "fi-fa-opplugin"));
                    }

                    // 根据实物卡片设置部门/资产类别
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject finCard = dataEntity.getDataEntity();
                        // The key must have the org-number form used when filling realCardsMap. An
                        // unmatched card gets an error and skips every later check, because those
                        // checks read the real card.
                        DynamicObject realCard = realCardsMap.get(finCard.getString("org_id") + "-" + finCard.getString("number"));
                        if (realCard == null) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("该财务卡片对应的实物卡片找不到", "FaInitFinCardSaveOp_3", "fi-fa-opplugin"));
                            continue;
                        }
                        // Sets the matched real card on the entity, so checkRealFinDate and
                        // fincCardAssetValidate below read its dates and category through the
                        // realcard reference.
                        dataEntity.setValue("realcard", realCard);

                        // Both later-business checks run, and each adds its own error; a card can
                        // therefore collect two messages with the same text and different details.
                        Optional<String> checkResult = checkFutureBiz(realCard);
                        if (checkResult.isPresent()) {
                            String msg = String.format(ResManager.loadKDString("选择的卡片存在后续业务，无法删除或更新： %s", "FaInitFinCardSaveOp_11", "fi-fa-opplugin"), checkResult.get());
                            this.addMessage(dataEntity, operationName, msg, ErrorLevel.Error);
                        }
                        Optional<String> checkResultInitFinCard = checkFinFutureBiz(finCard);
                        if (checkResultInitFinCard.isPresent()) {
                            String msg = String.format(ResManager.loadKDString("选择的卡片存在后续业务，无法删除或更新： %s", "FaInitFinCardSaveOp_11", "fi-fa-opplugin"), checkResultInitFinCard.get());
                            this.addMessage(dataEntity, operationName, msg, ErrorLevel.Error);
                        }

                        // The department and category are copied again here, because a card saved
                        // outside the import path does not pass through
                        // beforeExecuteOperationTransaction.
                        finCard.set("depredept_id", realCard.getLong(Fa.id("headusedept")));
                        finCard.set("assetcat_id", realCard.getLong(Fa.id("assetcat")));

                        String realCardStates = realCard.getString("billstatus");
                        // Compares against the enum constant name of the audited status; any other
                        // real card status blocks the financial card.
                        if (!realCardStates.equals(BillStatus.C.name())) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("实物卡片单据状态为已审核才能导入财务卡片", "FaInitFinCardSaveOp_4", "fi-fa-opplugin"));
                        }

                        DynamicObject depreMethod = finCard.getDynamicObject("depremethod");
                        // Looks up the asset policy by book and the category just copied from the
                        // real card. When the policy's impairment flag is "1", any non-zero
                        // impairment value is an error, and a missing policy skips this check.
                        DynamicObject assetPolicyEntry = AssetPolicyUtil.getByBookAndCat(finCard.get("assetbook_id"), finCard.get("assetcat_id"));

                        if (assetPolicyEntry != null && "1".equals(assetPolicyEntry.getString("decpolicy"))) {
                            if (finCard.getBigDecimal("decval").compareTo(BigDecimal.ZERO) != 0) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("资产政策是不减值，减值准备不能有值", "FaInitFinCardSaveOp_25", "fi-fa-opplugin"));
                            }

                        }

                        // Without a depreciation method, none of the depreciation figure checks
                        // below can run, so the card only gets this error.
                        if (depreMethod == null) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("请输入折旧方法", "FaInitFinCardSaveOp_5", "fi-fa-opplugin"));
                        } else {
                            if (finCard.get("addupyeardepre") != null) {
                                checkAddUpYearDepre(dataEntity, finCard);
                            }

                            checkRealFinDate(dataEntity, finCard);

                            // 已折旧期间数、累计折旧、累计工作量三个一一对应
                            long depredamount = finCard.getLong("depredamount");
                            BigDecimal accumdepre = finCard.getBigDecimal("accumdepre");

                            BigDecimal accumWorkLoad = finCard.getBigDecimal("depredamount");


                            // Method type "5" selects the workload branch for both the pairing
                            // check and the total check below.
                            String depreMethodType = depreMethod.getString("type");
                            // Flags a mismatch when one figure is zero and the other is not. For
                            // example, 12 depreciated periods with accumulated depreciation 0
                            // fail, and 0 periods with 500 fail. Both 0, or 12 and 500, pass.
                            if (!"5".equals(depreMethodType)) {
                                // 非工作量法 已折旧期间数和累计折旧必须同时为0 或 同时大于0
                                boolean checkNotWorkLoad = (depredamount == 0 && BigDecimal.ZERO.compareTo(accumdepre) < 0) ||
                                        (depredamount != 0 && BigDecimal.ZERO.compareTo(accumdepre) == 0);
                                if (checkNotWorkLoad) {
                                    this.addMessage(dataEntity, operationName,
                                            ResManager.loadKDString("已折旧期数和累计折旧必须同时为0，或者同时大于0", "FaInitFinCardSaveOp_12", "fi-fa-opplugin")
                                            , ErrorLevel.Error);
                                }
                            } else {
                                // 工作量法 累计工作量和累计折旧必须同时为0 或 同时大于0
                                boolean checkWorkLoad = (BigDecimal.ZERO.compareTo(accumWorkLoad) == 0 && BigDecimal.ZERO.compareTo(accumdepre) < 0) ||
                                        (BigDecimal.ZERO.compareTo(accumWorkLoad) != 0 && BigDecimal.ZERO.compareTo(accumdepre) == 0);
                                if (checkWorkLoad) {
                                    this.addMessage(dataEntity, operationName,
                                            ResManager.loadKDString("累计工作量和累计折旧必须同时为0，或者同时大于0", "FaInitFinCardSaveOp_13", "fi-fa-opplugin")
                                            , ErrorLevel.Error);
                                }
                            }

                            // The planned amount is periods for time-based methods and total
                            // workload for type "5"; either way it must not fall below the
                            // depreciated amount. For example, 60 planned against 72 depreciated
                            // fails, while 72 against 72 passes.
                            BigDecimal preUsingAmount = finCard.getBigDecimal("preusingamount");
                            // The genfincard option variable exempts workload-method cards from
                            // needing a total workload, but does not exempt other methods from
                            // needing planned periods.
                            boolean isGenFinCard = getOption().containsVariable("genfincard");
                            if (preUsingAmount != null && preUsingAmount.compareTo(BigDecimal.ZERO) > 0) {
                                BigDecimal depredamountBig = finCard.getBigDecimal("depredamount");
                                if (preUsingAmount.compareTo(depredamountBig) < 0) {
                                    if ("5".equals(depreMethodType)) {
                                        this.addMessage(dataEntity, operationName,
                                                ResManager.loadKDString("工作总量不能小于累计工作总量", "FaInitFinCardSaveOp_8", "fi-fa-opplugin")
                                                , ErrorLevel.Error);
                                    } else {
                                        this.addMessage(dataEntity, operationName,
                                                ResManager.loadKDString("预计使用期间不能小于已折旧期间", "FaInitFinCardSaveOp_9", "fi-fa-opplugin")
                                                , ErrorLevel.Error);
                                    }
                                }


                            } else if ("5".equals(depreMethodType) && !isGenFinCard) {
                                // 工作总量
                                this.addMessage(dataEntity, operationName,
                                        ResManager.loadKDString("请输入工作总量", "FaInitFinCardSaveOp_6", "fi-fa-opplugin")
                                        , ErrorLevel.Error);
                            } else if (!"5".equals(depreMethodType)) {
                                // 预计使用期间数
                                this.addMessage(dataEntity, operationName,
                                        ResManager.loadKDString("请输入预计使用期间数", "FaInitFinCardSaveOp_7", "fi-fa-opplugin")
                                        , ErrorLevel.Error);
                            }

                            //判断卡片的资产类别是否在折旧政策的资产政策里面
                            fincCardAssetValidate(operationName, dataEntity, finCard);

                        }
                    }
                }

            }

            /**
             * 校验实物/财务卡片启用期间
             * @param dataEntity 单据
             * @param initCard 初始化卡片
             */
            private void checkRealFinDate(ExtendedDataEntity dataEntity, DynamicObject initCard) {
                // Compares the financial posting date with the real card's posting date and with
                // the begin date of the book's start period. No check runs when the financial date
                // is empty.
                Date finRecordingPeriod = initCard.getDate("finaccountdate");
                Date realRecordingPeriod = initCard.getDynamicObject("realcard").getDate("realaccountdate");
                Date enableStartPeriod = getTypePeriodStartDate(initCard, "startperiod");

                SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
                // 入账日期为空时不校验
                if (finRecordingPeriod != null) {
                    // A financial date earlier than the real card's date fails; equal dates pass.
                    if (DateUtil.compareDate(finRecordingPeriod, realRecordingPeriod) < 0) {
                        // 财务入账日期需要大于或者等于实物入账日期
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("财务入账日期(%1$s)应晚于实物卡片启用日期(%2$s)", "FaInitFinCardSaveOp_14", "fi-fa-opplugin"),
                                dateFormat.format(finRecordingPeriod), dateFormat.format(realRecordingPeriod)));
                    }
                    // The financial date must fall strictly before the start period's begin date;
                    // a date equal to that begin date already fails. A missing start period yields
                    // null from getTypePeriodStartDate.
                    if (DateUtil.compareDate(enableStartPeriod, finRecordingPeriod) <= 0) {
                        // 财务入账日期需要早于资产账簿启用期间的开始日期
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("财务入账日期(%1$s)应早于资产账簿启用期间的开始时间(%2$s)", "FaInitFinCardSaveOp_16", "fi-fa-opplugin"),
                                        dateFormat.format(finRecordingPeriod), dateFormat.format(enableStartPeriod)));
                    }

                }

            }

            /**
             * 校验本年累计折旧，启用期间为1期时，不能录入本年累计折旧
             * @param dataEntity 单据
             * @param finCard 财务卡片
             */
            private void checkAddUpYearDepre(ExtendedDataEntity dataEntity, DynamicObject finCard) {
                // Reached only when addupyeardepre is not null; the caller checks this first.
                BigDecimal addUpYearDepre = finCard.getBigDecimal("addupyeardepre");
                DynamicObject enablePeriod = finCard.getDynamicObject("assetbook").getDynamicObject("startperiod");
                Long periodId = (Long) enablePeriod.getPkValue();
                // Resolves the book's start period to its number within the year. When it is the
                // first period, any non-zero year-to-date depreciation fails, and zero passes.
                int periodNumber = PeriodUtil.getPeriodNumberById(periodId);
                if (periodNumber == 1 && addUpYearDepre.compareTo(BigDecimal.ZERO) != 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("账簿启用期间为1期时，不允许录入本年累计折旧", "FaInitFinCardSaveOp_10", "fi-fa-opplugin"));
                }
            }

            /**
             * 如果卡片的资产类别没有在账簿的折旧政策中配置过，那么就设置一个提示信息
             * @param operationName 操作名称
             * @param de 扩展实体对象
             * @param initCard 动态对象
             */
            private void fincCardAssetValidate(String operationName, ExtendedDataEntity de, DynamicObject initCard) {
                // Category comes from the linked real card, which the validator set just before
                // this call.
                Long assetCateId = initCard.getDynamicObject("realcard").getLong(Fa.id("assetcat"));
                DynamicObject faAssetCate = null;
                // Looks in assetObjects first and otherwise reads only the category's long number
                // from storage.
                if (assetObjects.get(assetCateId) == null) {
                    QFilter[] filter = new QFilter("id", "=", assetCateId).toArray();
                    faAssetCate = QueryServiceHelper.queryOne("fa_assetcategory", "longnumber", filter);
                } else {
                    faAssetCate = assetObjects.get(assetCateId);
                }
                //资产类别的长编码
                String assetcatLongNumber = faAssetCate.getString("longnumber");

                // Depreciation systems are cached by id in depresystemCache, so a batch of many
                // cards on one book loads the system's policy entries once.
                DynamicObject depresystem = initCard.getDynamicObject("assetbook").getDynamicObject("depresystem");
                Object depresystemId = depresystem.getPkValue();
                List<String> entryLongNumber = new ArrayList<>();
                boolean isContainLongNumber = false;
                if (depresystemCache.get(depresystemId) != null) {
                    entryLongNumber = depresystemCache.get(depresystemId);

                    // Matches by prefix: a category long number 01.02.03 is covered by a policy
                    // entry 01.02, and by 01.02.03 itself.
                    for (String entryNumber : entryLongNumber) {
                        //把账簿下的所有编码，进行前缀校验
                        if (assetcatLongNumber.indexOf(entryNumber) == 0) {
                            //匹配到资产政策中的类别
                            isContainLongNumber = true;
                            break;
                        }
                    }
                } else {
                    // On a cache miss the whole depreciation system is loaded, and the long
                    // numbers of all its policy entry categories are stored before the match is
                    // made.
                    DynamicObject fa_depresystemObj = BusinessDataServiceHelper.loadSingle(depresystemId,
                            EntityMetadataCache.getDataEntityType("fa_depresystem"));
                    DynamicObjectCollection entrysDoc = fa_depresystemObj.getDynamicObjectCollection("assetpolicy_entry");

                    //缓存进去
                    for (DynamicObject entry : entrysDoc) {
                        String longnumber = entry.getDynamicObject("assetcat").getString("longnumber");
                        entryLongNumber.add(longnumber);
                    }

                    depresystemCache.put(depresystemId, entryLongNumber);
                    //从库中查找一遍
                    for (DynamicObject entry : entrysDoc) {
                        String longnumber = entry.getDynamicObject("assetcat").getString("longnumber");
                        if (assetcatLongNumber.indexOf(longnumber) == 0) {
                            isContainLongNumber = true;
                            break;
                        }
                    }
                }

                // A category covered by no policy entry gets an error-level message, not just a
                // hint.
                if (!isContainLongNumber) {
                    String checkBookTip = new LocaleString(ResManager.loadKDString("财务卡片对应的资产类别未维护资产政策", "FaInitFinCardSaveOp_18", "fi-fa-opplugin")).toString();
                    this.addMessage(de, operationName, checkBookTip, ErrorLevel.Error);
                }
            }

            /**
             * 根据账簿中的期间和期间类型获取日期
             * @param finCard 单据
             * @param periodType 账簿期间类型
             * @return Date 期间开始日期
             */
            private Date getTypePeriodStartDate(DynamicObject finCard, String periodType) {
                // Returns null for a null card, an empty period reference in the book, or a period
                // that cannot be read. checkRealFinDate passes that null on to the date
                // comparison.
                if (finCard == null) {
                    return null;
                }
                DynamicObject enablePeriod = finCard.getDynamicObject("assetbook").getDynamicObject(periodType);
                if (enablePeriod == null) {
                    return null;
                }
                Object enablePeriodPk = enablePeriod.getPkValue();
                // Begin dates are cached by period key on the operation instance, so later cards
                // on the same book skip the period query.
                Date enableDate = enablePeriodMapCache.get(enablePeriodPk);
                if (enableDate != null) {
                    return enableDate;
                } else {
                    // Reads only id and begin date of the period row from the bd_period entity.
                    DynamicObject period = FaBaseDaoFactory.getInstance("bd_period").queryOne(String.format("%s,%s", "id", "begindate"), enablePeriodPk);
                    if (period == null) {
                        return null;
                    }
                    enableDate = period.getDate("begindate");
                    enablePeriodMapCache.put(enablePeriodPk, enableDate);
                    return enableDate;
                }
            }
        });

    }

}
