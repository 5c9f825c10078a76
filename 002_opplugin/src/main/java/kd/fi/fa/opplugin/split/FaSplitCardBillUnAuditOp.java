/*
 * Reverses the audit of asset split bills by putting split-source cards back to their recorded
 * pre-split values and removing the cards the split created. beginOperationTransaction groups the
 * bills by org_id and hands each group to beginOperationTransaction_oneOrg. That method walks
 * every before-split row of every bill. For each row it calls the financial card DAO's restoreCard
 * with unFinSplitCardHandle as callback, lets unRealSplitCard reset the real card and collect the
 * ids of new cards, then saves the bill. Only after all bills are saved does it remove
 * dynamic-property rows, delete the created financial and real cards, recycle their codes, restore
 * the backed-up real cards and deduct the depreciation split sums.
 */
package kd.fi.fa.opplugin.split;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.coderule.CodeRuleService;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.IFaRealCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaCodeRulerUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaOperateLogUtil;
import kd.fi.fa.business.utils.FaShareOpUtils;
import kd.fi.fa.common.util.Fa;

public class FaSplitCardBillUnAuditOp extends AbstractOperationServicePlugIn {
    /**
     * Financial card fields handed to restoreCard along with unFinSplitCardHandle; that handler
     * reads or sets every field listed here, so keep this list in step with the fields it touches.
     */
    private static final String[] SELECTOR = {
            "id",
            "originalval",
            "accumdepre",
            "addupyeardepre",
            "decval",
            "preresidualval",
            "networth",
            "netamount",
            "originalamount",
            "incometax",
            "monthorigvalchg",
            "yearorigvalchg",
            "monthdepre",
            "monthdeprechg",
            "isneeddepre",
            "depredamount",
            "bizperiod",
            "org",
            "depreuse",
            "addidepreamount",
    };

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("billno");
        fieldKeys.add("splitperiod");
        fieldKeys.add("billstatus");
        fieldKeys.add("splittype");
        fieldKeys.add("splitdate");
        fieldKeys.add("split_realcard");
        // 资产拆分卡片
        fieldKeys.add("assetsplitentry");
        fieldKeys.add("createtime");// 创建时间
        fieldKeys.add("modifytime");// 修改时间
        fieldKeys.add(Fa.dot("assetsplitentry", "realcard"));// 拆分前资产
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_assetamount"));// 拆分前资产数量
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_fincard"));// 拆分前财务卡片
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_originalval"));// 拆分前原值
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_accumdepre"));// 拆分前累计折旧
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_addupyeardepre"));// 拆分前本年累计折旧
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_decval"));// 拆分前累计减值准备
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_preresidualval"));// 拆分前预计残值
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_networth"));// 拆分前净值
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_netamount"));// 拆分前净额
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_originalamount"));
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_incometax"));// 拆分前所得税
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_monthorigvalchg"));// 拆分前本月原值变动
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_yearorigvalchg"));// 拆分前本年原值变动
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_monthdepre"));// 拆分前月折旧额
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_monthdeprechg"));// 拆分前月折旧额变动
        fieldKeys.add(Fa.dot("assetsplitentry", "bef_bakrealcard"));// 拆分前资产备份

