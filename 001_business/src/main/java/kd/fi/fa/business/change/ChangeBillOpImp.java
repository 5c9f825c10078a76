/*
 * Turns the gap between a source bill's verify amount and its entries' verify amounts into asset
 * change bills that adjust the original value of financial cards. For each source bill,
 * createOriginValueChangeBill finds the purchase bills that reference it and joins their asset
 * entries to real cards created from purchase. getChangeValueByDs then spreads the gap over those
 * real cards by quantity. getOriginValueChange turns each card's share into original-value and
 * residual-value changes for every financial card valid in its book's current period.
 * createChangeBill builds, numbers and saves the bill, and passes the real cards to the status
 * update, in one new transaction.
 */
package kd.fi.fa.business.change;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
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
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.coderule.CodeRuleService;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.business.model.FaCard;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.common.util.ContextUtil;

/**
 * description: 变动单操作辅助方法
 */
public class ChangeBillOpImp implements IChangeBillOp {
	private static Log logger = LogFactory.getLog(ChangeBillOpImp.class);
	/**
	 * 更新卡片属性
	 * 
	 * @param current
	 * @param previous
	 * @param card
	 */
	@Override
	public void updateCardByJson(FaCard current, FaCard previous, DynamicObject card) {
		//do nothing.
	}

	/**
	 * 根据变动单恢复卡片
	 * 
	 * @param current
	 * @param previous
	 * @param card
	 */
	@Override
	public void restoreCardByJson(FaCard current, FaCard previous, DynamicObject card) {
		//do nothing.
	}

	/**
	 * 根据采购单 生成变动单
	 * 
	 */
	public List<String> createOriginValueChangeBill(DynamicObject[] objs) {
		String algoKey = this.getClass().getName() + ".createOriginValueChangeBill";
		List<String> result = new ArrayList<>();
		// A null array gives an empty list, and so does an empty one, since the loop never runs;
		// otherwise the list holds one bill number for each source bill that produced a change
		// bill.
		if (objs == null) {
			return result;
		}

		// 1.获取采购单分录关联的实物卡片 ;
		
		for (DynamicObject dy : objs) {
			// Each source bill must carry org, billno and billtype; billno and billtype pick the
			// purchase bills whose sourcebillno and sourcebillsign match them.
			Long orgId = dy.getDynamicObject("org").getLong("id");
			String billNo = dy.getString("billno");
			String billType = dy.getString("billtype");

			// 2.计算源单单据分摊到实物卡片的核销差额金额
			Map<Long, BigDecimal> changeValueMap = new HashMap<>();
			// The relation DataSet is closed as soon as the amounts are worked out. A bill with no
			// amount gap, mismatched quantities or no linked real cards gives an empty map and so
			// no change bill.
			try (DataSet faCardRelationDs = getFaCardRelationDs(algoKey, billNo, billType)) {
				changeValueMap = getRelationMap(dy, faCardRelationDs);
			}
			if (changeValueMap.size() > 0) {
				// 3.根据核销差额生成变动单
				DynamicObject changeBillDy = createOriginValueChangeBill(orgId, changeValueMap);
				if (changeBillDy != null) {
					result.add(changeBillDy.getString("billno"));
				}
			}
		}
		return result;
	}

	/**
	 * 创建变更单
	 * 
	 * @param orgId
	 * @param changeValue
	 */
	public DynamicObject createOriginValueChangeBill(Long orgId, Map<Long, BigDecimal> changeValue) {
		// Every bill built by this path gets this same fixed change type id.
		Long changeTypeId = 733956066525898752L;

		Map<String, ChangeBillEntry> originValueChange = getOriginValueChange(changeValue);

		return createChangeBill(orgId, changeTypeId, originValueChange);
	}

