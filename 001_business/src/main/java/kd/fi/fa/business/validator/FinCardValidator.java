/*
 * Validates batches of finance asset cards, each paired with its real card, before save, submit,
 * audit, unaudit and deletion of initial cards, and collects messages per card instead of
 * throwing. An instance comes from one of two factories, which fix the card list and whether the
 * cards are asset cards. Each public entry point walks that list, runs private checks and returns
 * the shared errorInfo map, keyed by the card's position in the list. Asset books and asset
 * policies for the whole batch are loaded lazily once and reused by the checks. Voucher and
 * system-parameter lookups are memoised in local maps keyed by org, depreciation use and period,
 * and since errorInfo is never cleared, entry points called on one instance add to the same map.
 */
package kd.fi.fa.business.validator;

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

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.enums.assetpolicy.DevaluePolicy;
import kd.fi.fa.business.lease.LeaseFutureBizChecker;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.business.validator.po.FinCardValidatorParam;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.FaCurrencyUtil;
import kd.fi.fa.common.util.Tuple;

/**
 * 财务卡片校验
 */
public class FinCardValidator {

    /**
     * Cards to validate, in caller order; a card's position in this list is the key used in
     * errorInfo, so callers map messages back to cards by index.
     */
    private final List<FinCardValidatorParam> params;
    /**
     * True only for instances built by getInstanceForAssetCard; it enables the auxiliary-book
     * refusal on save, lets the asset category fall back to the real card, and skips the audited
     * real card rule during import.
     */
    private final boolean isAssetCard;
    /**
     * Messages per card index, written only through addErrMsg; an index absent from the map means
     * that card passed every check run so far. Each entry point returns this same map, not a copy.
     */
    private final Map<Integer, List<String>> errorInfo;

    /**
     * Asset books of every org in the batch keyed by primary key, filled on first call of
     * getAssetBookCache; null until then.
     */
    private Map<Object, DynamicObject> assetBookCache;
    /**
     * Asset policy rows grouped under the key that getAssetPolicyCacheRow looks up with a book's
     * depresystem id; filled on first call of getAssetPolicyCache.
     */
    private Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyCache;

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Private, so instances come only from the two static factories; the error map is sized for
     * the batch.
     */
    private FinCardValidator(List<FinCardValidatorParam> validatorParams, boolean isAssetCard) {
        this.params = validatorParams;
        this.isAssetCard = isAssetCard;
        this.errorInfo = new HashMap<>(params.size());
    }

    /**
     * Begin date of each book start period keyed by period pk, filled by getTypePeriodStartDate so
     * each period is loaded at most once per validator.
     */
    private final Map<Object, Date> enablePeriodMapCache = new HashMap<>();