        // 拆分子单据体
        fieldKeys.add("subassetsplitentry");
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_realcard"));//拆分后资产
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_cardnumber"));//拆分后资产编号
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_cardbillno"));//拆分后资产编码
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_unit"));//拆分后资产单位
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_fincard"));//拆分后财务卡片
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_basecurrency"));//拆分后资产本位币
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_assetamount"));//拆分后资产数量
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_originalval"));//拆分后原值
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_accumdepre"));//拆分后累计折旧
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_addupyeardepre"));//拆分后本年累计折旧
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_decval"));//拆分后减值准备
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_preresidualval"));//拆分后预计残值
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_networth"));//拆分后净值
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_netamount"));//拆分后净额
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_originalamount"));
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_incometax"));//拆分后所得税
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_monthorigvalchg"));//拆分后本月原值变动
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_yearorigvalchg"));//拆分后本年原值变动
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_monthdepre"));//拆分后月折旧额
        fieldKeys.add(Fa.dot("subassetsplitentry", "aft_monthdeprechg"));//拆分后月折旧额变动
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Pre-checks are left to FaSplitCardBillUnAuditValidator; the only check this class makes
        // itself is the asset book lookup in beginOperationTransaction_oneOrg.
        e.addValidator(new FaSplitCardBillUnAuditValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 拆分单据按组织分组处理
        final Map<Long, List<DynamicObject>> group = Stream.of(e.getDataEntities())
                .collect(Collectors.groupingBy(v -> v.getLong("org_id")));
        // Each org gets its own pass because the asset books, their current period and the
        // code-rule recycling all depend on the org id; for example, bills from two orgs lead to
        // two calls, each with only that org's bills.
        for (final Map.Entry<Long, List<DynamicObject>> entry : group.entrySet()) {
            beginOperationTransaction_oneOrg(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Works in two phases. The first restores cards and saves each bill row by row. The second
     * deletes and restores cards in bulk, using the ids gathered in billIds, realIdCreatedBySplit,
     * bakRealIds and befAndAftMap during the first phase. Throws KDBizException when a
     * before-split financial card's asset book is not among this org's books.
     */
    private void beginOperationTransaction_oneOrg(final long orgId, final List<DynamicObject> bills) {
        // 单据ID集合
        final Set<Object> billIds = new HashSet<>(bills.size());
        // 拆分生成的实物卡片ID集合
        Set<Long> realIdCreatedBySplit = new HashSet<>();
        // Maps each backed-up real card id to the before-split real card id of the same row;
        // restoreCards receives it with bakRealIds at the end.
        Map<Object, Object> befAndAftMap = new HashMap<>();
        List<Object> bakRealIds = new ArrayList<>();
        // DAO实例化
        final IFaFinCardDao finDao = FaFinCardDaoFactory.getInstance();
        // 查询当前组织下所有账簿
        final DynamicObjectCollection books = FaBizUtils.getAsstBookFieldsByOrg(orgId, Fa.comma("id", "depreuse", "curperiod"));
        // Indexes the org's books by id so each row can find its book's current period and
        // depreciation use in one lookup.
        final Map<Long /*账簿ID*/, DynamicObject /*账簿*/> bookMap = new HashMap<>(4);
        for (final DynamicObject book : books) {
            bookMap.put(book.getLong("id"), book);
        }
        // 拆分单
        for (final DynamicObject bill : bills) {
            billIds.add(bill.getPkValue());

            FaModiRealStatsUtils.update_splitbill_bizStatus(bill, BizStatusEnum.SPLIT, BizStatusEnum.READY);

            final DynamicObjectCollection befRowDys = bill.getDynamicObjectCollection("assetsplitentry");
            for (DynamicObject befRowDy : befRowDys) {
                final DynamicObject befBakRealDy = befRowDy.getDynamicObject("bef_bakrealcard");
                final DynamicObject befBakFinDy = befRowDy.getDynamicObject("bef_fincard");
                //不存在实物卡片备份不处理
                if (befBakRealDy == null) {
                    //未生成新卡片以及财务卡片，不存在需要还原卡片的过程
                    continue;
                }
                // The backup id is recorded before the financial-card check. A row with a backup
                // but no before-split financial card therefore still has its real card restored at
                // the end. Such a row skips the financial restore, unRealSplitCard and the
                // clearing of its backup reference.
                final Long bakRealId = befRowDy.getLong("bef_bakrealcard_id");
                bakRealIds.add(bakRealId);
                befAndAftMap.put(bakRealId, befRowDy.getLong("realcard_id"));
                //没有拆分前财务卡片不处理
                if (befBakFinDy == null) {
                    continue;
                }
                // The book comes from the before-split financial card's own asset book, not from
                // the bill. A card whose book is missing from bookMap stops the whole operation
                // with the exception below, before restoreCard is reached.
                final long assetBookId = befBakFinDy.getDynamicObject("assetbook").getLong("id");
                final DynamicObject book = bookMap.get(assetBookId);
                if (book == null) {
                    throw new KDBizException(ResManager.loadKDString("拆分卡片数据异常，请检查！", "FaSplitCardBillUnAuditOp_3", "fi-fa-opplugin", new Object[0]));
                }
                //还原原始拆分卡片信息
                finDao.restoreCard(book.getLong("curperiod"), book.getLong("depreuse"), new Object[]{befRowDy.getLong("realcard_id")}, befFinDy -> this.unFinSplitCardHandle(befRowDy, befFinDy), SELECTOR);

                //处理实物卡片 （将拆分参数表的记录数直接清理）
                realIdCreatedBySplit.addAll(unRealSplitCard(befRowDy));
                // 将备份卡片ID清空
                befRowDy.set("bef_bakrealcard_id", 0);
                befRowDy.set("bef_bakrealcard", null);
            }
            //保存财务拆分单，清空备份卡片ID
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }

        // 删除单据动态属性
        DeleteServiceHelper.delete("fa_card_dynamic", new QFilter[]{new QFilter("entityname", "=", "fa_assetsplitbill"), new QFilter("changebillid", "in", billIds)});

        //删除本次拆分产生的卡片，并收回编码资源
        final IFaRealCardDao realDao = FaRealCardDaoFactory.getInstance();
        //需要释放的财务卡片信息
        final DynamicObject[] finDynamics = finDao.query(
                new QFilter("realcard.masterid", "in", realIdCreatedBySplit));
        //共享机制-释放
        FaShareOpUtils.deleteFaShare(Arrays.asList(finDynamics), "fa_card_fin");
        // 记录删除财务卡片日志
        FaOperateLogUtil.addLog("fa_card_fin", null, ResManager.loadKDString("删除", "FaSplitCardBillUnAuditOp_0", "fi-fa-opplugin", new Object[0]),
                String.format(ResManager.loadKDString("删除财务卡片，编号为：%s", "FaSplitCardBillUnAuditOp_1", "fi-fa-opplugin", new Object[0]),
                        Arrays.stream(finDynamics)
                                .map(dyn -> dyn.getString("number"))
                                .collect(Collectors.joining(","))));

        // 按照拆分前卡片，删除拆分后卡片
        finDao.delete(new QFilter("realcard.masterid", "in", realIdCreatedBySplit));

        //需要释放的实物卡片信息
        final DynamicObject[] realDynamics = realDao.query(
                new QFilter("id", "in", realIdCreatedBySplit.toArray()));
        //共享机制-释放
        FaShareOpUtils.deleteFaShare(Arrays.asList(realDynamics), "fa_card_real");
        // Codes are recycled while the records are still loaded, before realDao.delete below. Each
        // card has dealBillNo applied before its billno is returned and dealNumber applied before
        // its number is returned, and the org id is passed as a string.
        for (DynamicObject dataEntity : realDynamics) {
            final CodeRuleService instance = CodeRuleService.getInstance(dataEntity, orgId + "");
            FaCodeRulerUtils.dealBillNo(dataEntity);
            instance.recycleNumber("fa_card_real", dataEntity, orgId + "", dataEntity.getString("billno"));

            FaCodeRulerUtils.dealNumber(dataEntity);
            instance.recycleNumber("fa_card_real", dataEntity, orgId + "", dataEntity.getString("number"));
        }
        // 记录删除实物卡片日志
        FaOperateLogUtil.addLog("fa_card_real", null, ResManager.loadKDString("删除", "FaSplitCardBillUnAuditOp_0", "fi-fa-opplugin", new Object[0]),
                String.format(ResManager.loadKDString("删除实物卡片，编号为：%s", "FaSplitCardBillUnAuditOp_2", "fi-fa-opplugin", new Object[0]),
                        Arrays.stream(realDynamics).map(dyn -> dyn.getString("number")).collect(Collectors.joining(","))));
        // Financial cards were already deleted by realcard.masterid before this delete of the real
        // cards. Backed-up real cards are restored only after that, using befAndAftMap to pair
        // each backup with its before-split card. DepreSplitSum then works on finDynamics, the
        // financial cards read before their deletion, which is why that query comes ahead of
        // finDao.delete.
        realDao.delete(realIdCreatedBySplit.toArray());
        //删除后还原拆分时删除的实物卡片
        realDao.restoreCards(bakRealIds.toArray(), befAndAftMap, BizStatusEnum.SPLIT, null);

        //还原拆分时的折旧拆分
        new DepreSplitSum().deduct(finDynamics,true,false);
    }

    /**
     * 处理独立拆分卡片
     */
    private void unFinSplitCardHandle(final DynamicObject befRowDy, DynamicObject befFinDy) {
        // 清除拆分后分录中新生成的财务卡片引用
        final long befFinId = befRowDy.getLong("bef_fincard_id");
        // After-split rows whose financial card differs from the before-split card lose their
        // reference; a row still holding the original card id keeps it. A row with no card counts
        // as id 0 and is cleared unless the before-split id is also 0.
        final DynamicObjectCollection aftRowDys = befRowDy.getDynamicObjectCollection("subassetsplitentry");
        for (DynamicObject aftRowDy : aftRowDys) {
            final DynamicObject aftFinDy = aftRowDy.getDynamicObject("aft_fincard");
            long aftFinId = aftFinDy == null ? 0 : aftFinDy.getLong("id");
            if (befFinId != aftFinId) {
                aftRowDy.set("aft_fincard_id", 0);
                aftRowDy.set("aft_fincard", null);
            }
        }

        // The values written back come from the bef_* snapshot on the split row, not from the
        // card's current state. The month's depreciation is reset to zero rather than taken from
        // bef_monthdepre, and isneeddepre is set to "1".
        final BigDecimal befOriginalval = befRowDy.getBigDecimal("bef_originalval");
        final BigDecimal befAccumdepre = befRowDy.getBigDecimal("bef_accumdepre");
        final BigDecimal befAddupyeardepre = befRowDy.getBigDecimal("bef_addupyeardepre");
        final BigDecimal befDecval = befRowDy.getBigDecimal("bef_decval");
        final BigDecimal befPreresidualval = befRowDy.getBigDecimal("bef_preresidualval");
        final BigDecimal befNetworth = befRowDy.getBigDecimal("bef_networth");
        final BigDecimal befNetamount = befRowDy.getBigDecimal("bef_netamount");
        final BigDecimal befOriginalamount = befRowDy.getBigDecimal("bef_originalamount");
        final BigDecimal befIncometax = befRowDy.getBigDecimal("bef_incometax");
        final BigDecimal befMonthorigvalchg = befRowDy.getBigDecimal("bef_monthorigvalchg");
        final BigDecimal befYearorigvalchg = befRowDy.getBigDecimal("bef_yearorigvalchg");
        final BigDecimal befMonthdeprechg = befRowDy.getBigDecimal("bef_monthdeprechg");
        befFinDy.set("originalval", befOriginalval);
        befFinDy.set("accumdepre", befAccumdepre);
        befFinDy.set("addupyeardepre", befAddupyeardepre);
        befFinDy.set("decval", befDecval);
        befFinDy.set("preresidualval", befPreresidualval);
        befFinDy.set("networth", befNetworth);
        befFinDy.set("netamount", befNetamount);
        befFinDy.set("originalamount", befOriginalamount);
        befFinDy.set("incometax", befIncometax);
        befFinDy.set("monthorigvalchg", befMonthorigvalchg);
        befFinDy.set("yearorigvalchg", befYearorigvalchg);
        befFinDy.set("monthdepre", BigDecimal.ZERO);
        befFinDy.set("monthdeprechg", befMonthdeprechg);
        befFinDy.set("isneeddepre", "1");
        //折旧额残留处理
        final BigDecimal depredAmount = befFinDy.getBigDecimal("depredamount");
        // If the card's business period equals the book's current period, the additional
        // depreciation is taken out of the depreciated amount and then reset. For example,
        // depredamount 500 with addidepreamount 120 gives 380 and 0. In any other period both
        // values stay as they are.
        long bizPeriodId = befFinDy.getLong("bizperiod_id");

        final Long orgId = befFinDy.getLong("org_id");
        final long depreuseId = befFinDy.getLong("depreuse_id");
        // This book is looked up by the card's own org and depreciation use, separately from the
        // caller's bookMap, and only its curperiod is read for the comparison below.
        DynamicObject bookDy = FaBizUtils.getAsstBookByOrgAndDepreuse(orgId, depreuseId, "curperiod");
        long curPeriod = bookDy.getLong("curperiod");
        final BigDecimal addidepreamount = befFinDy.getBigDecimal("addidepreamount");

        BigDecimal curDepredAmount = depredAmount;
        getCurMonthDeper(befFinDy.getPkValue());
        if (bizPeriodId == curPeriod) {//本期内修改
            curDepredAmount = depredAmount.subtract(addidepreamount);
            befFinDy.set("depredamount", curDepredAmount);
            befFinDy.set("addidepreamount", BigDecimal.ZERO);
        }

    }

    /**
     * Reads monthdepre of one financial card directly by id, returning zero when no card matches.
     */
    private BigDecimal getCurMonthDeper(Object finId) {

        final QFilter idfilter = new QFilter("id", "=", finId);
        final DynamicObject finDy = QueryServiceHelper.queryOne("fa_card_fin", "id,monthdepre", new QFilter[]{idfilter});
        if (finDy != null) {

            return finDy.getBigDecimal("monthdepre");
        }
        return BigDecimal.ZERO;
    }

    /**
     * 按照拆分前卡片处理拆分后实物卡片
     */
    private Set<Long> unRealSplitCard(DynamicObject befRowDy) {
        // 清除拆分生成的新卡片引用，将拆分前卡片的资产数量赋值回去
        final long befRealId = befRowDy.getLong("realcard_id");

        // Any after-split row whose real card is not the before-split card is treated as created
        // by the split: its card, code and number fields are blanked and its id is collected. A
        // row with no card adds 0 to the set. For example, card 100 split into rows holding 100
        // and 201 returns {201} and leaves the row for 100 untouched.
        final DynamicObjectCollection aftRowDys = befRowDy.getDynamicObjectCollection("subassetsplitentry");
        Set<Long> creatIds = new HashSet<>();
        for (final DynamicObject aftRowDy : aftRowDys) {
            final DynamicObject aftRealDy = aftRowDy.getDynamicObject("aft_realcard");
            long aftRealId = aftRealDy == null ? 0 : aftRealDy.getLong("id");
            if (aftRealId != befRealId) {
                aftRowDy.set("aft_realcard_id", 0);
                aftRowDy.set("aft_realcard", null);
                aftRowDy.set("aft_cardbillno", "");
                aftRowDy.set("aft_cardnumber", "");
                creatIds.add(aftRealId);
            }
        }
        // The before-split card's quantity goes back to the row's snapshot. For example, a card
        // left with 4 after splitting off 6 gets bef_assetamount 10 again. It is saved immediately
        // with status SPLIT, apart from the bill save in the caller.
        final BigDecimal befAssetamount = befRowDy.getBigDecimal("bef_assetamount");
        //设置拆分前资产的数量
        DynamicObject befRealDy = BusinessDataServiceHelper.loadSingle(befRealId, "fa_card_real");
        befRealDy.set("assetamount", befAssetamount);
        befRealDy.set("bizstatus",BizStatusEnum.SPLIT);
        SaveServiceHelper.save(new DynamicObject[]{befRealDy});
        // 删除拆分生成卡片的折旧拆分参数
        DeleteServiceHelper.delete("fa_depresplitsetup",new QFilter("realcard","in",creatIds).toArray());
        // The caller adds these ids to realIdCreatedBySplit, deletes those real cards and the
        // financial cards under them, and recycles their codes. Their depreciation split setup
        // rows have already been deleted just above.
        return creatIds;
    }

}