	/**
	   * 创建变动单-折旧口径原值调整
	   * @param changeValue
	   * @return
	   */
	  private Map<String, ChangeBillEntry> getOriginValueChange(Map<Long, BigDecimal> changeValue) {
	    Map<String, ChangeBillEntry> originValueChange = new HashMap<>();
	    // Only financial cards that pass filterFinCards are loaded. A real card with none of them
	    // gets no entries, even when it has a nonzero share.
	    List<DynamicObject> finDys = getFinByReal(changeValue.keySet());
	    Map<Long, List<DynamicObject>> fin2RealMap =
	        finDys.stream().collect(Collectors.groupingBy(finDy -> finDy.getDynamicObject("realcard").getLong("id")));
	    for (Entry<Long, BigDecimal> cardValue : changeValue.entrySet()) {
	      BigDecimal diffOriginValue = cardValue.getValue();
	      Long realCardId = cardValue.getKey(); //实物卡片id
	      if (fin2RealMap.containsKey(realCardId)) {
            List<DynamicObject> curFinDys = fin2RealMap.get(realCardId);
            // Entries are keyed by real card and depreciation use, so if two financial cards share
            // both, the one processed later replaces the earlier entry in originValueChange.
            Map<Long, List<DynamicObject>> depreFinMap =
                curFinDys.stream().collect(Collectors.groupingBy(finDy -> finDy.getDynamicObject("depreuse").getLong("id")));
            for (Entry<Long, List<DynamicObject>> depreFins : depreFinMap.entrySet()) {
              List<DynamicObject> sameDepreFins = depreFins.getValue();
              for (DynamicObject curfinDy : sameDepreFins) {
                Long depreuseId = curfinDy.getDynamicObject("depreuse").getLong("id");
                String cardKey = String.format("%s_%s", realCardId, depreuseId); 	
                //单据实物卡片维度，每个折旧口径产生一条单据分录信息
                ChangeBillEntry changeEntry = new ChangeBillEntry();
                changeEntry.setRealCard(realCardId);
                changeEntry.setFinCard(curfinDy.getLong("id"));
                changeEntry.setDepreuse(depreuseId);
                changeEntry.setCurrent(curfinDy.getDynamicObject("currency").getLong("id"));
                changeEntry.setBasecurrent(curfinDy.getDynamicObject("assetbook").getDynamicObject("basecurrency").getLong("id"));
                changeEntry.setReason("auto verification");

                List<FieldEntry> fieldEntrys = new ArrayList<>();
                BigDecimal befOriginalValue = curfinDy.getBigDecimal("originalval");
                // The share is subtracted. For example, originalval 1000.00 with a share of 100.00
                // gives 900.00. A negative share, from a verify amount below the entries' sum,
                // raises the value instead.
                BigDecimal aftOriginalValue = befOriginalValue.subtract(diffOriginValue); //原值
                FieldEntry originalField = new FieldEntry();
                originalField.setFiledName("originalval");
                originalField.setFormMeta("fa_card_fin");
                originalField.setBeforeValue(befOriginalValue);
                originalField.setAfterValue(aftOriginalValue);

                FieldEntry preresidualvalField = new FieldEntry();

                preresidualvalField.setFiledName("preresidualval"); //预计残值
                preresidualvalField.setFormMeta("fa_card_fin");
                // The same rate is applied before and after, so only the base changes. With rate
                // 5.00, a base of 1000.00 gives 50.0000 and a base of 900.00 gives 45.0000.
                BigDecimal netResidualValRate = FinCardCalc.getNetResidualValRate(curfinDy, true);
                // The division keeps the product's scale and rounds half up. For example,
                // 1000.00 × 5.00 = 5000.0000, and / 100 gives 50.0000.
                preresidualvalField.setBeforeValue(befOriginalValue.multiply(netResidualValRate).divide(new BigDecimal(100), RoundingMode.HALF_UP)); //原值*净残值率/100
                preresidualvalField.setAfterValue(aftOriginalValue.multiply(netResidualValRate).divide(new BigDecimal(100), RoundingMode.HALF_UP));

                fieldEntrys.add(originalField); //原值
                fieldEntrys.add(preresidualvalField); //预计残值

                changeEntry.setFieldEntryList(fieldEntrys);
                originValueChange.put(cardKey, changeEntry);
              }
            }
          }
	    	}
		return originValueChange;
	}