    /**
     * Builds a validator for finance cards maintained on their own. It reads the real card id from
     * each finance card, loads all of those real cards with one query on the listed fields, and
     * pairs every finance card with its real card in list order. A finance card whose real card is
     * not found is paired with null, which the validation methods report through
     * validateMustInput.
     */
    public static FinCardValidator getInstanceForSeparateCard(List<DynamicObject> finCards) {
        // 查询财务卡片对应的实物卡片信息
        String selectFields = Fa.comma("id"
                , "sourceflag"
                , "realaccountdate"
                , "billstatus"
                , "bizstatus"
                , "srcbillid"
                , "srcbillentityname"
                , "initialcard"
                , "mergedcard"
                , "masterid");

        // Fa.id reads the id of the realcard reference; repeated ids are harmless because the
        // filter uses an in condition.
        Object[] realCardIds = finCards.stream().map(v -> v.getLong(Fa.id("realcard"))).toArray();
        QFilter filter = new QFilter("id", "in", realCardIds);
        DynamicObjectCollection realCards = QueryServiceHelper.
                query("fa_card_real", selectFields, filter.toArray());
        Map<Long, DynamicObject> realCardMap = realCards.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v));

        // Keeps the finance card order, so index i here matches index i in the caller's list and
        // in errorInfo.
        List<FinCardValidatorParam> validatorParams = new ArrayList<>(finCards.size());
        for (DynamicObject finCard : finCards) {
            long realCardId = finCard.getLong(Fa.id("realcard"));
            DynamicObject realCard = realCardMap.get(realCardId);
            validatorParams.add(new FinCardValidatorParam(realCard, finCard));
        }
        // false marks separate finance cards: no auxiliary-book refusal and no category fallback
        // to the real card.
        return new FinCardValidator(validatorParams, false);
    }

    /**
     * Callers supply ready-made pairs, so no query is run here; isAssetCard is set to true.
     */
    public static FinCardValidator getInstanceForAssetCard(List<FinCardValidatorParam> validatorParams) {
        return new FinCardValidator(validatorParams, true);
    }

    /**
     * 财务卡片保存时校验，包括给予实物卡片的校验和本身的校验
     */
    public Map<Integer, List<String>> validateFinCardForSave() {
        // This is overwritten for each card that has the property, so the import pass at the end
        // runs only when the last such card is flagged.
        boolean isImport = false;
        // Building this set loads the asset book cache for every org of the batch, which later
        // checks reuse.
        Set<Long> hasOtherBookOrgIds = this.getHasOtherBookOrgIds();
        // Voucher answers memoised by "org_depreuse_period"; for example three cards of org 1, use
        // 2 and period 3 all share key 1_2_3, so FaDepreUtil is asked once.
        Map<String, Boolean> orgIdDepreUseIdPeriodId2haVoucher = new HashMap<>(16);
        // Value of the enable_sum_mutil_voucher parameter per org, read once per org for this
        // call.
        Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(4);
        for (int i = 0; i < params.size(); i++) {
            DynamicObject finCard = params.get(i).getFinCard();
            DynamicObject realCard = params.get(i).getRealCard();
            // Without a real card only the required-field checks run, and they report the missing
            // real card; the remaining steps read the real card and are skipped.
            if (realCard == null) {
                this.validateMustInput(i, params.get(i));
                continue;
            }
            // Real cards loaded by getInstanceForSeparateCard do not select isimport, so for those
            // batches isImport stays false and the import pass does not run.
            if (realCard.containsProperty("isimport")) {
                isImport = realCard.getBoolean("isimport");
            }

            // All amount precision failures of one card are joined into a single string and
            // recorded as one message.
            String chResult = this.checkFinAmountPrecision(finCard);
            if (null != chResult && chResult.length() > 0) {
                this.addErrMsg(i, chResult);
            }

            long orgId = finCard.getLong(Fa.id("org"));
            // Only asset cards are refused when their org owns any non-main book among the loaded
            // books.
            if (this.isAssetCard && hasOtherBookOrgIds.contains(orgId)) {
                this.addErrMsg(i, ResManager.loadKDString("核算组织存在辅账簿，不支持新增资产卡片。",
                        "FinCardValidator_40", "fi-fa-business", new Object[0]));
            }

            String sourceFlag = realCard.getString("sourceflag");
            // 拆分的卡片不需要校验
            if (!SourceFlagEnum.SPLIT.name().equals(sourceFlag)) {
                // The parameter is read once per org and cached in orgId2SumMutilVou for the rest
                // of this loop.
                boolean enableSumMutilVoucher = false;
                if (orgId2SumMutilVou.get(orgId) != null) {
                    enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
                } else {
                    enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
                    orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
                }
                // The voucher check runs for every non-initial card, and for an initial card only
                // when its org has the parameter off; for example an INITIAL card in an org with
                // the parameter on skips it.
                if (!SourceFlagEnum.INITIAL.name().equals(sourceFlag) || !enableSumMutilVoucher) {
                    Long depreUseId = finCard.getLong(Fa.id("depreuse"));
                    Long periodId = finCard.getLong(Fa.id("period"));
                    StringBuilder keyBd = new StringBuilder();
                    keyBd.append(orgId).append("_").append(depreUseId).append("_").append(periodId);
                    String key = keyBd.toString();
                    boolean hasVoucher;
                    // A cached answer is reused for every later card with the same org, use and
                    // period.
                    if (orgIdDepreUseIdPeriodId2haVoucher.get(key) != null) {
                        hasVoucher = orgIdDepreUseIdPeriodId2haVoucher.get(key);
                    } else {
                        // The last argument to hasVoucher is false when the org has the parameter
                        // on and true otherwise; the message chosen below also depends on the
                        // parameter.
                        if (enableSumMutilVoucher) {
                            hasVoucher = FaDepreUtil.hasVoucher(orgId, depreUseId, periodId, false);
                        } else {
                            // 是否存在折旧汇总凭证
                            hasVoucher = FaDepreUtil.hasVoucher(orgId, depreUseId, periodId, true);
                        }
                        orgIdDepreUseIdPeriodId2haVoucher.put(key, hasVoucher);
                    }
                    // With the parameter on, the message names only later periods; otherwise it
                    // names the current or later periods.
                    if (hasVoucher && enableSumMutilVoucher) {
                        //后续期间折旧汇总已生成凭证，操作失败。
                        this.addErrMsg(i, ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。", "DepreSplitSum_1", "fi-fa-business", new Object[0]));
                    } else if (hasVoucher) {
                        this.addErrMsg(i, ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。", "FinCardValidator_34", "fi-fa-business", new Object[0]));
                    }
                }
            }
        }
        // The import pass runs after all per-card checks and appends to the same error map.
        if (isImport) {
            this.validateFinCardForImportSave();
        }
        return this.errorInfo;
    }

    /**
     * 删除初始化卡片
     */
    public Map<Integer, List<String>> validateInitFinCardForDelete() {
        // Deleting an initial card reuses the unaudit voucher checks, which cover every card in
        // the batch.
        this.checkDepreSumHasVoucher4UnAudit();
        return this.errorInfo;
    }

    /**
     * 财务卡片提交时校验
     */
    public Map<Integer, List<String>> validateFinCardForSubmit() {
        // Save checks run first on the same map; if any card failed them, submit-only checks are
        // skipped for the whole batch and the save messages are returned.
        Map<Integer, List<String>> saveResult = this.validateFinCardForSave();
        if (!saveResult.isEmpty()) {
            return saveResult;
        }
        for (int i = 0; i < params.size(); i++) {
            FinCardValidatorParam param = params.get(i);
            DynamicObject finCard = param.getFinCard();

            // 只有暂存的卡片才能提交，初始化卡片除外
            String billStatus = "";
            // A card without a billstatus property is treated as "" and so fails the saved-status
            // rule unless its real card is initial.
            if (finCard.containsProperty("billstatus")) {
                billStatus = finCard.getString("billstatus");
            }
            // Only status A passes, except that initial cards may be submitted in any status.
            if (!BillStatus.A.toString().equals(billStatus) && !param.getRealCard().getBoolean("initialcard")) {
                this.addErrMsg(i, ResManager.loadKDString("只有暂存的卡片才能提交。", "FinCardValidator_0", "fi-fa-business", new Object[0]));
            }
            // 必录字段校验通过后再校验金额和日期
            boolean mustInputSuccess = this.validateMustInput(i, param);
            // Amount, date and period checks run only when required fields are present, because
            // they read the book, category, method and real card.
            if (mustInputSuccess) {
                this.checkDecVal(i, param);
                this.checkPreUsingAmount(i, param);
                DynamicObject realCard = params.get(i).getRealCard();
                this.checkDepreAmount(i, finCard, realCard);
                // Initial cards are checked against the book's start period and for later
                // business; other cards against the book's current period.
                if (param.getRealCard().getBoolean("initialcard")) {
                    // 初始化卡片，是否有后续业务
                    this.checkInitBizPeriod(i, param);
                    this.checkRealFinDate(i, param);
                    Optional<String> checkResult = this.checkFutureBiz(param);
                    if (checkResult.isPresent()) {
                        // The checker's text is inserted into the localized message after the
                        // colon.
                        String msg = String.format(ResManager.loadKDString("选择的卡片存在后续业务，无法操作：%s", "FinCardValidator_49", "fi-fa-business", new Object[0]), checkResult.get());
                        this.addErrMsg(i, msg);
                    }
                } else {
                    // 日常新增卡片，业务发生日期，晚于实物卡片启用日期
                    this.checkFinAccountDate(i, param);
                }

                // 净额
                if (BigDecimal.ZERO.compareTo(finCard.getBigDecimal("netamount")) > 0) {
                    this.addErrMsg(i, ResManager.loadKDString("净额为负数不能提交。", "FinCardValidator_1", "fi-fa-business", new Object[0]));
                }
                // 净值
                if (BigDecimal.ZERO.compareTo(finCard.getBigDecimal("networth")) > 0) {
                    this.addErrMsg(i, ResManager.loadKDString("净值为负数不能提交。", "FinCardValidator_2", "fi-fa-business", new Object[0]));
                }
                // 已折旧期间数不能为负数
                BigDecimal depredAmount = finCard.getBigDecimal("depredamount");
                if (BigDecimal.ZERO.compareTo(depredAmount) > 0) {
                    this.addErrMsg(i, ResManager.loadKDString("已折旧期间数不能为负数。", "FinCardValidator_43", "fi-fa-business", new Object[0]));
                }
                // 累计折旧不能为负数
                BigDecimal accumDepre = finCard.getBigDecimal("accumdepre");
                if (BigDecimal.ZERO.compareTo(accumDepre) > 0) {
                    this.addErrMsg(i, ResManager.loadKDString("累计折旧不能为负数。", "FinCardValidator_44", "fi-fa-business", new Object[0]));
                }

                // Both must be zero or both nonzero: depredamount 0 with accumdepre 100 fails, 12
                // with 0 fails, while 0 with 0 or 12 with 100 passes.
                if (BigDecimal.ZERO.compareTo(depredAmount) == 0 && BigDecimal.ZERO.compareTo(accumDepre) != 0
                        || BigDecimal.ZERO.compareTo(depredAmount) != 0 && BigDecimal.ZERO.compareTo(accumDepre) == 0) {
                    this.addErrMsg(i, ResManager.loadKDString("已折旧期数和累计折旧必须同时为0，或者同时大于0。", "FinCardValidator_3", "fi-fa-business", new Object[0]));
                }

                // 预计净残值
                BigDecimal preResidualVal = finCard.getBigDecimal("preresidualval");
                // 原值
                BigDecimal originalVal = finCard.getBigDecimal("originalval");
                // Equal values pass; only a residual value strictly above the original value is
                // reported.
                if (originalVal.compareTo(preResidualVal) < 0) {
                    this.addErrMsg(i, ResManager.loadKDString("预计净残值不能大于资产原值。", "FinCardValidator_45", "fi-fa-business", new Object[0]));
                }
                // Worked example: original 1000 and residual 50 leave 950, so an accumulated
                // depreciation of 960 is reported and 950 passes.
                if (originalVal.subtract(preResidualVal).compareTo(accumDepre) < 0) {
                    this.addErrMsg(i, ResManager.loadKDString("累计折旧不能大于(原值-净残值)。", "FinCardValidator_46", "fi-fa-business", new Object[0]));
                }
                // 预计净残值不能为负数
                if (BigDecimal.ZERO.compareTo(preResidualVal) > 0) {
                    this.addErrMsg(i, ResManager.loadKDString("预计净残值不能为负数。", "FinCardValidator_50", "fi-fa-business", new Object[0]));
                }
            }
        }

        return this.errorInfo;
    }

    /**
     * 财务卡片审核时校验
     */
    public Map<Integer, List<String>> validateFinCardForAudit() {
        // 校验是否存在折旧汇总凭证
        this.checkDepreSumHasVoucher();

        return this.errorInfo;
    }

    /**
     * 财务卡片反审核时校验
     */
    public Map<Integer, List<String>> validateFinCardForUnAudit() {
        // All per-card rules run for every card, so one card can collect several messages before
        // the batch voucher checks below.
        for (int i = 0; i < params.size(); i++) {
            FinCardValidatorParam param = params.get(i);

            DynamicObject finCard = param.getFinCard();
            String billStatus = finCard.getString("billstatus");
            // 只有已审核的才能反审核
            if (!BillStatus.C.name().equals(billStatus)) {
                this.addErrMsg(i, ResManager.loadKDString("已审核的财务卡片才能反审核。", "FinCardValidator_4", "fi-fa-business", new Object[0]));
            }

            // 当前期间以前新增的卡片无法反审核
            DynamicObject addNewPeriod = finCard.getDynamicObject("period");
            // A card with no period of addition is treated as an initial card and always refused
            // here.
            if (addNewPeriod == null) {
                this.addErrMsg(i, ResManager.loadKDString("初始化卡片不能反审核。", "FinCardValidator_5", "fi-fa-business", new Object[0]));
            } else {
                long bookId = finCard.getLong(Fa.id("assetbook"));
                Map<Object, DynamicObject> bookCache = this.getAssetBookCache();
                DynamicObject book = bookCache.get(bookId);
                // The book is taken from the batch book cache by the card's book id.
                long curPeriodId = book.getLong(Fa.id("curperiod"));

                long addNewPeriodId = addNewPeriod.getLong("id");
                // Period ids are compared as numbers: a card added under an id lower than the
                // book's current period id is refused, and one added in the current period passes
                // this rule.
                if (addNewPeriodId < curPeriodId) {
                    this.addErrMsg(i, ResManager.loadKDString("当前期间以前新增的卡片无法反审核。", "FinCardValidator_6", "fi-fa-business", new Object[0]));
                }
            }

            // 拆分生成的不能反审核
            DynamicObject realCard = param.getRealCard();
            // The remaining rules read the real card; without one they are skipped, but the batch
            // voucher checks after the loop still cover this card.
            if (realCard == null) {
                continue;
            }
            String sourceFlag = realCard.getString("sourceflag");
            if (SourceFlagEnum.SPLIT.getName().equals(sourceFlag)) {
                this.addErrMsg(i, ResManager.loadKDString("拆分生成的财务卡片不能反审核。", "FinCardValidator_7", "fi-fa-business", new Object[0]));
            }
            String bizStatus = realCard.getString("bizstatus");
            // Only the transferring and drawing-back states are refused; other business states
            // pass this rule.
            if (BizStatusEnum.TRANSFERING.name().equals(bizStatus)
                    || BizStatusEnum.DRAWBACKING.name().equals(bizStatus)) {
                this.addErrMsg(i, ResManager.loadKDString("移交中或者退库中财务卡片不能反审核。", "FinCardValidator_8", "fi-fa-business", new Object[0]));
            }

            // 后续业务校验
            Optional<String> checkResult = this.checkFutureBiz(param);
            if (checkResult.isPresent()) {
                String msg = String.format(ResManager.loadKDString("选择的卡片存在后续业务，无法反审核：%s", "FinCardValidator_9", "fi-fa-business", new Object[0]), checkResult.get());
                this.addErrMsg(i, msg);
            }

            // 是否存在变更单
            if (existLeaseChangeBill(param)) {
                this.addErrMsg(i, ResManager.loadKDString("卡片的上游租赁合同存在租赁变更单，不允许反审核。", "FinCardValidator_10", "fi-fa-business", new Object[0]));
            }
        }

        // 校验财务卡片是否已生成凭证
        this.checkFinCardHasVoucher();

        // 是否存在折旧汇总凭证
        this.checkDepreSumHasVoucher4UnAudit();

        return this.errorInfo;
    }

    /**
     * 必录字段是否录入非空
     */
    private boolean validateMustInput(int index, FinCardValidatorParam param) {
        // Checks each required reference and returns false if any is missing; it reports every gap
        // rather than stopping at the first, so one card can receive several messages.
        boolean result = true;
        DynamicObject finCard = param.getFinCard();
        DynamicObject realCard = param.getRealCard();

        // A missing real card is reported but checking continues, since the remaining fields
        // belong to the finance card.
        if (realCard == null) {
            this.addErrMsg(index, ResManager.loadKDString("未找到财务卡片对应的实物卡片，请检查数据是否有误。", "FinCardValidator_11", "fi-fa-business", new Object[0]));
            result = false;
        }

        DynamicObject assetBook = finCard.getDynamicObject("assetbook");
        if (assetBook == null) {
            this.addErrMsg(index, ResManager.loadKDString("未找到财务卡片对应的资产账簿，请检查数据是否有误。", "FinCardValidator_12", "fi-fa-business", new Object[0]));
            result = false;
        }
        DynamicObject depreUse = finCard.getDynamicObject("depreuse");
        if (depreUse == null) {
            this.addErrMsg(index, ResManager.loadKDString("未找到财务卡片对应的折旧用途，请检查数据是否有误。", "FinCardValidator_13", "fi-fa-business", new Object[0]));
            result = false;
        }
        DynamicObject assetCat = null;
        // Cards exposing realassetcat use it in place of assetcat; asset cards then fall back to
        // the real card's category when both are empty.
        if (finCard.containsProperty("realassetcat")) {
            assetCat = finCard.getDynamicObject("realassetcat");
        } else {
            assetCat = finCard.getDynamicObject("assetcat");
        }
        if (assetCat == null && this.isAssetCard && realCard != null) {
            assetCat = realCard.getDynamicObject("assetcat");
        }
        if (assetCat == null) {
            this.addErrMsg(index, ResManager.loadKDString("未找到财务卡片对应的资产类别，请检查数据是否有误。", "FinCardValidator_14", "fi-fa-business", new Object[0]));
            result = false;
        }
        Date finAccountDate = finCard.getDate("finaccountdate");
        if (finAccountDate == null) {
            this.addErrMsg(index, ResManager.loadKDString("财务入账日期不能为空。", "FinCardValidator_15", "fi-fa-business", new Object[0]));
            result = false;
        }
        DynamicObject depreMethod = finCard.getDynamicObject("depremethod");
        // The policy lookup may add its own messages (no policy linked, or policy deleted), yet
        // those do not make this method return false.
        DynamicObject assetPolicy = this.getAssetPolicyCacheRow(index, param);
        // A missing depreciation method is an error only when a policy row exists for the card and
        // that row's nodepre flag is false; with no row found, this check is skipped.
        if (assetPolicy != null && depreMethod == null && !assetPolicy.getBoolean("nodepre")) {
            this.addErrMsg(index, ResManager.loadKDString("折旧方法不能为空。", "FinCardValidator_16", "fi-fa-business", new Object[0]));
            result = false;
        }
        return result;
    }

    /**
     * Import rules for a save batch marked as imported. It first gathers the org, use and number
     * values of all cards and queries existing finance cards matching them, keyed as book_number.
     * Then for every card with a real card and complete required fields it checks the real card
     * status, dates, amounts of merged cards, reduction, lease-contract rules and book status, and
     * for cards not yet stored also the source flag and duplicate numbers.
     */
    private void validateFinCardForImportSave() {
        Set<Long> orgIdSet = new HashSet<>(this.params.size());
        Set<Long> depreUseIdSet = new HashSet<>(this.params.size());
        Set<String> finNumbersSet = new HashSet<>(this.params.size());
        for (FinCardValidatorParam param : this.params) {
            DynamicObject finCard = param.getFinCard();
            String number = finCard.getString("number");
            long orgId = finCard.getLong(Fa.id("org"));
            orgIdSet.add(orgId);
            long depreUseId = finCard.getLong(Fa.id("depreuse"));
            depreUseIdSet.add(depreUseId);
            finNumbersSet.add(number);
        }
        // The three in-filters match independently, so a row may pair an org of one card with a
        // number of another; the exact duplicate test is made later on the book_number key.
        QFilter[] finFilters = new QFilter[]{new QFilter("org", "in", orgIdSet)
                , new QFilter("depreuse", "in", depreUseIdSet)
                , new QFilter("number", "in", finNumbersSet)};
        String selectFinFields = Fa.comma("assetbook", "number");
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", selectFinFields, finFilters);
        Set<String> existFinNumbers = new HashSet<>(finCards.size());
        for (DynamicObject finCard : finCards) {
            String bookIdStr = finCard.getString("assetbook");
            String number = finCard.getString("number");
            // The stored card's book and number are joined with "_" (book 100 and number FA001
            // give "100_FA001") and matched against the key built from a new card's book id and
            // number.
            existFinNumbers.add(String.join("_", bookIdStr, number));
        }
        for (int i = 0; i < params.size(); i++) {
            FinCardValidatorParam param = params.get(i);
            // A card without a real card was reported by the save pass already.
            boolean mustInputSuccess = param.getRealCard() != null && this.validateMustInput(i, param);
            if (mustInputSuccess) {
                DynamicObject finCard = param.getFinCard();
                DynamicObject assetBook = finCard.getDynamicObject("assetbook");
                DynamicObject realCard = param.getRealCard();
                String realCardStates = realCard.getString("billstatus");
                // 该账簿下的实物卡片已导入并已审核才能导入财务卡片
                if (!this.isAssetCard && !realCardStates.equals(BillStatus.C.name())) {
                    this.addErrMsg(i, ResManager.loadKDString("实物卡片单据状态为已审核才能导入财务卡片。", "FinCardValidator_17", "fi-fa-business", new Object[0]));
                } else {
                    // Initial cards skip the date rules of checkFinAccountDate, which compare
                    // against the book's current period.
                    if (!realCard.getBoolean("initialcard")) {
                        this.checkFinAccountDate(i, param);
                    }
                    // 合并生成的非初始化卡片校验金额
                    if (realCard.getBoolean("mergedcard") && !realCard.getBoolean("initialcard")) {
                        BigDecimal accumDepre = finCard.getBigDecimal("accumdepre");
                        BigDecimal decval = finCard.getBigDecimal("decval");
                        BigDecimal originalval = finCard.getBigDecimal("originalval");
                        if (BigDecimal.ZERO.compareTo(accumDepre) > 0) {
                            this.addErrMsg(i, ResManager.loadKDString("累计折旧不能为负数。", "FinCardValidator_44", "fi-fa-business", new Object[0]));
                        }
                        //原值不能小于累计折旧
                        if (originalval.compareTo(accumDepre) < 0) {
                            this.addErrMsg(i, ResManager.loadKDString("原值不能小于累计折旧。", "FinCardImportHandler_1", "fi-fa-formplugin", new Object[0]));
                        }
                        BigDecimal yearVal = finCard.getBigDecimal("addupyeardepre");
                        //累计折旧不能小于本年累计折旧
                        if (accumDepre.compareTo(yearVal) < 0) {
                            this.addErrMsg(i, ResManager.loadKDString("累计折旧不能小于本年累计折旧。", "FinCardImportHandler_25", "fi-fa-formplugin", new Object[0]));
                        }
                        //原值不能小于累计折旧与减值准备之和
                        if (originalval.compareTo(accumDepre.add(decval)) < 0) {
                            this.addErrMsg(i, ResManager.loadKDString("原值不能小于累计折旧与减值准备之和。", "FinCardImportHandler_2", "fi-fa-formplugin", new Object[0]));
                        }
                        // intValue drops the fraction, so only values of -1 or lower are reported
                        // here.
                        int preUseAmount = finCard.getBigDecimal("preusingamount").intValue();
                        if (preUseAmount < 0) {
                            this.addErrMsg(i, ResManager.loadKDString("预计使用期间需要正整数。", "FinCardImportHandler_3", "fi-fa-formplugin", new Object[0]));
                        }
                        // 已折旧期数不能小于0
                        BigDecimal depredAmount = finCard.getBigDecimal("depredamount");
                        if (BigDecimal.ZERO.compareTo(depredAmount) > 0) {
                            this.addErrMsg(i, ResManager.loadKDString("已折旧期间数不能为负数。", "FinCardValidator_43", "fi-fa-business", new Object[0]));
                        }
                        // This check and the next together require that both are zero or both are
                        // nonzero, each direction with its own message.
                        if (depredAmount.compareTo(BigDecimal.ZERO) == 0 && (accumDepre.compareTo(BigDecimal.ZERO)) != 0) {
                            //已折旧期数”和“累计折旧”要么全部为0，要么全部不为0。
                            this.addErrMsg(i, ResManager.loadKDString("已折旧期间数”和“累计折旧”要么全部为0，要么全部不为0。", "FinCardImportHandler_6", "fi-fa-formplugin", new Object[0]));
                        }
                        if (depredAmount.compareTo(BigDecimal.ZERO) != 0 && (accumDepre.compareTo(BigDecimal.ZERO)) == 0) {
                            //已折旧期数”和“累计折旧”要么全部为0，要么全部不为0。
                            this.addErrMsg(i, ResManager.loadKDString("已折旧期间数”和“累计折旧”要么全部为0，要么全部不为0。", "FinCardImportHandler_6", "fi-fa-formplugin", new Object[0]));
                        }
                    }
                    // These three checks run for every card that reached this branch, merged or
                    // not.
                    this.checkDecVal(i, param);
                    // 租赁合同下推的卡片不允许修改关键字段
                    this.checkUpdateFinCard4LeaseContract(i, param);
                    this.checkAssetbookStatus(i, param);
                    // false means the card has not been stored yet, which is when the source and
                    // duplicate rules apply.
                    boolean fromDatabase = finCard.getDataEntityState().getFromDatabase();
                    if (!fromDatabase) {
                        String sourceFlag = realCard.getString("sourceflag");
                        // A new finance card needs a real card flagged IMPORT or a merged real
                        // card.
                        if (!sourceFlag.equals(SourceFlagEnum.IMPORT.name()) && !realCard.getBoolean("mergedcard")) {
                            this.addErrMsg(i, ResManager.loadKDString("只有导入的实物卡片才能导入财务卡片。", "FinCardValidator_18", "fi-fa-business", new Object[0]));
                        }
                        // Book id and number form the same "book_number" key as the existing-card
                        // set above.
                        long bookId = assetBook.getLong("id");
                        String number = finCard.getString("number");
                        String finKey = String.join("_", String.valueOf(bookId), number);
                        // The duplicate-number check is skipped for a card flagged as imported itself.
                        if (existFinNumbers.contains(finKey) && !finCard.getBoolean("isimport")) {
                            this.addErrMsg(i, ResManager.loadKDString("实物卡片对应资产账簿的财务卡片已存在，不能再新增。", "FinCardValidator_19", "fi-fa-business", new Object[0]));
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验金额保留小数位数
     */
    private String checkFinAmountPrecision(DynamicObject finCard) {
        // Checks six amounts against currency precision: five against the base currency and the
        // original-currency amount against the card currency. Each failing field appends one
        // message, concatenated with no separator, and null is returned when every field passes.
        // Both currencies must be set, since their precision is read before the checks.
        StringBuilder sb = new StringBuilder();
        DynamicObject basecurrency = finCard.getDynamicObject("basecurrency");
        // Read only to fill the digit count shown in the messages; the check itself is done by
        // FaCurrencyUtil.
        int baseCurAmtPreci = basecurrency.getInt("amtprecision");

        BigDecimal originalval = finCard.getBigDecimal("originalval");
        boolean originalvalCheck = FaCurrencyUtil.checkPrecisionByCurAmtPrecision(basecurrency, originalval);
        if (!originalvalCheck) {
            sb.append(ResManager.loadKDString(String.format("原值[%1$s]格式不正确，小数部分不能大于[%2$s]位。", originalval, baseCurAmtPreci)
                    , "FinCardValidator_20", "fi-fa-business", new Object[0]));
        }

        BigDecimal accumdepre = finCard.getBigDecimal("accumdepre");
        boolean accumdepreCheck = FaCurrencyUtil.checkPrecisionByCurAmtPrecision(basecurrency, accumdepre);
        if (!accumdepreCheck) {
            sb.append(ResManager.loadKDString(String.format("累积折旧[%1$s]格式不正确，小数部分不能大于[%2$s]位。", accumdepre, baseCurAmtPreci)
                    , "FinCardValidator_21", "fi-fa-business", new Object[0]));
        }

        BigDecimal decval = finCard.getBigDecimal("decval");
        boolean decvalCheck = FaCurrencyUtil.checkPrecisionByCurAmtPrecision(basecurrency, decval);
        if (!decvalCheck) {
            sb.append(ResManager.loadKDString(String.format("减值准备[%1$s]格式不正确，小数部分不能大于[%2$s]位。", decval, baseCurAmtPreci)
                    , "FinCardValidator_22", "fi-fa-business", new Object[0]));
        }

        BigDecimal preresidualval = finCard.getBigDecimal("preresidualval");
        boolean preresidualvalCheck = FaCurrencyUtil.checkPrecisionByCurAmtPrecision(basecurrency, preresidualval);
        if (!preresidualvalCheck) {
            sb.append(ResManager.loadKDString(String.format("预计净残值[%1$s]格式不正确，小数部分不能大于[%2$s]位。", preresidualval, baseCurAmtPreci)
                    , "FinCardValidator_23", "fi-fa-business", new Object[0]));
        }

        BigDecimal addupyeardepre = finCard.getBigDecimal("addupyeardepre");
        boolean addupyeardepreCheck = FaCurrencyUtil.checkPrecisionByCurAmtPrecision(basecurrency, addupyeardepre);
        if (!addupyeardepreCheck) {
            sb.append(ResManager.loadKDString(String.format("本年累计折旧[%1$s]格式不正确，小数部分不能大于[%2$s]位。", addupyeardepre, baseCurAmtPreci)
                    , "FinCardValidator_24", "fi-fa-business", new Object[0]));
        }

        // The original-currency amount uses the card currency, whose precision may differ from the
        // base currency.
        DynamicObject currency = finCard.getDynamicObject("currency");
        int curAmtPreci = currency.getInt("amtprecision");

        BigDecimal originalamount = finCard.getBigDecimal("originalamount");
        boolean originalamountCheck = FaCurrencyUtil.checkPrecisionByCurAmtPrecision(currency, originalamount);
        if (!originalamountCheck) {
            sb.append(ResManager.loadKDString(String.format("原币金额[%1$s]格式不正确，小数部分不能大于[%2$s]位。", originalamount, curAmtPreci)
                    , "FinCardValidator_25", "fi-fa-business", new Object[0]));
        }
        if (sb.length() > 0) {
            return sb.toString();
        }
        return null;
    }

    /**
     * 财务入账日期
     */
    private void checkFinAccountDate(int index, FinCardValidatorParam param) {
        // Applies two lower bounds to the finance date: the real card's start date and the begin
        // date of the book's current period; each failure adds its own message.
        DynamicObject finCard = param.getFinCard();

        Date finAccountDate = finCard.getDate("finaccountdate");

        DynamicObject realCard = param.getRealCard();
        Date realAccountDate = realCard.getDate("realaccountdate");
        // A negative result means the finance date is earlier; the same day passes.
        if (DateUtil.compareDate(finAccountDate, realAccountDate) < 0) {
            this.addErrMsg(index, String.format(ResManager.loadKDString("财务入账日期(%1$s)不能早于实物启用日期(%2$s)。"
                    , "FinCardValidator_26", "fi-fa-business", new Object[0])
                    , DateUtil.formatToString(finAccountDate), DateUtil.formatToString(realAccountDate)));
        }

        // 当前期间
        long assetBookId = finCard.getLong(Fa.id("assetbook"));
        Map<Object, DynamicObject> assetBookCache = this.getAssetBookCache();
        DynamicObject assetBook = assetBookCache.get(assetBookId);
        DynamicObject curPeriod = assetBook.getDynamicObject("curperiod");

        Date beginDate = curPeriod.getDate("begindate");
        // For example, with the current period beginning on the first of a month, a finance date
        // in the previous month is reported.
        if (DateUtil.compareDate(finAccountDate, beginDate) < 0) {
            this.addErrMsg(index, String.format(ResManager.loadKDString("财务入账日期(%1$s)不能早于账簿当前期间的开始日期(%2$s)。"
                    , "FinCardValidator_27", "fi-fa-business", new Object[0])
                    , DateUtil.formatToString(finAccountDate), DateUtil.formatToString(beginDate)));
        }
    }

    /**
     * 减值准备
     */
    private void checkDecVal(int index, FinCardValidatorParam param) {
        // 减值准备
        DynamicObject finCard = param.getFinCard();
        // Applies two rules to the reduction amount: it must be zero under a not-devalue policy,
        // and it may be nonzero only for initial cards or for cards whose real card is flagged
        // DISPATCH or SPLIT.
        DynamicObject realCard = param.getRealCard();

        // A null policy row skips only the first rule; the second still runs.
        DynamicObject assetPolicy = this.getAssetPolicyCacheRow(index, param);
        BigDecimal decval = finCard.getBigDecimal("decval");
        if (assetPolicy != null
                && DevaluePolicy.NOT_DEVALUE.getValue().equals(assetPolicy.getString("decpolicy"))
                && BigDecimal.ZERO.compareTo(finCard.getBigDecimal("decval")) != 0) {
            this.addErrMsg(index, ResManager.loadKDString("资产政策是不减值，减值准备不能有值。", "FinCardValidator_28", "fi-fa-business", new Object[0]));
        }

        // 只有初始化卡片或调出/拆分生成的卡片才能录入减值准备
        String sourceFlag = realCard.getString("sourceflag");
        // Compared as plain strings; any other source flag makes a nonzero reduction an error
        // unless the card is initial.
        boolean isDispatchOrSplit = "DISPATCH".equals(sourceFlag) || "SPLIT".equals(sourceFlag);
        if (decval.compareTo(BigDecimal.ZERO) != 0
                && !realCard.getBoolean("initialcard")
                && !isDispatchOrSplit) {
            this.addErrMsg(index, ResManager.loadKDString("非初始化资产卡片不允许录入“减值准备”。", "FinCardValidator_41", "fi-fa-business", new Object[0]));
        }
    }

    /**
     * 启用的账簿不能新增初始卡片
     */
    private void checkAssetbookStatus(int index, FinCardValidatorParam param) {
        // A book whose status is C counts as started; importing an initial card into it is
        // refused.
        DynamicObject finCard = param.getFinCard();
        DynamicObject realCard = param.getRealCard();
        Map<Object, DynamicObject> bookCache = this.getAssetBookCache();
        Long assetBookId = finCard.getLong(Fa.id("assetbook"));
        DynamicObject assetBook = bookCache.get(assetBookId);
        boolean started = "C".equals(assetBook.getString("status"));
        boolean isInitCard = realCard.getBoolean("initialcard");
        if (started && isInitCard) {
            this.addErrMsg(index, ResManager.loadKDString("资产账簿已经启用，不允许导入初始化卡片。", "FinCardValidator_42", "fi-fa-business", new Object[0]));
        }
    }

    /**
     * 预计使用期间
     */
    private void checkPreUsingAmount(int index, FinCardValidatorParam param) {
        // Requires a positive expected usage, not smaller than the amount already depreciated;
        // messages speak of workload when the method type is "5" and of periods otherwise. No
        // method means no check.
        DynamicObject finCard = param.getFinCard();
        DynamicObject depreMethod = finCard.getDynamicObject("depremethod");
        if (depreMethod == null) {
            return;
        }
        // 折旧方法未加载类型时重新加载
        if (!depreMethod.containsProperty("type")) {
            // The method reference may be loaded without its type, so the full record is read from
            // cache by the card's method id.
            depreMethod = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(finCard.getLong(Fa.id("depremethod"))), "fa_depremethod");
        }
        String depreMethodType = depreMethod.getString("type");
        // An empty type stops the check with one message, since the wording below depends on it.
        if (StringUtils.isEmpty(depreMethodType)) {
            this.addErrMsg(index, ResManager.loadKDString("折旧方法未设置类型。", "FinCardValidator_29", "fi-fa-business", new Object[0]));
            return;
        }
        // 类型5按工作量折旧
        BigDecimal preUsingAmount = finCard.getBigDecimal("preusingamount");
        // Null, zero and negative values all count as not entered; for example 60 expected with 72
        // already depreciated is reported as too small.
        if (preUsingAmount != null && preUsingAmount.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal depredAmount = finCard.getBigDecimal("depredamount");
            if (preUsingAmount.compareTo(depredAmount) < 0) {
                if ("5".equals(depreMethodType)) {
                    this.addErrMsg(index, ResManager.loadKDString("预计总工作量不能小于累计工作总量。", "FinCardValidator_32", "fi-fa-business", new Object[0]));
                } else {
                    this.addErrMsg(index, ResManager.loadKDString("预计使用期间不能小于已折旧期间。", "FinCardValidator_33", "fi-fa-business", new Object[0]));
                }
            }
        } else {
            if ("5".equals(depreMethodType)) {
                this.addErrMsg(index, ResManager.loadKDString("请输入预计总工作量。", "FinCardValidator_30", "fi-fa-business", new Object[0]));
            } else {
                this.addErrMsg(index, ResManager.loadKDString("请输入预计使用期间数。", "FinCardValidator_31", "fi-fa-business", new Object[0]));
            }
        }
    }

    /**
     * 校验本年累计折旧
     */
    private void checkDepreAmount(int index, DynamicObject finCard, DynamicObject realCard) {
        // First requires accumulated depreciation at least equal to this year's depreciation.
        // Then, for cards not created by split or dispatch and having a business period, a nonzero
        // yearly amount is refused when the finance date falls inside a first, non-adjustment
        // period of any year of the same period type.
        BigDecimal accum = finCard.getBigDecimal("accumdepre");
        BigDecimal addupYearDepre = finCard.getBigDecimal("addupyeardepre");

        if (accum.compareTo(addupYearDepre) < 0) {
            this.addErrMsg(index, ResManager.loadKDString("本年累计折旧不能大于累计折旧。", "FinCardValidator_38", "fi-fa-opplugin", new Object[0]));
        }
        String sourceFlag = realCard.getString("sourceflag");
        // 资产拆分/移入生成的卡片忽略以下校验
        if (sourceFlag.equals(SourceFlagEnum.SPLIT.name()) || sourceFlag.equals(SourceFlagEnum.DISPATCH.name())) {
            return;
        }
        DynamicObject bizPeriod = finCard.getDynamicObject("bizperiod");
        if (bizPeriod == null) {
            return;
        }
        Date finAccountDate = finCard.getDate("finaccountdate");
        // The business period may lack periodtype, so the full period is reloaded from cache.
        if (!bizPeriod.containsProperty("periodtype")) {
            bizPeriod = BusinessDataServiceHelper.loadSingleFromCache(bizPeriod.getPkValue(), "bd_period");
        }
        long periodType = bizPeriod.getLong("periodtype_id");
        //本年累计折旧不为0
        if (addupYearDepre.compareTo(BigDecimal.ZERO) != 0) {
            // The period list is cached in ThreadCache under a key carrying the period type, so
            // repeated cards of one type on the same thread do not repeat the query.
            DynamicObjectCollection periodColl = (DynamicObjectCollection) ThreadCache.get("checkDepreAmount" + periodType, () -> {
                String selectField = Fa.comma("begindate", "enddate");
                QFilter periodNumberQ = new QFilter("periodnumber", "=", 1);
                QFilter periodTypeQ = new QFilter("periodtype", "=", periodType);
                QFilter adjustPeriodQ = new QFilter("isadjustperiod", "=", false);
                return QueryServiceHelper.query("bd_period", selectField
                        , new QFilter[]{periodNumberQ, periodTypeQ, adjustPeriodQ}, "periodyear DESC");
            }, true);
            boolean isFirstPeriodNumber = false;
            for (DynamicObject period : periodColl) {
                Date beginDate = period.getDate("begindate");
                Date endDate = period.getDate("enddate");
                // Both ends are inclusive: a finance date on the first or last day of a first
                // period matches; for example a date in the middle of period 1 of any year with
                // yearly depreciation 300 is reported.
                if (DateUtil.compareDate(beginDate, finAccountDate) <= 0
                        && DateUtil.compareDate(endDate, finAccountDate) >= 0) {
                    isFirstPeriodNumber = true;
                    break;
                }
            }
            // 入账日期是本年第1期，且本年累计折旧不等于0
            if (isFirstPeriodNumber) {
                this.addErrMsg(index, ResManager.loadKDString("财务卡片入账日期为本年第一期，本年累计折旧必须等于0。", "FinCardValidator_39", "fi-fa-opplugin", new Object[0]));
            }
        }

    }

    /**
     * 当期或后续期间折旧汇总已生成凭证的财务卡片不允许删除。
     */
    private void checkDepreSumHasVoucher4UnAudit() {
        // Checks, in three phases, whether depreciation vouchers exist that block removing the
        // cards. First each card's key is looked up for current vouchers; next, unless an initial
        // card is in the batch, later-period vouchers; last, for orgs with detail vouchers off and
        // multi-voucher summary on, depreciation detail rows linked to the cards by number.
        Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(this.params.size());
        Map<String, Boolean> orgIdDepreUseIdPeriodId2haVoucher = new HashMap<>(16);
        // Period used for each card, recorded in the first phase and reused by the later ones.
        Map<Long, Long> finCardPeriodMap = new HashMap<>(16);
        // Set for the whole batch once any card is initial; it then disables the later-period
        // check for every card and removes the period filter from the detail check.
        boolean isInitialCard = false;
        int i = 0;
        for (FinCardValidatorParam param : params) {
            DynamicObject initFinCard = param.getFinCard();
            Long finCardId = (Long) initFinCard.getPkValue();
            Long periodId = initFinCard.getLong(Fa.id("period"));
            DynamicObject realCard = param.getRealCard();
            // A missing real card is reported through validateMustInput, and processing continues
            // with a null source flag.
            if (realCard == null) {
                this.validateMustInput(i, param);
            }
            String sourceFlag = realCard == null ? null : realCard.getString("sourceflag");
            // 存在初始化卡片时不再校验后续期间凭证
            if (SourceFlagEnum.INITIAL.name().equals(sourceFlag)) {
                isInitialCard = true;
            }
            // 拆分财务卡片，按业务期间校验
            if (SourceFlagEnum.SPLIT.name().equals(sourceFlag)) {
                // Split cards are checked under their business period in place of their period of
                // addition.
                periodId = initFinCard.getLong(Fa.id("bizperiod"));
            }
            finCardPeriodMap.put(finCardId, periodId);

            StringBuilder sb = new StringBuilder();
            sb.append(initFinCard.getLong(Fa.id("org")))
                    .append("_")
                    .append(initFinCard.getLong(Fa.id("depreuse")))
                    .append("_")
                    .append(periodId);
            // 按组织、折旧用途、期间缓存是否存在凭证
            boolean isHasvoucher = false;
            // Cards sharing org, use and period reuse the first answer instead of querying again.
            if (orgIdDepreUseIdPeriodId2haVoucher.get(sb.toString()) != null) {
                isHasvoucher = orgIdDepreUseIdPeriodId2haVoucher.get(sb.toString());
            } else {
                isHasvoucher = FaDepreUtil.hasVoucher(initFinCard.getLong(Fa.id("org"))
                        , initFinCard.getLong(Fa.id("depreuse")), periodId
                        , Boolean.TRUE);
                orgIdDepreUseIdPeriodId2haVoucher.put(sb.toString(), isHasvoucher);
            }

            boolean enableSumMutilVoucher = false;
            Long orgId = initFinCard.getLong(Fa.id("org"));
            if (orgId2SumMutilVou.get(orgId) != null) {
                enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
            } else {
                enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
                orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
            }
            // With the multi-voucher parameter on, this phase adds no message; the detail check in
            // the last phase covers such orgs.
            if (!enableSumMutilVoucher && isHasvoucher) {
                String addErrMsg = ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。",
                        "FaFinCardOperationPlugin_13", "fi-fa-opplugin", new Object[0]);
                this.addErrMsg(i, addErrMsg);
            }
            i++;
        }

        // 检查是否存在折旧明细生成凭证
        Map<Long, Boolean> orgId2GeneraSum = new HashMap<>(16);
        Map<String, Boolean> orgIdDepreUseIdNextPeriodId2haVoucher = new HashMap<>(16);
        // 按组织和折旧用途分组的财务卡片
        Map<String, Map<Integer, DynamicObject>> orgIdDUseId2ExtDataDetal = new HashMap<>(16);
        int j = 0;
        for (FinCardValidatorParam param : params) {
            DynamicObject fin = param.getFinCard();
            Long orgId = fin.getLong(Fa.id("org"));
            Long finCardId = (Long) fin.getPkValue();
            Long periodId = finCardPeriodMap.get(finCardId);

            //如果是初始化卡片不需要校验后续期间凭证，已校验过当前期间的凭证
            if (!isInitialCard) {
                StringBuilder sb = new StringBuilder();
                sb.append(orgId)
                        .append("_")
                        .append(fin.getLong(Fa.id("depreuse")))
                        .append("_")
                        .append(periodId);
                boolean isHasvoucherNextPeriod = false;
                // The memo key is built from the recorded period before any switch below, so later
                // cards with the same key reuse this answer.
                if (orgIdDepreUseIdNextPeriodId2haVoucher.get(sb.toString()) != null) {
                    isHasvoucherNextPeriod = orgIdDepreUseIdNextPeriodId2haVoucher.get(sb.toString());
                } else {
                    DynamicObject assetBook = fin.getDynamicObject("assetbook");
                    // The book reference may lack the enable field, so the full book is reloaded
                    // from cache.
                    if (!assetBook.containsProperty("enable")) {
                        assetBook = BusinessDataServiceHelper.loadSingleFromCache(assetBook.getLong("id"), "fa_assetbook");
                    }
                    boolean isEnable = assetBook.getBoolean("enable");
                    // For a book not enabled, the book's current period replaces the card's period
                    // in the lookup.
                    if (!isEnable) {
                        periodId = assetBook.getLong(Fa.id("curperiod"));
                    }
                    isHasvoucherNextPeriod = FaDepreUtil.hasVoucher(fin.getLong(Fa.id("org")),
                            fin.getLong(Fa.id("depreuse")),
                            periodId, Boolean.FALSE);
                    orgIdDepreUseIdNextPeriodId2haVoucher.put(sb.toString(), isHasvoucherNextPeriod);
                }
                if (isHasvoucherNextPeriod) {
                    this.addErrMsg(j, ResManager.loadKDString("后续期间折旧汇总已生成凭证，操作失败。",
                            "FaFinCardOperationPlugin_14", "fi-fa-opplugin", new Object[0]));
                }

            }

            Boolean generaSum;
            if (orgId2GeneraSum.get(orgId) != null) {
                generaSum = orgId2GeneraSum.get(orgId);
            } else {
                // Whether the org uses depreciation detail vouchers, read once per org for this
                // call.
                generaSum = SystemParamHelper.getBooleanParam("isuse_depredetail", orgId, false);
                orgId2GeneraSum.put(orgId, generaSum);
            }

            boolean enableSumMutilVoucher = false;
            if (orgId2SumMutilVou.get(orgId) != null) {
                enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
            } else {
                enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
                orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
            }
            // 当不启用生成折旧明细凭证且启用了多折旧凭证时，需要判断是否存在多折旧子表
            if (!generaSum && enableSumMutilVoucher) {
                String orgIdDepreUseIdKey = orgId + "_" + fin.getLong(Fa.id("depreuse"));
                Map<Integer, DynamicObject> extDataEntity = orgIdDUseId2ExtDataDetal.get(orgIdDepreUseIdKey);
                if (extDataEntity == null) {
                    extDataEntity = new HashMap<>(16);
                    orgIdDUseId2ExtDataDetal.put(orgIdDepreUseIdKey, extDataEntity);
                }
                extDataEntity.put(j, fin);
            }
            j++;
        }
        // 根据组织、折旧用途查询财务卡片编号，再查询折旧明细，判断是否存在凭证
        Set<String> hasVouNumberSet = new HashSet<>(orgIdDUseId2ExtDataDetal.size(), 1);
        for (Map.Entry<String, Map<Integer, DynamicObject>> entry : orgIdDUseId2ExtDataDetal.entrySet()) {
            Map<Integer, DynamicObject> extList = entry.getValue();
            Long orgId = null;
            Long depreuseId = null;
            Long periodId = null;
            List<String> numberList = new ArrayList<>(extList.size());
            for (DynamicObject fin : extList.values()) {
                numberList.add(fin.getString("number"));
                Long finCardId = (Long) fin.getPkValue();
                // Org, use and period are taken from the first card iterated in the group, so the
                // whole group is checked under that one period.
                if (orgId == null) {
                    orgId = fin.getLong(Fa.id("org"));
                }
                if (depreuseId == null) {
                    depreuseId = fin.getLong(Fa.id("depreuse"));
                }
                if (periodId == null) {
                    periodId = finCardPeriodMap.get(finCardId);
                }
            }
            SqlBuilder sbSql = new SqlBuilder();
            // Resolves the group's card numbers to stored finance card ids within the same org and
            // use.
            sbSql.append("SELECT fid id, fnumber number FROM T_FA_CARD_FIN WHERE ");
            sbSql.appendIn(" fnumber ", numberList.toArray());
            sbSql.append(" and forg = ? ", orgId);
            sbSql.append(" and fdepreuseid = ? ", depreuseId);
            Map<Long, String> finId2number = new HashMap<>(extList.size(), 1);
            try (DataSet finDS = this.getDataSet("queryNumberByOrgDepreUseid", FaConstants.faDBRoute, sbSql)) {
                for (Row row : finDS) {
                    finId2number.put(row.getLong("id"), row.getString("number"));
                }
            }

            // With an initial card in the batch the period is passed as null; an empty result
            // means no voucher and the group is skipped.
            Set<Long> voucherIds = FaDepreUtil.getVoucherIds(orgId, depreuseId, isInitialCard ? null : periodId);
            if (CollectionUtils.isEmpty(voucherIds)) {
                continue;
            }

            SqlBuilder sbSqlDetail = new SqlBuilder();
            sbSqlDetail.append("SELECT ffincardid fincardid FROM t_fa_depredetailentry WHERE ");
            sbSqlDetail.appendIn(" fid ", voucherIds.toArray());
            sbSqlDetail.append(" and forgid = ? ", orgId);
            sbSqlDetail.append(" and fdepreuseid = ? ", depreuseId);
            // Detail rows are restricted to the vouchers found and to the ids resolved above, then
            // mapped back to card numbers.
            sbSqlDetail.appendIn(" and ffincardid  ", finId2number.keySet().toArray());

            try (DataSet detailDS = this.getDataSet("queryFincardidInfa_depredetailentry", FaConstants.faDBRoute, sbSqlDetail)) {
                for (Row row : detailDS) {
                    Long fincardid = row.getLong("fincardid");
                    String number = finId2number.get(fincardid);
                    hasVouNumberSet.add(number);
                }
            }
        }

        // Reports each grouped card whose number was found, placing the number in the message
        // under the card's batch index.
        for (Map<Integer, DynamicObject> edeList : orgIdDUseId2ExtDataDetal.values()) {
            for (Map.Entry<Integer, DynamicObject> ede : edeList.entrySet()) {
                DynamicObject fin = ede.getValue();
                Integer index = ede.getKey();
                String number = fin.getString("number");
                if (hasVouNumberSet.contains(number)) {
                    this.addErrMsg(index, String.format(ResManager.loadKDString("(%1$s)当期或后续期间折旧汇总已生成凭证，操作失败",
                            "FaFinCardOperationPlugin_14", "fi-fa-opplugin", new Object[0]), number));
                }
            }
        }

    }

    /**
     * 校验当期或后续期间折旧汇总是否已生成凭证
     */
    private void checkDepreSumHasVoucher() {
        // Maps each depreciation summary id to its book, gathered for cards of orgs with the
        // multi-voucher parameter off; summaries of the card's book in its period or any period
        // with a higher id are included.
        Map<Long, Long> depreSumMap = new HashMap<>(this.params.size());
        Map<Long, Boolean> orgId2SumMutilVou = new HashMap<>(this.params.size());
        for (FinCardValidatorParam param : this.params) {
            boolean enableSumMutilVoucher = false;
            DynamicObject finCard = param.getFinCard();
            Long orgId = finCard.getLong(Fa.id("org"));
            if (orgId2SumMutilVou.get(orgId) != null) {
                enableSumMutilVoucher = orgId2SumMutilVou.get(orgId);
            } else {
                enableSumMutilVoucher = SystemParamHelper.getBooleanParam("enable_sum_mutil_voucher", orgId, false);
                orgId2SumMutilVou.put(orgId, enableSumMutilVoucher);
            }
            // 启用多凭证汇总的组织跳过
            if (enableSumMutilVoucher) {
                continue;
            }
            long assetBookId = finCard.getLong(Fa.id("assetbook"));
            long periodId = finCard.getLong(Fa.id("period"));
            QFilter[] filters = new QFilter[]{
                    new QFilter("assetbook", "=", assetBookId),
                    new QFilter("period", ">=", periodId)
            };
            String selectFields = Fa.comma("id", "assetbook");
            DynamicObjectCollection depreSumList = QueryServiceHelper.query("fa_depre_sum", selectFields, filters);

            for (DynamicObject depreSum : depreSumList) {
                depreSumMap.put(depreSum.getLong("id"), depreSum.getLong("assetbook"));
            }
        }
        // All summaries are checked for vouchers in one call.
        List<Object> depreSumIds = Arrays.asList(depreSumMap.keySet().toArray());

        Set<Long> hasVoucher = FaDepreUtil.hasVoucher(depreSumIds, "fa_depre_sum");
        // Each summary that has a voucher is mapped back to its book, so the final test is per
        // book.
        Set<Long> hasVoucherBookSet = hasVoucher.stream().map(depreSumMap::get).collect(Collectors.toSet());
        for (int i = 0; i < this.params.size(); i++) {
            FinCardValidatorParam param = this.params.get(i);
            DynamicObject finCard = param.getFinCard();

            long assetBookId = finCard.getLong(Fa.id("assetbook"));
            // Every card whose book owns at least one such summary is reported, whatever its own
            // period.
            if (hasVoucherBookSet.contains(assetBookId)) {
                this.addErrMsg(i, ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。"
                        , "FinCardValidator_34", "fi-fa-business", new Object[0]));
            }
        }

    }

    /**
     * 检查财务卡片是否已生成凭证
     */
    private void checkFinCardHasVoucher() {
        // Collects every card id, asks once which of them already have vouchers, then reports
        // those cards by index.
        List<Object> finCardIdList = new ArrayList<>(this.params.size());
        for (FinCardValidatorParam param : this.params) {
            DynamicObject finCard = param.getFinCard();
            long finCardId = finCard.getLong("id");
            finCardIdList.add(finCardId);
        }
        Set<Long> hasVoucherFinCardIdSet = FaDepreUtil.hasVoucher(finCardIdList, "fa_card_fin");

        for (int i = 0; i < this.params.size(); i++) {
            FinCardValidatorParam param = this.params.get(i);
            DynamicObject finCard = param.getFinCard();

            long finCardId = finCard.getLong("id");
            if (hasVoucherFinCardIdSet.contains(finCardId)) {
                this.addErrMsg(i, ResManager.loadKDString("财务卡片已生成凭证，操作失败。"
                        , "FinCardValidator_47", "fi-fa-business", new Object[0]));
            }
        }
    }

    private Optional<String> checkFutureBiz(FinCardValidatorParam pram) {
        // Looks for later business on the real card and every real card sharing its masterid,
        // within the finance card's org, and returns the checker's text when any is found.
        DynamicObject realCard = pram.getRealCard();
        DynamicObject finCard = pram.getFinCard();

        // Only ids are loaded; the keys of the returned map form the pk set passed to the checker.
        Map<Object, DynamicObject> realCards = BusinessDataServiceHelper.loadFromCache("fa_card_real", "id"
                , new QFilter[]{new QFilter("masterid", "=", realCard.getLong("masterid"))});
        Set<Object> realCardPkSet = realCards.keySet();

        Object orgId = finCard.get("org.id");
        return new FutureBizChecker(null, orgId, realCardPkSet, null).check();
    }

    private boolean existLeaseChangeBill(FinCardValidatorParam param) {
        // Only cards whose real card came from a lease contract or an initial lease contract are
        // checked; for those, the source contract id is tested for a later lease change bill.
        DynamicObject realCard = param.getRealCard();
        String srcBillEntityName = realCard.getString("srcbillentityname");
        if (!"fa_lease_contract".equals(srcBillEntityName) &&
                !"fa_lease_contract_init".equals(srcBillEntityName)) {
            return false;
        }

        long srcBillId = realCard.getLong("srcbillid");
        return LeaseFutureBizChecker.existFutureLeaseChangeBill(null, srcBillId, null);
    }

    /**
     * 账簿启用期间为1期时，校验本年累计折旧
     */
    private void checkInitBizPeriod(int i, FinCardValidatorParam param) {
        // Refuses a nonzero yearly depreciation when the book's start period is period number 1;
        // for example a start period numbered 1 with yearly depreciation 200 is reported, and zero
        // passes.
        DynamicObject finCard = param.getFinCard();
        long assetBookId = finCard.getLong(Fa.id("assetbook"));
        Map<Object, DynamicObject> assetBookCache = this.getAssetBookCache();
        DynamicObject assetBook = assetBookCache.get(assetBookId);
        BigDecimal addUpYearDepre = finCard.getBigDecimal("addupyeardepre");
        //账簿启用期间为1期时，不允许录入本年累计折旧
        DynamicObject enablePeriod = assetBook.getDynamicObject("startperiod");
        // The start period id is turned into its period number through PeriodUtil.
        Long periodId = (Long) enablePeriod.getPkValue();
        int periodNumber = PeriodUtil.getPeriodNumberById(periodId);
        //当前账簿启用期间，并且本年累计折旧金额不为0，则不允许保存,提示不允许录入本年累计折旧
        if (periodNumber == 1 && addUpYearDepre.compareTo(BigDecimal.ZERO) != 0) {
            this.addErrMsg(i, ResManager.loadKDString("账簿启用期间为1期时，不允许录入本年累计折旧", "FaInitFinCardSaveOp_10",
                    "fi-fa-formplugin", new Object[0]));
        }
    }

    /**
     * 初始化卡片的财务入账日期应晚于实物卡片启用日期，且早于资产账簿启用期间的开始时间
     */
    private void checkRealFinDate(int i, FinCardValidatorParam pram) {
        // For initial cards, the finance date must not be earlier than the real card's start date
        // and must be strictly earlier than the begin date of the book's start period; a missing
        // finance date skips both checks.
        DynamicObject initCard = pram.getFinCard();
        DynamicObject realCard = pram.getRealCard();
        long bookId = initCard.getLong(Fa.id("assetbook"));
        Map<Object, DynamicObject> bookCache = this.getAssetBookCache();
        DynamicObject assetBook = bookCache.get(bookId);
        Date finRecordingPeriod = initCard.getDate("finaccountdate");
        Date realRecordingPeriod = realCard.getDate("realaccountdate");

        // Begin date of the book's start period, memoised per period.
        Date enableStartPeriod = this.getTypePeriodStartDate(initCard, assetBook);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (finRecordingPeriod != null) {
            if (DateUtil.compareDate(finRecordingPeriod, realRecordingPeriod) < 0) {
                this.addErrMsg(i, String.format(ResManager.loadKDString("财务入账日期(%1$s)应晚于实物卡片启用日期(%2$s)", "FaInitFinCardSaveOp_14",
                                "fi-fa-opplugin", new Object[0])
                        , dateFormat.format(finRecordingPeriod), dateFormat.format(realRecordingPeriod)));
            }
            // A result of zero or more means the finance date is on or after the begin date, so a
            // date equal to the begin date is already refused.
            if (DateUtil.compareDate(enableStartPeriod, finRecordingPeriod) <= 0) {
                this.addErrMsg(i, String.format(ResManager.loadKDString("财务入账日期(%1$s)应早于资产账簿启用期间的开始时间(%2$s)",
                                "FaInitFinCardSaveOp_16", "fi-fa-opplugin", new Object[0])
                        , dateFormat.format(finRecordingPeriod), dateFormat.format(enableStartPeriod)));
            }
        }
    }

    private Set<Long> getHasOtherBookOrgIds() {
        // Orgs that own any book not marked as main book among the books loaded for the batch.
        Set<Long> hasOtherBookOrgIds = new HashSet<>(16);
        for (DynamicObject book : this.getAssetBookCache().values()) {
            boolean isMainBook = book.getBoolean("ismainbook");
            if (!isMainBook) {
                hasOtherBookOrgIds.add(book.getLong(Fa.id("org")));
            }
        }
        return hasOtherBookOrgIds;
    }

    private Map<Object, DynamicObject> getAssetBookCache() {
        // Loaded once per validator; later calls return the same map.
        if (this.assetBookCache != null) {
            return this.assetBookCache;
        }

        // Books are loaded for every org of the batch, so the map also holds books that no card
        // references directly.
        Set<Long> orgIdSet = new HashSet<>(this.params.size());
        for (FinCardValidatorParam param : this.params) {
            DynamicObject finCard = param.getFinCard();
            long orgId = finCard.getLong(Fa.id("org"));
            orgIdSet.add(orgId);
        }

        this.assetBookCache = BusinessDataServiceHelper.loadFromCache("fa_assetbook"
                , new QFilter("org", "in", orgIdSet).toArray());
        return assetBookCache;
    }

    private Map<Object, List<Tuple<String, DynamicObject>>> getAssetPolicyCache() {
        // Loaded once per validator; later calls return the same map.
        if (this.assetPolicyCache != null) {
            return assetPolicyCache;
        }

        // Policies are loaded for the distinct books referenced by the cards.
        Set<Long> assetBookIdSet = new HashSet<>(this.params.size());
        for (FinCardValidatorParam param : this.params) {
            DynamicObject finCard = param.getFinCard();
            long bookId = finCard.getLong(Fa.id("assetbook"));
            assetBookIdSet.add(bookId);
        }

        this.assetPolicyCache = AssetPolicyUtil.getAssetPolicyInfoByBookIds(new ArrayList<>(assetBookIdSet));
        return this.assetPolicyCache;
    }

    private DynamicObject getAssetPolicyCacheRow(int index, FinCardValidatorParam param) {
        // Resolves the policy row for a card: the book gives its depreciation system, the policy
        // entries of that system are matched by category long number. A missing book or category
        // returns null silently; a zero system id or an unknown system adds a message and returns
        // null.
        DynamicObject finCard = param.getFinCard();

        Map<Object, DynamicObject> bookCache = this.getAssetBookCache();
        Long assetBookId = finCard.getLong(Fa.id("assetbook"));
        DynamicObject assetBook = bookCache.get(assetBookId);

        DynamicObject assetCat = this.getAssetCatFromFinCard(param);
        if (assetBook == null || assetCat == null) {
            return null;
        }

        long depreSystemId = assetBook.getLong(Fa.id("depresystem"));
        // Zero is the id of an empty book reference, meaning no policy is linked.
        if (depreSystemId == 0) {
            this.addErrMsg(index, ResManager.loadKDString("资产账簿未关联资产政策。", "FinCardValidator_35", "fi-fa-business", new Object[0]));
            return null;
        }

        List<Tuple<String, DynamicObject>> assetPolicyEntry = this.getAssetPolicyCache().get(depreSystemId);
        if (assetPolicyEntry == null) {
            this.addErrMsg(index, ResManager.loadKDString("未找到资产账簿对应的资产政策，资产账簿关联的资产政策可能被删除了。", "FinCardValidator_36", "fi-fa-business", new Object[0]));
            return null;
        }

        String assetCatLongNumber = assetCat.getString("longnumber");
        // The row is chosen by the category's long number within the system's entries.
        return AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(assetCatLongNumber, assetPolicyEntry);
    }

    private DynamicObject getAssetCatFromFinCard(FinCardValidatorParam param) {
        // Reads assetcat only; asset cards whose assetcat is empty take the real card's category
        // when a real card exists.
        DynamicObject finCard = param.getFinCard();

        DynamicObject assetCat = finCard.getDynamicObject("assetcat");
        if (assetCat == null && this.isAssetCard) {
            DynamicObject realCard = param.getRealCard();
            if (realCard != null) {
                assetCat = realCard.getDynamicObject("assetcat");
            }
        }
        return assetCat;
    }

    private void addErrMsg(int index, String msg) {
        // The message list for an index is created on the first message, so indexes without errors
        // never appear in the map.
        List<String> msgList = errorInfo.computeIfAbsent(index, v -> new ArrayList<>());
        msgList.add(msg);
    }

    protected void checkUpdateFinCard4LeaseContract(int index, FinCardValidatorParam param) {
        // Guards cards created by lease-contract push-down. A stored card is compared with its
        // database row: initial lease contract cards may not change original value, usage,
        // depreciated amount, accumulated or yearly depreciation, or use, while lease contract
        // cards may not change original value, usage or use. A new card with either flag is
        // refused.
        DynamicObject finCard = param.getFinCard();
        DynamicObject realCard = param.getRealCard();
        boolean fromDatabase = finCard.getDataEntityState().getFromDatabase();
        // A missing real card gives an empty flag, so neither lease rule applies.
        Object realCardSourceFlag = null == realCard ? "" : realCard.get("sourceflag");
        if (fromDatabase) {
            if (SourceFlagEnum.INITLEASECONTRACT.name().equals(realCardSourceFlag)
                    || SourceFlagEnum.LEASECONTRACT.name().equals(realCardSourceFlag)) {
                long finCardId = finCard.getLong("id");
                // Fa.dot joins the path to the depreciation use id so it can be read from the
                // stored row.
                String queryField = String.join(",", "originalval", "preusingamount", "depredamount", "accumdepre", "addupyeardepre", Fa.dot("depreuse", "id"));
                // The stored row is read by the card id, so each field below is compared with what
                // is stored.
                DynamicObject finCardByData = QueryServiceHelper.queryOne("fa_card_fin", queryField, new QFilter[]{new QFilter("id", "=", finCardId)});

                if (SourceFlagEnum.INITLEASECONTRACT.name().equals(realCardSourceFlag)) {
                    if ((finCardByData.getBigDecimal("originalval")).compareTo(finCard.getBigDecimal("originalval")) != 0) {
                        this.addErrMsg(index, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片资产原值不能修改", "FinCardImportHandler_13", "fi-fa-formplugin", new Object[0]));
                    }
                    if ((finCardByData.getBigDecimal("preusingamount")).compareTo(finCard.getBigDecimal("preusingamount")) != 0) {
                        this.addErrMsg(index, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片预计使用期间不能修改", "FinCardImportHandler_14", "fi-fa-formplugin", new Object[0]));
                    }
                    if ((finCardByData.getBigDecimal("depredamount")).compareTo(finCard.getBigDecimal("depredamount")) != 0) {
                        this.addErrMsg(index, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片已折旧期间不能修改", "FinCardImportHandler_15", "fi-fa-formplugin", new Object[0]));
                    }
                    if ((finCardByData.getBigDecimal("accumdepre")).compareTo(finCard.getBigDecimal("accumdepre")) != 0) {
                        this.addErrMsg(index, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片累计折旧不能修改", "FinCardImportHandler_16", "fi-fa-formplugin", new Object[0]));
                    }
                    if ((finCardByData.getBigDecimal("addupyeardepre")).compareTo(finCard.getBigDecimal("addupyeardepre")) != 0) {
                        this.addErrMsg(index, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片本年累计折旧不能修改", "FinCardImportHandler_17", "fi-fa-formplugin", new Object[0]));
                    }
                    if (finCardByData.getLong(Fa.dot("depreuse", "id")) != finCard.getLong(Fa.dot("depreuse", "id"))) {
                        this.addErrMsg(index, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片折旧用途不能修改", "FinCardImportHandler_18", "fi-fa-formplugin", new Object[0]));
                    }
                } else {
                    if ((finCardByData.getBigDecimal("originalval")).compareTo(finCard.getBigDecimal("originalval")) != 0) {
                        this.addErrMsg(index, ResManager.loadKDString("租赁合同下推的财务卡片资产原值不能修改", "FinCardImportHandler_19", "fi-fa-formplugin", new Object[0]));
                    }
                    if ((finCardByData.getBigDecimal("preusingamount")).compareTo(finCard.getBigDecimal("preusingamount")) != 0) {
                        this.addErrMsg(index, ResManager.loadKDString("租赁合同下推的财务卡片预计使用期间不能修改", "FinCardImportHandler_20", "fi-fa-formplugin", new Object[0]));
                    }
                    if (finCardByData.getLong(Fa.dot("depreuse", "id")) != finCard.getLong(Fa.dot("depreuse", "id"))) {
                        this.addErrMsg(index, ResManager.loadKDString("租赁合同下推的财务卡片折旧用途不能修改", "FinCardImportHandler_21", "fi-fa-formplugin", new Object[0]));
                    }
                }
            }
        } else {
            // New cards of these sources cannot be added directly; each flag has its own message.
            if (SourceFlagEnum.INITLEASECONTRACT.name().equals(realCardSourceFlag)) {
                this.addErrMsg(index, ResManager.loadKDString("初始化租赁合同下推的初始化财务卡片不能通过新增引入，请在初始化实物卡片中下推生成", "FinCardImportHandler_22", "fi-fa-formplugin", new Object[0]));
            } else if (SourceFlagEnum.LEASECONTRACT.name().equals(realCardSourceFlag)) {
                this.addErrMsg(index, ResManager.loadKDString("租赁合同下推的财务卡片不能通过新增引入", "FinCardImportHandler_23", "fi-fa-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 获取账簿启用期间的开始日期
     */
    private Date getTypePeriodStartDate(DynamicObject finCard, DynamicObject assetBook) {
        // Returns the begin date of the book's start period, or null when the card is null, the
        // book has no start period or the period is not found; found dates are cached.
        if (finCard == null) {
            return null;
        }
        DynamicObject enablePeriod = assetBook.getDynamicObject("startperiod");
        if (enablePeriod == null) {
            return null;
        }
        Object enablePeriodPk = enablePeriod.getPkValue();
        Date enableDate = this.enablePeriodMapCache.get(enablePeriodPk);
        if (enableDate != null) {
            return enableDate;
        }
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(enablePeriodPk, "bd_period");
        if (period == null) {
            return null;
        }
        enableDate = period.getDate("begindate");
        this.enablePeriodMapCache.put(enablePeriodPk, enableDate);
        return enableDate;
    }

    /**
     * Runs the SQL on the given route; callers close the DataSet through try-with-resources.
     */
    private DataSet getDataSet(String algoKey, DBRoute dbRoute, SqlBuilder sql) {
        return DB.queryDataSet(algoKey, dbRoute, sql);
    }


}