	/**
	 * 拼装变更单并保存
	 * 
	 * @param orgId
	 * @param changeTypeId
	 * @param changeEntryMap
	 * @return
	 */
	public DynamicObject createChangeBill(Long orgId, Long changeTypeId,
			Map<String, ChangeBillEntry> changeEntryMap) {
		// The bill starts in status A with sourcetype "2", and the current user is both applicant
		// and creator.
		MainEntityType changeBillType = EntityMetadataCache.getDataEntityType("fa_change_dept");
        DynamicObject changeDy = new DynamicObject(changeBillType);
        DynamicObject orgDy = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        changeDy.set("org", orgDy); //主组织
        changeDy.set("changetype", changeTypeId);
        changeDy.set("billstatus", BillStatus.A);
        changeDy.set("sourcetype", "2");
        changeDy.set("appliantid", ContextUtil.getUserId());
        changeDy.set("creator", ContextUtil.getUserId());
        changeDy.set("createtime", TimeServiceHelper.now());

        // getChangeDate throws KDBizException when the org has no main book or the book has no
        // begin date, so nothing is built or saved in those cases.
        Date changeDate = getChangeDate(orgId);
        changeDy.set("changedate", changeDate);

        // getAutoNumber reads org_id, so org has to be set before this call; the number is taken
        // after the other header fields are filled.
        Object billNo = getAutoNumber(changeDy);
        changeDy.set("billno", billNo);

		// fieldEntry
		DynamicObjectCollection fieldEntries = changeDy.getDynamicObjectCollection("fieldentry");
		for (Entry<String, ChangeBillEntry> changeEntryRow : changeEntryMap.entrySet()) {
			ChangeBillEntry changeEntry = changeEntryRow.getValue();

			// Each ChangeBillEntry adds one field row per FieldEntry it holds.
			addFiledChangeEntry(fieldEntries, changeEntry);
		}

		// realentry
		addRealChangeEntry(changeDy, changeEntryMap);

		// 保存变动单据
		String algoKey = this.getClass().getName() + ".createChangeBill";
		// TX.requiresNew runs the save in its own transaction, apart from any transaction the
		// caller holds. Any Throwable marks it for rollback and is rethrown, so the saved bill and
		// the real-card status update commit together or not at all.
		try (TXHandle tx = TX.requiresNew(algoKey)) {
			try {
				SaveServiceHelper.save(new DynamicObject[] { changeDy });
				setRealCardStatus(changeEntryMap, changeDy);
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}

		return changeDy;
	}

	/**
	 * 按变动字段生成字段变动分录
	 * 
	 * @param fieldEntries
	 * @param changeEntry
	 */
	public void addFiledChangeEntry(DynamicObjectCollection fieldEntries, ChangeBillEntry changeEntry) {
		// getOriginValueChange gives each entry two fields, original value and estimated residual
		// value. Each real card and depreciation use therefore adds two rows here, with the same
		// card, currency and reason on both.
		for (FieldEntry field : changeEntry.getFieldEntryList()) {
			DynamicObject fieldRowDy = fieldEntries.addNew();

			fieldRowDy.set("realcard1", changeEntry.getRealCard());
			fieldRowDy.set("fincard1", changeEntry.getFinCard());
			fieldRowDy.set("currency1", changeEntry.getCurrent());
			fieldRowDy.set("basecurrency1", changeEntry.getBasecurrent());
			fieldRowDy.set("depreuse1", changeEntry.getDepreuse()); // 折旧口径

			// The field is stored as form and field joined by a dot, for example
			// "fa_card_fin.originalval".
			fieldRowDy.set("field", String.format("%s.%s", field.getFormMeta(), field.getFiledName()));
			fieldRowDy.set("beforevalue", field.getBeforeValue());
			fieldRowDy.set("aftervalue", field.getAfterValue());

			fieldRowDy.set("reason", changeEntry.getReason());
		}
	}

	public void addRealChangeEntry(DynamicObject billDy, Map<String, ChangeBillEntry> changeEntryMap) {
		// Grouping by real card gives one realentry row per card. Under it, finentry gets one row
		// per ChangeBillEntry, naming the financial card, currency and depreciation use. The row
		// order follows HashMap iteration, not the order of the input.
		Map<Long, List<ChangeBillEntry>> realEntryMap = changeEntryMap.values().stream()
				.collect(Collectors.groupingBy(changeEntry -> changeEntry.getRealCard())); // 根据实物卡片分组

		DynamicObjectCollection realEntries = billDy.getDynamicObjectCollection("realentry");

		for (Entry<Long, List<ChangeBillEntry>> realMap : realEntryMap.entrySet()) {
			DynamicObject realEntry = realEntries.addNew();
			realEntry.set("realcard", realMap.getKey());

			DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
			for (ChangeBillEntry finEntry : realMap.getValue()) {
				DynamicObject finDy = finEntries.addNew();
				finDy.set("fincard", finEntry.getFinCard());
				finDy.set("currency", finEntry.getCurrent());
				finDy.set("depreuse", finEntry.getDepreuse());
			}

		}
	}

	/**
     * 设置实物卡原值后，设置实物卡片业务状态为变动中
	 * @param changeEntryMap 变动分录
	 * @param bill 变动单
	 */
	public void setRealCardStatus(Map<String, ChangeBillEntry> changeEntryMap, DynamicObject bill) {
		// The list can hold the same real card more than once, once per depreciation use;
		// masterIds is a set, so each master id is kept once.
		List<Long> realCardIds = changeEntryMap.values().stream().map(changeEntry -> changeEntry.getRealCard() )
				.collect(Collectors.toList());
		Object[] realCardIdArr = realCardIds.toArray(new Object[realCardIds.size()]);

		String  entityType = bill.getDynamicObjectType().getName();

		Set<Long> masterIds = new HashSet<Long>(realCardIds.size());

		// The master ids are read straight from t_fa_card_real through the "fa" route, by the real
		// card fid values.
		SqlBuilder sbReal = new SqlBuilder();
		sbReal.append("select fmasterid FROM t_fa_card_real where ");
		sbReal.appendIn("fid", realCardIds.toArray());

		try (DataSet sbRealDS = DB.queryDataSet("ChangeBillOpImp_setRealCardStatus", DBRoute.of("fa"), sbReal)) {
			for (Row row : sbRealDS) {
				masterIds.add(row.getLong("fmasterid"));
			}
		}

		// The real card ids, the CHG and READY statuses, the master ids, the saved bill's primary
		// key and the bill's entity name are all handed to the real-card DAO.
		FaRealCardDaoFactory.getInstance().batchUpdateBizStatus(realCardIdArr, BizStatusEnum.CHG, BizStatusEnum.READY,masterIds,bill.getPkValue(),entityType);
	}

	/**
	 * 根据字段变动分录，按实物卡片归集财务卡片
	 * 
	 * @param billDy
	 * @return
	 */
	public Map<Long, List<DynamicObject>> getReal2FinCardMap(DynamicObject billDy) {
		// Each financial card is kept once, at its first fieldentry row, under its real card. Rows
		// missing either card are skipped. For example, rows (R1,F1), (R1,F1), (R1,F2) give R1 →
		// [F1, F2].
		Map<Long, List<DynamicObject>> result = new HashMap<>();
		List<Long> finIds = new ArrayList<>();
		DynamicObjectCollection fieldDys = billDy.getDynamicObjectCollection("fieldentry");
		for (int i = 0; i < fieldDys.size(); i++) {
			DynamicObject realCard = fieldDys.get(i).getDynamicObject("realcard1");
			DynamicObject finCard = fieldDys.get(i).getDynamicObject("fincard1");
			if (realCard != null && finCard != null) {
				Long finID = finCard.getLong("id");
				Long realID = realCard.getLong("id");
				if (!finIds.contains(finID)) {
					if (result.containsKey(realID)) {
						result.get(realID).add(finCard);
					} else {
						ArrayList<DynamicObject> curInitFinLst = new ArrayList<>();
						curInitFinLst.add(finCard);
						result.put(realID, curInitFinLst);
					}
					finIds.add(finID);
				}
			}

		}
		return result;
	}

	private Object getAutoNumber(DynamicObject billDy) {
		// The code rule service is built from the bill and its org id. Because of this,
		// getAutoNumber must run only after org is set on the bill.
		CodeRuleService code = CodeRuleService.getInstance(billDy, billDy.get("org_id").toString());
		return code.getNumber();
	}

	/**
	 * 当前日期在主账簿的启用期间内取当前日期，否则取结束日期
	 * 
	 * @param orgId
	 * @return
	 */
	private Date getChangeDate(Long orgId) {
		Date result = null;
		Date now = new Date(); // creationtime
		String errmsg = null;
		Date maxBeginDate = null; // begindate
		Date minEndDate = null; // enddate
		// The main book's begin and end dates bound the date. A missing book or a missing begin
		// date throws a KDBizException with a localized message.
		DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(orgId);
		if (mainBook != null) {
			maxBeginDate = (Date) mainBook.get("begindate");
			minEndDate = (Date) mainBook.get("enddate");

			if (maxBeginDate == null) {
				errmsg = ResManager.loadKDString("未设置启用期间", "ChangeBillOpImp_0", "fi-fa-business");
				throw new KDBizException(errmsg);
			}
			// Both comparisons are strict: a time equal to begindate or enddate, or one before
			// begindate, also falls back to enddate. For example, with a book running from March 1
			// to March 31, a call on April 2 gets March 31.
			boolean flag = now.after(maxBeginDate) && now.before(minEndDate);
			if (flag) {
				result = now;
			} else {
				result = minEndDate;
			}
			return result;
		} else {
			errmsg = ResManager.loadKDString("未设置主账簿", "ChangeBillOpImp_1", "fi-fa-business");
			throw new KDBizException(errmsg);
		}
	}

	/**
	 * 根据财务卡片的实物卡片，获取实物卡片:折旧套account
	 * 
	 * @param realCards
	 * @return
	 */
	Map<String, DynamicObject> getFinByRealMap(Set<Long> realCards) {
		// Keys are "realcard_depreuse" built from primary keys. If two cards give the same key,
		// the later one in the query result wins.
		List<DynamicObject> finCardLst = getFinByReal(realCards);
		
		Map<String, DynamicObject> finCardMap =  new HashMap<>(finCardLst.size());
		for (DynamicObject finCard : finCardLst) {
			String realCardStr = finCard.getDynamicObject("realcard").getPkValue().toString();
			String depreuseStr = finCard.getDynamicObject("depreuse").getPkValue().toString();
			String keyStr = String.format("%s_%s", realCardStr, depreuseStr);
			finCardMap.put(keyStr, finCard );
		}
		return finCardMap;
	}

	/**
	 * 根据实物卡片，获取当前期间有效的财务卡片
	 * 
	 * @param realCards
	 * @return
	 */
	List<DynamicObject> getFinByReal(Set<Long> realCards) {
		// Besides the filter fields, the selector loads currency, assetbook.basecurrency, depreuse
		// and originalval, which getOriginValueChange reads. assetbook.curperiod.id, bizperiod and
		// endperiod are loaded for filterFinCards.
		QFilter[] filters = new QFilter[] { new QFilter("realcard", "in", realCards) };

		String selector = FaDaoOrmImpl.comma("id", "realcard", "currency",
				FaDaoOrmImpl.dot("realcard", "usestatus", "isdepre"), "originalval", "assetcat", "accumdepre",
				"decval", "netamount", "preresidualval", "preusingamount", FaDaoOrmImpl.dot("assetbook", "basecurrency"),
				FaDaoOrmImpl.dot("assetbook", "curperiod", "id"), "depreuse", "isneeddepre", "bizperiod", "endperiod",
				"monthdepre");
		DynamicObject[] finCards = FaBillDaoFactory.getInstance("fa_card_fin").query(selector, filters);

		// Cards come from the fa_card_fin DAO and are kept only if filterFinCards accepts them.
		List<DynamicObject> finCardLst = Stream.of(finCards).filter(fincard -> {
			return filterFinCards(fincard);
		}).collect(Collectors.toList());

		return finCardLst;
	}

	private boolean filterFinCards(DynamicObject fincard) {
		// 当前期间大于等于业务期间，小于结束期间;业务期间为空是长期
		long curPeriodId = fincard.getDynamicObject("assetbook").getDynamicObject("curperiod").getLong("id");
		DynamicObject bizPeriodDyn = fincard.getDynamicObject("bizperiod");
		// A missing business period counts as 0, so the lower bound always holds.
		long bizPeriodId = 0;
		if (bizPeriodDyn != null) {
			bizPeriodId = fincard.getDynamicObject("bizperiod").getLong("id");
		}
		// A missing end period becomes 99999999999, so the upper bound holds for any smaller
		// current period id.
		long endPeriodId = 99999999999L;
		DynamicObject endPeriod = fincard.getDynamicObject("endperiod");
		if (endPeriod != null) {
			endPeriodId = endPeriod.getLong("id");
		}

		return bizPeriodId <= curPeriodId && curPeriodId < endPeriodId;
	}

	/**
	 * 根据核销金额，计算实物卡片应分摊的核销金额
	 * 
	 * @param recordDy
	 * @param faCardRelationDs
	 * @return
	 */
	public Map<Long, BigDecimal> getRelationMap(DynamicObject recordDy, DataSet faCardRelationDs) {
		Map<Long, BigDecimal> result = new HashMap<>();

		// The result starts empty, so this loop copies every entry of getChangeValueByDs, keeping
		// the first value for each real card id.
		Map<Long, BigDecimal> curChangeValue = getChangeValueByDs(faCardRelationDs, recordDy);
		for (Entry<Long, BigDecimal> changeValue : curChangeValue.entrySet()) {
			if (!result.containsKey(changeValue.getKey())) {
				result.put(changeValue.getKey(), changeValue.getValue());
			}
		}
		return result;
	}

	/**
	 * 根据 源单单据，构建采购单-->实物卡片数据集 {@code DataSet}
	 * 
	 * @param algoKey
	 * @param billNo
	 * @param billType
	 * @return
	 */
	private DataSet getFaCardRelationDs(String algoKey, String billNo, String billType) {
		// 1.查询采购单
		DataSet faPurchaseDs = getFaPurchaseDs(algoKey, billNo, billType);

		// 2.查询采购单关联的实物卡片
		Set<String> purChaseBillNos;
		try (DataSet faPurchaseCopy = faPurchaseDs.copy()) {
			// Bill numbers are read from a copy, so faPurchaseDs itself is left unread for the
			// join below; the copy is closed at once.
			purChaseBillNos = getPurBillNo(faPurchaseCopy);
		}
		// Real cards are first picked by purchase bill number alone. The inner join then ties each
		// card to its own purchase entry through srcbillnumber and sourceentryid, and drops cards
		// or entries with no match.
		DataSet faRealCardDs = getFaRealCardDs(algoKey, purChaseBillNos);

		// 3.按采购单编号与分录关联实物卡片 purBillNo,purEntryId,realcardid,assetamount
		DataSet faCardRelationDs =  
		    faPurchaseDs.join(faRealCardDs, JoinType.INNER).on("billno", "srcbillnumber")
				.on("entryid", "sourceentryid")
				.select(new String[] { "billno as purBillNo", "entryid as purEntryId", "sourcebillno", "sourceentryid" },
						new String[] { "id as realcardid", "assetamount" })
				.finish();
		return faCardRelationDs;
	}
	
	Map<Long, BigDecimal> getChangeValueByDs(DataSet faCardRelationDs, DynamicObject recordDy) {
        //单据关联的实物卡片
        Map<String, Bill2RealEntry> bill2RealEntry = getBill2RealEntry(faCardRelationDs, recordDy);
        
        //计算各实物卡片的价值调整
        Map<Long, BigDecimal> result = new HashMap<>();
        for (Bill2RealEntry billEntry : bill2RealEntry.values()) {
            // An exact amount match, compared by value so that 10.0 equals 10.00, means no
            // adjustment for this entry.
            if (billEntry.getVerifyamount().compareTo(billEntry.getE_verifyamount()) == 0) { //差额金额为0
                continue; //没有核销差额
            }
            BigDecimal sumDiffAmount = BigDecimal.ZERO;
            //(核销金额-已调账金额)
            BigDecimal diffAmount = billEntry.getVerifyamount().subtract(billEntry.getE_verifyamount());
            if (billEntry.getRealEntrys() == null || billEntry.getRealEntrys().size() == 0)
                continue;

            //差额在各实物卡片之间按数量分摊，最后一张卡片取尾差
            //实物卡片合计数量
            BigDecimal totalCount = billEntry.getRealEntrys().stream().map(x -> x.getQty()).reduce(BigDecimal.ZERO, BigDecimal::add);
            //单位差额
            BigDecimal diffPerice = diffAmount.divide(totalCount, RoundingMode.HALF_UP);
            
            // Every card but the last gets the unit gap times its quantity, and the last gets what
            // is left, so the shares add up exactly to diffAmount. For example, 100.00 over
            // quantities 2 and 1 gives a unit gap of 33.33, then 66.66 and 33.34. Which card is
            // last depends on the list order, which comes from a HashMap.
            for (int i = 0; i < billEntry.getRealEntrys().size(); i++) {
                if (i < billEntry.getRealEntrys().size() - 1) {
                    BigDecimal count = billEntry.getRealEntrys().get(i).getQty();
                    BigDecimal diffRealAmount = diffPerice.multiply(count);
                    sumDiffAmount = sumDiffAmount.add(diffRealAmount);

                    result.put(billEntry.getRealEntrys().get(i).getRealId(), diffRealAmount);
                } else {
                    result.put(billEntry.getRealEntrys().get(i).getRealId(), diffAmount.subtract(sumDiffAmount));
                }
            }
        }
        return result;
    }

	/**
	 * 单据关联的实物卡片
	 * @param faCardRelationDs
	 * @param recordDy
	 * @return
	 */
	Map<String, Bill2RealEntry> getBill2RealEntry(DataSet faCardRelationDs, DynamicObject recordDy) {
		Map<String, Bill2RealEntry> result = new HashMap<>();
		
		//获取出单据上的核销金额
		String billNo = recordDy.getString("billno");
        Long billentryid = recordDy.getLong("billentryid"); //物料分录
        Long fid = recordDy.getLong("id"); //单据id
        String billType = recordDy.getString("billtype");
        
        // Header amounts from the source bill are compared below with the sums of its "entry"
        // rows.
        BigDecimal verifyamount = recordDy.getBigDecimal("verifyamount");
		BigDecimal verifyqty = recordDy.getBigDecimal("verifyqty");
		
      //汇总分录上的核销金额与数量
		BigDecimal e_verifyamount = BigDecimal.ZERO;
		BigDecimal e_verifyqty = BigDecimal.ZERO;
		
		for (DynamicObject row : recordDy.getDynamicObjectCollection("entry")) {
			e_verifyamount = e_verifyamount.add(row.getBigDecimal("e_verifyamount"));
			e_verifyqty = e_verifyqty.add(row.getBigDecimal("e_verifyqty"));
		}
		// Only a bill whose verify quantity equals its entries' total can be adjusted; otherwise
		// the map stays empty.
		if (verifyqty.compareTo(e_verifyqty) != 0) { //核销数量不一致
			return result; //没有调整
		}
		// The key is the source bill number and material entry id, so the map holds at most one
		// entry.
		String keyStr = String.format("%s_%s", billNo, billentryid);
		Bill2RealEntry billEntry = new Bill2RealEntry();
		billEntry.setBillid(fid);
		billEntry.setBillType(billType);
		billEntry.setBillNo(billNo);
		billEntry.setBillentryid(billentryid);
		billEntry.setVerifyamount(verifyamount);
		billEntry.setVerifyqty(verifyqty);
		billEntry.setE_verifyamount(e_verifyamount);
		billEntry.setE_verifyqty(e_verifyqty);
		
		billEntry.setRealQty(BigDecimal.ZERO);
		Map<Long, RealEntry> realEntryMap = new HashMap<>();
		
		int rowCount = 0;
		for (Iterator<Row> iter = faCardRelationDs.iterator(); iter.hasNext();) {
			Row row = iter.next();
			// The purchase bill number and entry id come from the first joined row only.
			if (rowCount == 0) {
			  billEntry.setPurBillNo(row.getString("purBillNo"));
	          billEntry.setPurEntryId(row.getLong("purEntryId"));
			}
			BigDecimal realQty = row.getBigDecimal("assetamount");
			Long realId = row.getLong("realCardid");
			
			billEntry.setRealQty(billEntry.getRealQty().add(realQty));
			
			// A real card that appears in several joined rows has its quantities summed into one
			// RealEntry.
			if (realEntryMap.containsKey(realId)) {
				realEntryMap.get(realId).setQty(realEntryMap.get(realId).getQty().add(realQty));
			} else {
				RealEntry realEntry = new RealEntry();
				realEntry.setRealId(realId);
				realEntry.setQty(realQty);
				realEntryMap.put(realId, realEntry);
			}
			
			rowCount += 1;
		}
		// With no joined rows the map stays empty, and getChangeValueByDs then has nothing to
		// spread.
		if (realEntryMap.size() > 0) {
			billEntry.setRealEntrys(new ArrayList<>(realEntryMap.values()));
			result.put(keyStr, billEntry);
		}
		return result;
	}
	
	/**
	 * 返回采购单据编号 billNo
	 * 
	 * @param faPurchaseDs
	 * @return
	 */
	Set<String> getPurBillNo(DataSet faPurchaseDs) {
		 // A set keeps each purchase bill number once, even when a bill has several asset entry
		 // rows.
		 Set<String> billNos = new HashSet<>();
		for (Iterator<Row> iter = faPurchaseDs.iterator(); iter.hasNext();) {
			Row row = iter.next();
			String billNo = row.getString("billno");
			billNos.add(billNo);
		}
		return billNos;
	}

	/**
	 * 根据源单编号与上游表单标识识别源单
	 * 
	 * @param algoKey
	 * @param srcBillNo 上游单据编号
	 * @param formId    上游表单标识  formid
	 * @return
	 */
	DataSet getFaPurchaseDs(String algoKey, String srcBillNo, String formId) {
		List<QFilter> faPurchaseFilters = new ArrayList<>();
		// Purchase bills are those whose sourcebillno and sourcebillsign equal the source bill's
		// number and form id.
		faPurchaseFilters.add(new QFilter("sourcebillno", "=", srcBillNo));
		faPurchaseFilters.add(new QFilter("sourcebillsign", "=", formId));

		return ORM.create().queryDataSet(algoKey, "fa_purchasebill", getFaPurchaseSelectedFieds(),
				faPurchaseFilters.toArray(new QFilter[0]));
	}

	/**
	 * 返回实物卡片对应的数据
	 * 
	 * @return 关联的实物卡片结果集, id,billno,srcbillnumber,sourceentryid,sourceentrysplitseq,assetamount
	 */
	DataSet getFaRealCardDs(String algoKey, Set<String> purChaseBillNos) {
		List<QFilter> faRealCardFilters = new ArrayList<>();
		// Only real cards whose sourceflag is PURCHASE are read, limited to the given purchase
		// bill numbers.
		faRealCardFilters.add(new QFilter("sourceflag", "=", SourceFlagEnum.PURCHASE));
		faRealCardFilters.add(new QFilter("srcbillnumber", "in", purChaseBillNos));
		return ORM.create().queryDataSet(algoKey, "fa_card_real", getFaRealCardSelectedFieds(),
				faRealCardFilters.toArray(new QFilter[0]));
	}

	// 关联采购单分录上的字段
	private String getFaPurchaseSelectedFieds() {

		List<String> result = new ArrayList<>();
		result.add(String.format("%s as %s", "id", "id"));
		result.add(String.format("%s as %s", "billno", "billno"));
		// assetsentry.id is exposed as entryid, which the join in getFaCardRelationDs matches
		// against the real card's sourceentryid.
		result.add(String.format("%s as %s", FaDaoOrmImpl.dot("assetsentry", "id"), "entryid"));
		result.add(String.format("%s as %s", "sourcebillno", "sourcebillno"));
		result.add(String.format("%s as %s", "sourcebillsign", "sourcebillsign"));
		result.add(String.format("%s as %s", FaDaoOrmImpl.dot("assetsentry", "sourceentryid"), "sourceentryid"));
		return result.stream().collect(Collectors.joining(","));

	}

	// 采购单关联的实物卡片查询字段
	private String getFaRealCardSelectedFieds() {
		List<String> result = new ArrayList<>();
		// Every column keeps its own name as alias; the join uses srcbillnumber and sourceentryid,
		// and the select keeps id (renamed realcardid) and assetamount.
		result.add(String.format("%s as %s", "id", "id"));
		result.add(String.format("%s as %s", "billno", "billno"));
		result.add(String.format("%s as %s", "srcbillnumber", "srcbillnumber"));
		result.add(String.format("%s as %s", "sourceentryid", "sourceentryid"));
		result.add(String.format("%s as %s", "sourceentrysplitseq", "sourceentrysplitseq"));
		result.add(String.format("%s as %s", "assetamount", "assetamount"));

		return result.stream().collect(Collectors.joining(","));
	}

}
