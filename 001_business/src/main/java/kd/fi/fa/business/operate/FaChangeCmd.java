/*
 * Applies a fixed-asset change bill to asset cards when it is audited, and undoes it when it is
 * unaudited. On audit, updateCard copies the changed real cards and, for each asset book of the
 * bill's org, the financial cards through the two DAOs. A handler writes each field entry's
 * after-value onto the copied cards. It then stores before and after snapshots of every financial
 * card, points the bill entries at the new card ids, and rewrites other change bills that still
 * reference replaced real cards. Last, it flags the affected financial cards for depreciation,
 * recalculates depreciation and re-splits allocations. restoreCard reverses this with the
 * before-values, deletes the snapshots and repeats the depreciation steps. All methods work on the
 * inherited bill and pk, and they read the bill's field entries, whose field value has the form
 * "cardEntity.property".
 */
package kd.fi.fa.business.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.IFaRealCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;
import kd.fi.fa.business.depreciation.DepreBook;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.utils.ChangeBillUtils;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaCommonUtils;
import kd.fi.fa.business.utils.FaModiRealStatsUtils;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

/**
 * Command for the change bill entity. The bill and pk used throughout are inherited from
 * AbstractFaOpCmd; this class supplies the card updates for audit and unaudit and the status pairs
 * they use.
 */
public class FaChangeCmd extends AbstractFaOpCmd implements IFaOpCmd {

	private static final Log log = LogFactory.getLog(FaChangeCmd.class);

	

	/**
	 * 改变项‘原值’的id
	 */
	private static final long changTypeID_originalValue = 733956066525898752L;

	private static final String originalFiled = "fa_card_fin.originalval";


	/**
	 * Real-card DAO, taken from its factory once per command instance. updateCard uses it to copy
	 * changed real cards and restoreCard uses it to restore them.
	 */
	IFaRealCardDao rCardDao=FaRealCardDaoFactory.getInstance();

	/**
	 * 财务卡片dao
	 */
	IFaFinCardDao fCardDao=FaFinCardDaoFactory.getInstance();

	/**
	 * Property on the backup entity that links a snapshot row back to the financial card it was
	 * copied from.
	 */
	private static final String CARD_ID="cardid";
	/**
	 * Suffixes inside the keys built by convert2CardChangeMap and rebuilt in updateCardHandler.
	 * Both sides must build keys in exactly the same form, or no field entry matches a card.
	 */
	private static final String REAL_CARD_TYPE_PREFIX = "real";
	private static final String FIN_CARD_TYPE_PREFIX = "fin";

	public FaChangeCmd(Object pk)
	{
		super(pk);
	}

	@Override
	public String getEntityName() {
		// Entity name used again in updateCard and restoreCard to load the other change bills
		// whose entries point at replaced real cards.
		return "fa_change_dept";
	}

	@Override
	protected AbstractFaOpCmd.BizStatusEnumCombo getBizStatusEnumCombo() {
		// Real card business status pair: READY is the before value and CHG the after value. Audit
		// moves cards from before to after, unaudit from after to before, and restoreCard also
		// uses getAfter directly.
		return new AbstractFaOpCmd.BizStatusEnumCombo(BizStatusEnum.READY, BizStatusEnum.CHG);
	}

	@Override
	protected BillStatusCombo getBillStatusCombo() {
		// Bill status pair handed to the base class; this class does not read it itself.
		return new BillStatusCombo(BillStatus.C,BillStatus.A);
	}
	

	/**
	 * 备份财务卡片数据
	 * @param finCards 财务卡片集合
	 */
	public Map<Long, Long> saveAftChangeBackFin(Set<DynamicObject> finCards)
	{
		// An empty input returns an empty map without touching the database.
		if (finCards.size() < 1) {
			return new HashMap<>();
		}

		// The property names are read from the first card only, so every card in the set is
		// expected to share that type.
		DataEntityPropertyCollection cardProperties = finCards.iterator()
				.next()
				.getDynamicObjectType()
				.getProperties();			
		Set<String> exitPropertyNames =  cardProperties.stream()
				.map(item->item.getName())
				.collect(Collectors.toSet());		
		
		// The array is sized to the set and filled in iteration order, so each slot holds one
		// source card.
		DynamicObject[] saveCards=new DynamicObject[finCards.size()];
		//赋值

		Iterator<DynamicObject> finItr=finCards.iterator();
		int i=0;
		while(finItr.hasNext())
		{
			DynamicObject sourceCard = finItr.next();

			DynamicObject saveCard=new DynamicObject(MetadataServiceHelper.getDataEntityType("fa_changebak_fin"));
			DataEntityPropertyCollection properties=saveCard.getDynamicObjectType().getProperties();
			for (IDataEntityProperty property:properties)
			{
				String propertyName = property.getName();
				// Copies each backup property that also exists on the source card, except id, so
				// the backup record keeps its own primary key instead of the card's.
				if(!"id".equalsIgnoreCase(propertyName)
						&&exitPropertyNames.contains(propertyName)){
					saveCard.set(propertyName, sourceCard.get(propertyName));
				}				
			}
			// Stores the source card's id so the returned map, and later lookups, can tie the
			// backup to its card.
			saveCard.set(CARD_ID, sourceCard.getPkValue());
			saveCards[i++]=saveCard;

		}
		SaveServiceHelper.save(saveCards);
		// After the save, builds the map from source card id to backup record id. Two source cards
		// with the same pk would make toMap throw on the duplicate key.
		return Stream.of(saveCards)
				.collect(Collectors.toMap(item -> item.getLong("cardid"), item -> (Long) item.getPkValue()));
	}


	/**
	 * Tells whether any of the bill's field entries for financial card fPK has a before-value
	 * different from its after-value, comparing them as strings. A null before with a non-null
	 * after counts as a change, both null does not, and a non-null before with a null after counts
	 * as a change because equals(null) is false. An id with no entries, or an empty map, returns
	 * false.
	 */
	private boolean checkIfHasFinChanged(Map<Object, List<DynamicObject>> changeFieldFinMap, Object fPK) {
		if (changeFieldFinMap.isEmpty()) {
			return false;
		}
		List<DynamicObject> targetList = changeFieldFinMap.get(fPK);
		if (null == targetList) {
			return false;
		}
		for (DynamicObject target : targetList) {
			String beforeValue = target.getString("beforevalue");
			String afterValue = target.getString("aftervalue");
			if (beforeValue == null && afterValue != null) {
				return true;
			}
			if (beforeValue == null) {
				continue;
			}
			if (! beforeValue.equals(afterValue)) {
				return true;
			}
		}
		return false;
	}
	

	@Override
	protected void updateCard() {

		// The real cards come from the bill's real-card entries; with none, audit has nothing to
		// change.
		Object[] pks = getRealCardPKs(bill);
		if (FaCommonUtils.isEmpty(pks)) {
			return ;
		}
		Long orgId = bill.getLong("org_id");

		//更新所有账簿
		DynamicObjectCollection assetBooks = FaBizUtils.getAllBookByOrg(orgId);
		// Found before any writes, so a missing main book throws KDBizException before any card is
		// copied.
		DynamicObject mainAssetBook = getMainAssetBook(assetBooks);

		boolean isFutureBus = false;

		// The handler is built with isAudit true, so every card the DAO copies gets the field
		// entries' after-values.
		IBizSetCardDataHandler realHandler = getChangeBillAuditCardHandler(bill);
		Map<Object, Object> realCardIdMap = new HashMap<>();
		// Only real cards with a real-card field whose before and after values differ are copied.
		// Cards changed only in financial fields keep their real card.
		Set rCardIdChanged = getRealCardChanged(bill);
		Date changeDate = bill.getDate("changedate");
		// Period ids per book for the change date, passed to the real-card copy together with the
		// books.
		Map<String, Long[]> orgDepreUse2PeriodMap = FaPeriodUtils.getAssetBookPeriodMap(assetBooks, changeDate);
		if (!rCardIdChanged.isEmpty()) {
			// Maps each copied real card's id to the id the DAO returns for it. The entry loop
			// below keeps the original id as the after card and stores the returned id as the
			// before card.
			realCardIdMap = rCardDao.copyCards(rCardIdChanged.toArray(), realHandler, orgId, assetBooks, orgDepreUse2PeriodMap);
		}

		DynamicObjectCollection realEntries = bill.getDynamicObjectCollection("realentry"); //所有的实物卡片的FORM体
		// Loaded before any financial card is copied, so the before snapshots read the values the
		// cards had before this bill.
		Map<Object, DynamicObject> finCardSourceMap = getFinCardSourceMap(realEntries);
		Map<String, DynamicObject> assetBookSourceMap = getAssetBookSourceMap();
		Map<Object, List<DynamicObject>> changeFieldFinMap  = getChangeFieldFinMap(bill);

		/**
		 * 变更前备份卡片数据
		 */
		List<DynamicObject> finCardSnapshots = new LinkedList<>();
		MainEntityType changeBakFinType = MetadataServiceHelper.getDataEntityType("fa_changebak_fin");

		for (DynamicObject realEntry : realEntries) {
			// Records the current real card as the after card first; realcard_id is replaced only
			// when a copy exists.
			realEntry.set("aftrealcard_id", realEntry.getDynamicObject("realcard").getPkValue());

			Object oldReal = realCardIdMap.get(realEntry.getDynamicObject("realcard").getPkValue());
			// 当前实物卡片头字段是否有改变,改变后就会生成新卡
			if (oldReal != null) {
				realEntry.set("realcard_id", oldReal);
			}

			if (!isFutureBus) {
				DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
				for (DynamicObject finEntry : finEntries) {
					Object fCardId = finEntry.get("fincard_id");
					// Before snapshot of the financial card. createFinCardSnapshot throws if the
					// card can no longer be loaded.
					DynamicObject finCardSnapshot = createFinCardSnapshot(fCardId, finCardSourceMap, assetBookSourceMap, changeBakFinType);
					finCardSnapshots.add(finCardSnapshot);
					finEntry.set("bf_fin_info", finCardSnapshot);
					// When none of this card's financial fields really change, the before snapshot
					// also serves as the after snapshot. Otherwise af_fin_info stays empty until
					// the card has been copied below.
					if (!checkIfHasFinChanged(changeFieldFinMap, fCardId)) {
						// 如果财务卡片没有改变, 即改了字段中就没有财务卡片变更之后的财务卡片数据, 暂时保存到af_fin_info, 重新设置财务卡片ID之后再更新为创建的新卡
						finEntry.set("af_fin_info", finCardSnapshot);
					}
				}
			}
		}
		if (!CollectionUtils.isEmpty(finCardSnapshots)) {
			// The snapshots carry pre-generated ids, so the entries can already reference them;
			// they are saved in one batch.
			SaveServiceHelper.save(finCardSnapshots.toArray(new DynamicObject[finCardSnapshots.size()]));
		}
		Map<Long, Map<Long, Long>> mainRealID2FinID = new HashMap();
		Map<String, Map<Long, Long>> number2FinID = new HashMap();
		for (DynamicObject assetBook : assetBooks) {
			// A fresh handler for each book, built from the same field entries.
			IBizSetCardDataHandler handle = getChangeBillAuditCardHandler(bill);
			//每个账簿处理自己的账簿时期ID，资产账簿ID，实物卡片ID
			long periodId = assetBook.getLong("curperiod");
			long depreuseId = assetBook.getLong("depreuse");

			List<Long> masterIdList = new ArrayList<>(realEntries.size());
			// Collects the real card ids whose field entries belong to this book's depreciation
			// use, and fills masterIdList in step with them.
			Object[] curRealCardIdArr = getRealCardPKs(bill, depreuseId, masterIdList);
			if (!assetBook.getBoolean("ismainbook") &&
					curRealCardIdArr.length == 0 && isHasRealCardField(bill)) {
				// 附属账簿未取到实物卡片且修改项包含实物卡片字段时, 按主账簿的折旧用途取实物卡片
				masterIdList = new ArrayList<>(realEntries.size());
				curRealCardIdArr = getRealCardPKs(bill, mainAssetBook.getLong("depreuse"), masterIdList);
			}

			Map<Long, Map<Long, Long>> curMainRealID2FinID = new HashMap<>();
			Map<String, Map<Long, Long>> number2FinIDTemp = new HashMap<>();
			if (isFutureBus) {
				//未来业务可以不复制财务卡片，按账簿，按实物卡片取其对应的最新财务卡片ID加入对照关系，再匹配实物卡片
				number2FinIDTemp = getMaxNewFinId(depreuseId, masterIdList);
			}else{
				// copyFinCards returns, per real card id, a map from depreciation use id to new
				// financial card id. The results of all books are merged into mainRealID2FinID.
				curMainRealID2FinID = fCardDao.copyFinCards(periodId, depreuseId
						, curRealCardIdArr, handle
						, getFinChangeSelector(bill), realCardIdMap);
			}


			mainRealID2FinID = FaCommonUtils.mergeMap(mainRealID2FinID, curMainRealID2FinID);
			number2FinID = FaCommonUtils.mergeMap2(number2FinID, number2FinIDTemp);
		}
		for (DynamicObject realEntry : realEntries) {
			DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
			for (DynamicObject finEntry : finEntries) {
				if (!isFutureBus) {
					// Finds the new financial card id by the entry's real card and the financial
					// entry's depreciation use. When there is no id, the entry keeps its current
					// financial card.
					Map<Long, Long> depreUse2FinID = mainRealID2FinID.get(realEntry.getDynamicObject("realcard").getPkValue());
					Long finID = depreUse2FinID.get(finEntry.getLong("depreuse_id"));
					if (finID != null) {
						finEntry.set("fincard_id", finID);
					}
				}else{ //如果是未来业务，可能有些版本没有，用对照表补充查询卡片，父，子级卡片都改成最新的版本ID
					Map<Long, Long> depreUse2FinID = number2FinID.get(realEntry.getDynamicObject("realcard").getString("number"));
					Long finID = depreUse2FinID.get(finEntry.getLong("depreuse_id"));
					if (finID != null) {
						finEntry.set("fincard_id", finID);
					}
				}
			}
		}
		// Reloaded with the repointed ids, so the after snapshots read the cards as they are after
		// the copy.
		finCardSourceMap = getFinCardSourceMap(realEntries);

		List<DynamicObject> finCardChangeSnapshots = new LinkedList<>();
		for (DynamicObject realEntry : realEntries) {
			DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
			for (DynamicObject finEntry : finEntries) {
				// Only entries whose financial fields changed still lack an after snapshot at this
				// point.
				if (!isFutureBus && finEntry.get("af_fin_info") == null) {
					Object curFinID = finEntry.get("fincard_id");
					DynamicObject finCardSnapshot = createFinCardSnapshot(curFinID, finCardSourceMap, assetBookSourceMap, changeBakFinType);
					finCardChangeSnapshots.add(finCardSnapshot);
					finEntry.set("af_fin_info", finCardSnapshot);
				}
			}
		}
		if (!CollectionUtils.isEmpty(finCardChangeSnapshots)) {
			SaveServiceHelper.save(finCardChangeSnapshots.toArray(new DynamicObject[finCardChangeSnapshots.size()]));
		}

		//刷新 字段信息表中的 财务卡片ID
		DynamicObjectCollection fieldentries = bill.getDynamicObjectCollection("fieldentry");
		for (DynamicObject fieldEntryEntity : fieldentries) {
			if (!isFutureBus) {
				// Each field entry names a real card, a financial card and a depreciation use. Its
				// financial card is replaced only when a new id exists and differs from the one
				// already stored.
				Long realIdInBill = (Long) fieldEntryEntity.getDynamicObject("realcard1").getPkValue();
				Long finIdInBill = (Long) fieldEntryEntity.getDynamicObject("fincard1").getPkValue();
				Long depreUseIdInBill = (Long) fieldEntryEntity.getDynamicObject("depreuse1").getPkValue();
				Map<Long, Long> depreUse2FinID = mainRealID2FinID.get(realIdInBill);
				Long finID = null;
				if (depreUse2FinID != null) {
					finID = depreUse2FinID.get(depreUseIdInBill);
				}
				if (finID != null && finID.longValue() != finIdInBill.longValue()) {
					fieldEntryEntity.set("fincard1_id", finID);
				}
			}else { //如果是未来业务，可能有些版本没有，用对照表补充查询卡片，父，子级卡片都改成最新的版本ID
				String number = fieldEntryEntity.getDynamicObject("realcard1").getString("number");
				Long finIdInBill = (Long) fieldEntryEntity.getDynamicObject("fincard1").getPkValue();
				Long depreUseIdInBill = (Long) fieldEntryEntity.getDynamicObject("depreuse1").getPkValue();

				Map<Long, Long> depreUse2FinID = number2FinID.get(number);
				Long finID = null;
				if (depreUse2FinID != null){
					finID = depreUse2FinID.get(depreUseIdInBill);
				}
				if (finID!=null&& finID.longValue() != finIdInBill.longValue()){
					fieldEntryEntity.set("fincard1_id", finID);
				}
			}


		}
		// 审核时间
		bill.set("auditdate", new Date());

		// One save writes all entry repointing, snapshot links, field-entry updates and the audit
		// date.
		SaveServiceHelper.save(new DynamicObject[]{bill});

		if (!realCardIdMap.isEmpty()) {
			// Other change bills (id != pk) whose after real card is one of the replaced cards.
			// They are rewritten so the history keeps pointing at the id this bill now stores as
			// its before card.
			QFilter realf = new QFilter("realentry.aftrealcard", "in", realCardIdMap.keySet());
			QFilter idFilter = new QFilter("id", "!=", pk);
			String fields = "realcard,aftrealcard";
			DynamicObject[] hisChanges = BusinessDataServiceHelper.load(getEntityName(), fields, new QFilter[]{realf, idFilter});
			for (DynamicObject his : hisChanges) {
				DynamicObjectCollection hisEntries = his.getDynamicObjectCollection("realentry");
				for (DynamicObject entry : hisEntries) {
					Object befRea = entry.get("realcard_id");
					Object aftRea = entry.get("aftrealcard_id");
					Object oldReal = realCardIdMap.get(aftRea);
					if (oldReal == null) {
						continue;
					}
					entry.set("aftrealcard_id", oldReal);
					// An entry that had the same before and after card gets both ids moved, so it
					// still shows no real card change.
					if (befRea.equals(aftRea)) {
						entry.set("realcard_id", oldReal);
					}
				}
			}
			SaveServiceHelper.save(hisChanges);

			// Also moves depreciation detail rows to the new real card id; that method writes only
			// when isFutureBus is true.
			updateDepreDetails4Future(mainAssetBook, assetBooks, realCardIdMap, isFutureBus);

		}

		// 存在未来业务的时候不重新分配
		if (isFutureBus) {
			return;
		}

		boolean isMoreBook = assetBooks.size() > 1;
		// Groups the financial cards whose changed fields affect depreciation by
		// "orgId_depreuseId". With more than one book, a real-card field change pulls in every
		// financial card of that real card.
		Map<String, Set<Long>> affectMap  = getAffectFin4OrgAndDepreUse(bill, isMoreBook);
		if (affectMap.size() > 0) {
			Set<Long> finCardIds = new HashSet<>(fieldentries.size());
			for(Map.Entry<String, Set<Long>> map :affectMap.entrySet()) {
				finCardIds.addAll(map.getValue());
			}
			// Flags all affected cards before depreciation runs for them.
			updateNeedDepre(finCardIds);
		}

		// Depreciation is recalculated first, then the allocation split is rebuilt from the bill's
		// field entries.
		doDepreForAffectDepre(bill, affectMap);
		reSplit(bill);

	}

	private Map<Object, List<DynamicObject>> getChangeFieldFinMap(DynamicObject bill) {
		// 财务卡片ID -- 本次修改的财务字段的FORM体 的映射
		DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");
		// Groups the field entries for financial card fields by fincard1_id. The entity name is
		// the text before the first dot, so "fa_card_fin.originalval" is kept and a
		// "fa_card_real..." field is skipped.
		Map<Object, List<DynamicObject>> resultMap = new HashMap<>(fieldEntries.size());
		for (DynamicObject fieldEntry : fieldEntries) {
			String[] split = fieldEntry.getString("field").split("\\.");
			if (split[0].equals("fa_card_fin")) {
				Object key = fieldEntry.get("fincard1_id");
				List<DynamicObject> fieldValues = resultMap.get(key);
				if (fieldValues == null) {
					fieldValues = new ArrayList<>();
					resultMap.put(key, fieldValues);
				}
				fieldValues.add(fieldEntry);
			}
		}
		return resultMap;

	}

	private Map<String, DynamicObject> getAssetBookSourceMap() {
		Map<String, DynamicObject> result = new HashMap<>();
		// Loads every asset book with an org, keyed "orgId_depreuseId", which is the same key
		// createFinCardSnapshot builds from a card's org and depreuse pks. A later record with the
		// same key replaces an earlier one.
		String selectFields = Fa.comma("org","depreuse", "curperiod");
		QFilter[] filters = new QFilter[]{QFilter.isNotNull("org")};
		DynamicObjectCollection records = QueryServiceHelper.query("fa_assetbook",
				selectFields, filters);
		for (DynamicObject record : records) {
			String key = record.getString("org").concat("_").concat(record.getString("depreuse"));
			result.put(key, record);
		}

		return result;
	}

	private Map<Object, DynamicObject> getFinCardSourceMap(DynamicObjectCollection realEntries) {
		// Loads the financial cards named by the real entries' financial entries, keyed by id. Ids
		// that no longer load are simply absent, so createFinCardSnapshot falls back to loading
		// them one by one.
		Map<Object, DynamicObject> resultMap = new HashMap<>(1);
		List<Long> finCardIds = new LinkedList<>();
		for (DynamicObject realEntry : realEntries) {
			DynamicObjectCollection finEntries = realEntry.getDynamicObjectCollection("finentry");
			if (CollectionUtils.isEmpty(finEntries)){
				continue;
			}
			for (DynamicObject finEntry : finEntries) {
				Long fCardId = finEntry.getLong("fincard_id");
				finCardIds.add(fCardId);
			}
		}
		if (CollectionUtils.isEmpty(finCardIds)) {
			return resultMap;
		}
		DynamicObject[] finArr= BusinessDataServiceHelper.load(finCardIds.stream().toArray(), EntityMetadataCache.getDataEntityType(
				"fa_card_fin"));
		for (DynamicObject fin : finArr) {
			resultMap.put(fin.get("id"), fin);
		}
		return resultMap;



	}

	// 查询未来业务所有期间的财务卡片，按编码按资产账簿获取期间最大的ID即变更对象
	private Map<String,Map<Long, Long>>  getMaxNewFinId(long depreuseId,List<Long> masterIdList) {
		// Without master ids there is nothing to match, so an empty map is returned.
		if( masterIdList==null|| masterIdList.size()==0){
			return new HashMap<>();
		}
		QFilter[] realfilters = new QFilter[]{
				new QFilter("masterid", "in", masterIdList)
		};
		// Finds every real card id that shares one of the given master ids, with a row limit of
		// 10000000.
		List<Object> realIdList = QueryServiceHelper.queryPrimaryKeys("fa_card_real", realfilters, null, 10000000);

		QFilter filter = new QFilter("realcard", "in", realIdList).and(new QFilter("endperiod", "=", 99999999999L));
		// A positive depreciation use id limits the result to that book; zero or less keeps every
		// book.
		if (depreuseId > 0 ){
			filter = filter.and(new QFilter("depreuse", "=", depreuseId));
		}
		// The cards are sorted by bizperiod ascending, so in the loop below a later period
		// overwrites an earlier one for the same number and depreciation use. For example, ids 11
		// and 12 for number A001 and use 5, in that order, leave 12.
		DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", "id,realcard,depreuse,number", filter.toArray(), "bizperiod asc");

		Map<String, Map<Long,Long>> number2FinID = new HashMap<>();
		for (DynamicObject finCard:finCards){
			Map<Long,Long> depreUse2FinID ;
			String number = finCard.getString("number");
			if(number2FinID.get(number)==null){
				depreUse2FinID = new HashMap<>();
				number2FinID.put(number, depreUse2FinID);
			}else{
				depreUse2FinID = number2FinID.get(number);
			}
			depreUse2FinID.put(finCard.getLong("depreuse.id"), finCard.getLong("id"));

		}
		return  number2FinID;
	}

	/**
	 * 变更更新实物卡片时应同时更新相关的分摊拆分单中的实物卡片
	 */
	private void updateDepreDetails4Future(DynamicObject mainAssetBook, DynamicObjectCollection assetBooks,
										   Map<Object, Object> realCardIdMap, Boolean isFutureBus) {
		// Each parameter row is {new real card id, main book current period, old real card id},
		// taken from a map entry's value, the period and the entry's key. Only rows with period <=
		// the current period are moved, and both updates run only when isFutureBus is true.
		if (realCardIdMap.size() < 1) {
			return;
		}
		long curPeriodId = mainAssetBook.getLong("curperiod");
		List<Object[]> params = new ArrayList<>(realCardIdMap.size());
		for (Map.Entry<Object, Object> realCardIds : realCardIdMap.entrySet()) {
			params.add(new Object[]{realCardIds.getValue(), curPeriodId, realCardIds.getKey()});
		}
		if (isFutureBus) {
			DB.executeBatch(DBRoute.of("fa"),
					"update t_fa_depresplitdetail set FREALCARDID =?  where fperiodid<=? and FREALCARDID = ? ", params);

			DB.executeBatch(DBRoute.of("fa"),
					"update t_fa_depredetailentry set frealcardid =?  where fperiodid<=? and FREALCARDID = ?", params);
		}

	}



	/**
	 * 重新计算实物卡片中的各个财务卡片分摊信息
	 *
	 * @param bill
	 */
	private void reSplit(DynamicObject bill) {

		// Groups the real card ids of the field entries by "orgId_depreuseId" and calls
		// DepreSplitSum once per group.
		Map<String, Set<Long>> needDepreSplit = new HashMap();
		String org = bill.getString("org.id");
		DynamicObjectCollection entrys = bill.getDynamicObjectCollection("fieldentry");
		for (DynamicObject entry : entrys) {
			Long depre = entry.getLong("depreuse1.id");
			Long realCardId = entry.getLong("realcard1.id");
			String ckey = org + "_" + depre.toString();
			Set<Long> cardIds = needDepreSplit.get(ckey);
			if (cardIds == null) {
				cardIds = new HashSet();
				needDepreSplit.put(ckey, cardIds);
			}

			cardIds.add(realCardId);
		}

		for (Iterator iterator = needDepreSplit.entrySet().iterator();
			 iterator.hasNext();
				) {



			Map.Entry<String, Set<Long>> next = (Map.Entry<String, Set<Long>>) iterator.next();
			String key = next.getKey();
			Set<Long> value = next.getValue();
			// The key is split back on "_"; this works because both parts are numeric ids.
			String[] split = key.split("_");
			new DepreSplitSum().updateDepreSplit4ChangeBill(Long.parseLong(split[0]), Long.parseLong(split[1]), value);
		}

	}

	/**
	 * 变更审核，实时自动计提折旧
	 * @param bill
	 */
	private void doDepreForAffectDepre(DynamicObject bill, Map<String,Set<Long>> affectMap) {
		// A null or empty map means no change affects depreciation, so nothing is computed.
		if (affectMap == null || affectMap.size() == 0) {
			return ;
		}
		//按资产账簿对受影响的财务卡片实时计提折旧
		for (Map.Entry<String, Set<Long>> entry : affectMap.entrySet() ) {
			String orgId_depreuseId = entry.getKey();
			Set<Long> depreFinIdSet = entry.getValue();
			if (depreFinIdSet.isEmpty()) {
				continue;
			}
			String[] array = orgId_depreuseId.split("_");

			// 折旧核算 org找bookid
			DynamicObject bookObj = QueryServiceHelper.queryOne("fa_assetbook","id", new QFilter[]{new QFilter("org", "=", Long.parseLong(array[0])), new QFilter("depreuse", "=",Long.parseLong(array[1]))});
			 bookObj = BusinessDataServiceHelper.loadSingle( bookObj.get("id"),"fa_assetbook");

			DepreBook bookBox = new DepreBook(bookObj);
			// The business info pool is initialised before depreFinCards runs for this book's
			// cards.
			bookBox.getBizInfoPool().initBizPool();

			log.info(String.format("变更审核实时折旧计提如下：orgId:%s,depreuseId:%s,depreFinIdSet:%s", array[0], array[1], depreFinIdSet));
			bookBox.depreFinCards(depreFinIdSet, true, false, false);
			log.info("变更审核实时折旧计提结束");

		}
	}


	private Set getRealCardChanged(DynamicObject bill) {

		// Collects the real card ids of field entries on fa_card_real whose before and after
		// values differ. These are the only real cards that updateCard copies.
		DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");
		Set rCardIds = new HashSet();

		for (DynamicObject fieldEntry : fieldEntries) {
			String[] split = fieldEntry.getString("field").split("\\.");
			if ("fa_card_real".equalsIgnoreCase(split[0])) {
				if (!fieldEntry.get("beforevalue").equals(fieldEntry.get("aftervalue"))) {
					rCardIds.add(fieldEntry.get("realcard1_id"));
				}
			}
		}
		return rCardIds;
	}

	private Map<String,Set<Long>> getAffectFin4OrgAndDepreUse(DynamicObject bill, boolean isMoreBook) {
		//按资产账簿获取 影响折旧计提的财务卡片
		DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");
		Map<String,Set<Long>> affectCardIdAndDepreUseId = new HashMap<>();
		// Example key: org 100 and depreciation use 7 give "100_7". Cards from the field entries
		// and from the real-card lookup below share these keys.
		Long orgId = bill.getDynamicObject("org").getLong("id");
		Set<Object> realCardIds = new HashSet<>(fieldEntries.size());
		for (DynamicObject fieldEntry : fieldEntries) {


			String field = fieldEntry.getString("field");
			// ChangeBillUtils.canAdjustDepre decides from the field name alone whether the change
			// affects depreciation.
			boolean affectDepre = ChangeBillUtils.canAdjustDepre(field);
			if (affectDepre) {
				Long finCardId = fieldEntry.getLong("fincard1_id");
				Long depreUseId = fieldEntry.getLong("depreuse1_id");

				String key = orgId + "_" + depreUseId;
				Set<Long> finCardIdSet = affectCardIdAndDepreUseId.get(key);
				if (finCardIdSet == null) {
					finCardIdSet = new HashSet<>(fieldEntries.size());
					affectCardIdAndDepreUseId.put(key, finCardIdSet);
				}
				finCardIdSet.add(finCardId);

				// 本次修改项有实物卡片字段并且账簿不止一个, 需要获取实物卡片对应的所有财务卡片
				if (field.contains("fa_card_real") && isMoreBook) {
					realCardIds.add(fieldEntry.get("realcard1_id"));
				}

			}
		}
		if (!realCardIds.isEmpty()) {
			// Pulls in every financial card of those real cards, across all depreciation uses, and
			// files each under its own use's key.
			List<DynamicObject> finCardList = FaUtils.queryFinCardList(realCardIds, null, null, null);
			for (DynamicObject finCard : finCardList) {
				long finCardId = finCard.getLong("id");
				long depreUseId = finCard.getDynamicObject("depreuse").getLong("id");
				String key = orgId + "_" + depreUseId;
				Set<Long> finCardIdSet = affectCardIdAndDepreUseId.get(key);
				if (finCardIdSet == null) {
					finCardIdSet = new HashSet<>(fieldEntries.size());
					affectCardIdAndDepreUseId.put(key, finCardIdSet);
				}
				finCardIdSet.add(finCardId);
			}
		}
		return affectCardIdAndDepreUseId;
	}


	/**
	 * 创建财务卡片的(财务)快照
	 */
	public DynamicObject createFinCardSnapshot(Object fCardId, Map<Object, DynamicObject> finCardSourceMap, Map<String, DynamicObject> assetBookSourceMap, DynamicObjectType changeBakFinType){
		// Uses the preloaded card when it is there, else loads the card by id, and throws
		// KDBizException when the card no longer exists.
		DynamicObject fCard = null != finCardSourceMap && !finCardSourceMap.isEmpty()? finCardSourceMap.get(fCardId) : null;
		if (null == fCard) {
			fCard = BusinessDataServiceHelper.loadSingle(fCardId,"fa_card_fin");
			if(null == fCard){
				throw new KDBizException(String.format(ResManager.loadKDString("id[%s]对应的财务卡片数据已不存在。", "FaChangeCmd_2",
						"fi-fa-business", new Object[0]),fCardId));
			}
		}

		DynamicObject fCardSnapshot = new DynamicObject(changeBakFinType);
		DataEntityPropertyCollection properties = fCardSnapshot.getDynamicObjectType().getProperties();
		for (IDataEntityProperty property:properties){
			String propertyName = property.getName();
			// These three are set after the loop: the snapshot gets a new id, the owning bill and
			// the source card.
			if ("id".equalsIgnoreCase(propertyName)
					|| "changebillid".equalsIgnoreCase(propertyName)
					|| "cardid".equalsIgnoreCase(propertyName)
			){
				continue;
			}
			// When the card's bizperiod is its book's current period, the snapshot stores
			// accumdepre minus monthdepre. For example, 1200 accumulated with 100 for this month
			// stores 1100. In any other period, or when no book matches, the value is copied as
			// is.
			if ("accumdepre".equalsIgnoreCase(propertyName)) {
				String assetBookKey = String.valueOf(((DynamicObject)fCard.get("org")).getPkValue()).concat("_").concat(String.valueOf(((DynamicObject)fCard.get("depreuse")).getPkValue()));
				DynamicObject assetBook = null != assetBookSourceMap && !assetBookSourceMap.isEmpty() ? assetBookSourceMap.get(assetBookKey) : null;
				Object nowPeriod = null;
				if (null != assetBook) {
					nowPeriod = assetBook.get("curperiod");
				}
				DynamicObject bizPeriod = fCard.getDynamicObject("bizperiod");
				if (bizPeriod != null && nowPeriod != null && nowPeriod.equals(bizPeriod.getLong("id"))) {
					BigDecimal nowdepre = (BigDecimal) fCard.get("monthdepre");
					BigDecimal newdepre = ((BigDecimal) fCard.get(propertyName)).subtract(nowdepre);
					fCardSnapshot.set(propertyName, newdepre);
					continue;
				}
			}

			fCardSnapshot.set(propertyName, fCard.get(propertyName));
		}
		// Ties the snapshot to this change bill and to its source card.
		fCardSnapshot.set("changebillid", this.pk);
		fCardSnapshot.set("cardid", fCardId);
		String tableName = changeBakFinType.getAlias();
		// The id is generated from the backup table alias now, so the bill entries can reference
		// the snapshot before it is saved.
		Long snapshotId = DB.genLongId(tableName);
		fCardSnapshot.set("id", snapshotId);
		return fCardSnapshot;
	}

	/**
	 * Marks each given financial card as needing depreciation and saves them in one batch.
	 */
	private void updateNeedDepre(Set fCardIdSet) {
		DynamicObject[] fCards = BusinessDataServiceHelper.load(fCardIdSet.toArray(),
				EntityMetadataCache.getDataEntityType("fa_card_fin"));
		for (DynamicObject fCard : fCards) {
			fCard.set("isneeddepre", true);
		}
		SaveServiceHelper.save(fCards);
	}

	private IBizSetCardDataHandler getChangeBillAuditCardHandler(DynamicObject changeBill) {
		// The change map is built once, and the returned lambda captures it for every card the DAO
		// passes in. The audit version writes after-values.
		Map<String, List<DynamicObject>> cardMap = convert2CardChangeMap(changeBill.getDynamicObjectCollection("fieldentry"));

		return card -> {
			updateCardHandler(card, cardMap, true);
		};
	}

	private IBizSetCardDataHandler getChangeBillUnAuditCardHandler(DynamicObject changeBill) {
		// Same as the audit handler, but it passes isAudit false so the before-values are written
		// back.
		Map<String, List<DynamicObject>> cardMap = convert2CardChangeMap(changeBill.getDynamicObjectCollection("fieldentry"));

		return card -> {
			updateCardHandler(card, cardMap, false);
		};
	}

	/**
	 * 按改变项更新卡片字段
	 *
	 * @param card
	 * @param cardMap
	 */
	private void updateCardHandler(DynamicObject card, Map<String, List<DynamicObject>> cardMap, boolean isAudit) {

		// Applies the matching field entries to one real or financial card. When the original
		// value changes, it then recomputes the net values and the year and month original-value
		// change totals.
		DynamicObjectType type = card.getDynamicObjectType();
		String cardTypeName = type.getName();
		boolean isRealCard = "fa_card_real".equalsIgnoreCase(cardTypeName);
		String cardFieldName = isRealCard ? "realcard1" : "fincard1";
		cardFieldName=cardFieldName+"_id";
		DynamicObject realCard = isRealCard ? card : card.getDynamicObject("realcard");
		realCard.getString("number");

		// 重新计算净值和净额
		boolean originalValChanged = false;
		BigDecimal deltaOriginalVal = BigDecimal.ZERO;
		boolean match = false;
		List<DynamicObject> targetRealCardList = null;
		// 如果是实物卡片, 直接通过masterid 匹配
		// 如果是财务卡片, 需要通过masterid 和 折旧用途匹配
		String targetKey;
		if (isRealCard) {
			// Key examples: real card masterid 1001 gives "1001_real"; its financial card for
			// depreciation use 2002 gives "1001_fin_2002", the same form convert2CardChangeMap
			// builds.
			targetKey = String.valueOf(card.getLong("masterid")) + "_" + REAL_CARD_TYPE_PREFIX;
		} else {
			targetKey = String.valueOf(card.getLong("realcard.masterid")) + "_" + FIN_CARD_TYPE_PREFIX + "_" +  card.get("depreuse_id");
		}
		targetRealCardList = cardMap.get(targetKey);
		match = !CollectionUtils.isEmpty(targetRealCardList);

		if (match) {
			for (DynamicObject targetRealCard : targetRealCardList) {
				String[] split = targetRealCard.getString("field").split("\\.");

				// Only entries whose entity name matches this card's type are applied. propName is
				// the part after the dot.
				if (split[0].equalsIgnoreCase(cardTypeName)) {
					String propName = split[1];
					// Audit applies the after-value and unaudit the before-value, parsed to the
					// property's type.
					Object parsedValue = FaChangeBillUtil.parseValue(type, propName, targetRealCard.getString(isAudit ? "aftervalue" : "beforevalue"));
					// On audit a null parsed value leaves the card's field unchanged; on unaudit a
					// null value is written.
					if(isAudit && parsedValue==null){
						//审核时afterValue为空不覆盖原值
					}else{
						card.set(propName, parsedValue);
					}
					if (propName.equalsIgnoreCase("originalval") && parsedValue != null) {
						originalValChanged = true;
						BigDecimal aftOriVal = (BigDecimal) parsedValue;
						// The delta is the applied value minus the other side. Audit from 1000 to
						// 1200 gives +200, and unaudit of the same entry gives 1000 - 1200 = -200.
						BigDecimal bfrOriVal = (BigDecimal) FaChangeBillUtil.parseValue(type, "originalval", targetRealCard.getString( !isAudit ? "aftervalue" : "beforevalue"));
						deltaOriginalVal = aftOriVal.subtract(bfrOriVal);
					}
				}
			}
		}
		// networth = originalval - accumdepre, and netamount = networth - decval. For example,
		// 1200, 300 and 50 give 900 and 850. Both change totals then move by the delta.
		if (originalValChanged) {
			BigDecimal originalVal = card.getBigDecimal("originalval");
			BigDecimal accumDepre = card.getBigDecimal("accumdepre");
			card.getBigDecimal("monthdepre");
			BigDecimal decVal = card.getBigDecimal("decval");
			BigDecimal netWorth = originalVal.subtract(accumDepre);
			netWorth.subtract(decVal);
			card.set("networth", netWorth);
			card.set("netamount", netWorth.subtract(decVal));
			card.set("monthorigvalchg", card.getBigDecimal("monthorigvalchg").add(deltaOriginalVal));
			card.set("yearorigvalchg", card.getBigDecimal("yearorigvalchg").add(deltaOriginalVal));
		}


	}

	/**
	 * 将改变项信息转换为map
	 * <k,list<v>>的格式   v:改变项 k:实物卡片masterid_real 或 实物卡片masterid_fin_折旧用途id
	 *
	 * @param fieldEntries 改变项entry
	 * @return
	 */
	private Map<String, List<DynamicObject>> convert2CardChangeMap(DynamicObjectCollection fieldEntries) {
		// Returns null, not an empty map, when there are no field entries.
		if (CollectionUtils.isEmpty(fieldEntries)) {
			return null;
		}
		Map<String, List<DynamicObject>> resultMap = new HashMap<>();
		for (DynamicObject fieldObj : fieldEntries) {
			String[] changeField = fieldObj.getString("field").split("\\.");
			String cardTypeName = changeField[0];
			boolean isRealCard = "fa_card_real".equalsIgnoreCase(cardTypeName);
			String key;
			if (isRealCard) {
				// Real-card entries are keyed by the real card's masterid alone; financial entries
				// also carry the depreciation use, so each book's financial card matches only its
				// own entries.
				key = String.valueOf(fieldObj.getLong("realcard1.masterid")) + "_" + REAL_CARD_TYPE_PREFIX;
			} else {
				key = String.valueOf(fieldObj.getLong("realcard1.masterid")) + "_" + FIN_CARD_TYPE_PREFIX + "_" + fieldObj.getLong("depreuse1_id");
			}
			List<DynamicObject> valueList = resultMap.get(key);
			if (CollectionUtils.isEmpty(valueList)) {
				valueList = new ArrayList<>();
			}
			valueList.add(fieldObj);
			resultMap.put(key, valueList);
		}
		return resultMap;
	}

	@Override
	protected void restoreCard() {

		// Maps each real entry's before card to its after card, only where the two differ, so it
		// holds exactly the real cards copied on audit.
		Map<Object, Object> befAndAftChange=getBefAndAftRealCardIdMap(bill);

		// Maps each financial card to its real card. Without financial entries, restore stops here
		// and changes nothing.
		Map<Object, Object> idMap=getFinAndRealCardIdMap(bill);

		if(idMap.isEmpty())
		{
			return;
		}

		// 财务信息，也需要恢复原财务(eg:原值，净值，净额等等)
		IBizSetCardDataHandler changeBillUnAuditCardHandler = getChangeBillUnAuditCardHandler(bill);

		//恢复实物卡片
		if(!befAndAftChange.isEmpty())
		{
			// Real cards are restored only when some were copied on audit, using the before-values
			// handler.
			rCardDao.restoreCards(idMap.values().toArray(),
					befAndAftChange,getBizStatusEnumCombo().getAfter(), changeBillUnAuditCardHandler);
		}
		//未生成新卡的实物卡片恢复业务状态
		Set<Long> rCardIds=bill.getDynamicObjectCollection("realentry").stream()
				.map(item->item.getLong("aftrealcard_id"))
				.collect(Collectors.toSet());
		// The remaining after cards, which were not copied, are set to the after business status
		// directly.
		rCardIds.removeAll(befAndAftChange.values());
		DynamicObject[] rCards= BusinessDataServiceHelper.load("fa_card_real",
				"bizstatus",
				new QFilter("id",
						"in",
						rCardIds).toArray());
		for(DynamicObject rCard:rCards){
			rCard.set("bizstatus",getBizStatusEnumCombo().getAfter());
		}
		SaveServiceHelper.save(rCards);


		//恢复财务卡片（以原实物卡片找到相应期间的财务卡片）

		Long orgId = bill.getLong("org_id");
		DynamicObjectCollection assetBooks = FaBizUtils.getAllBookByOrg(orgId);
		DynamicObject mainAssetBook = getMainAssetBook(assetBooks);

		// Restores financial cards book by book, choosing real cards the same way updateCard does.
		for(DynamicObject assetBook:assetBooks)
		{
			long periodId=assetBook.getLong("curperiod");
			long  depreuseId=assetBook.getLong("depreuse");

			Object[] curRealCardIdArr = getRealCardPKs(bill, depreuseId, null);
			if (!assetBook.getBoolean("ismainbook") &&
					curRealCardIdArr.length == 0 && isHasRealCardField(bill)) {
				// 附属账簿未取到实物卡片且修改项包含实物卡片字段时, 按主账簿的折旧用途取实物卡片
				curRealCardIdArr = getRealCardPKs(bill, mainAssetBook.getLong("depreuse"), null);
			}

			fCardDao.restoreCard(periodId, depreuseId
							,curRealCardIdArr,changeBillUnAuditCardHandler, getFinChangeSelector(bill));


			// This block sits inside the book loop, so it runs once for each asset book.
			DynamicObjectCollection realEntries = bill.getDynamicObjectCollection("realentry"); //所有的实物卡片的FORM体
			List<Long> changeBackCards = new ArrayList<>();
			for (DynamicObject realEntry : realEntries) {
				//原实物卡片和现实物卡片重新对应
				realEntry.set("aftrealcard_id", null);
				Object aftRealID = befAndAftChange.get(realEntry.getDynamicObject("realcard").getPkValue());
				// 当前实物卡片头字段是否有改变,改变后就会生成新卡
				if (aftRealID != null) {
					realEntry.set("realcard_id", aftRealID);
				}
				for (DynamicObject finEntry : realEntry.getDynamicObjectCollection("finentry")) {
					// Collects both snapshot ids for deletion and clears the links before the bill
					// is saved.
					changeBackCards.add(finEntry.getLong("bf_fin_info_id"));
					changeBackCards.add(finEntry.getLong("af_fin_info_id"));
					finEntry.set("bf_fin_info_id", null);
					finEntry.set("af_fin_info_id", null);
				}
			}
			SaveServiceHelper.save(new DynamicObject[]{bill});
			// 删掉对应的备份卡片
			DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("fa_changebak_fin"), changeBackCards.toArray());

			// 影响未来
			if (!befAndAftChange.isEmpty()) {
				// Moves the history links of other change bills back, mirroring the fix-up done on
				// audit.
				QFilter realf = new QFilter("realentry.aftrealcard", "in", befAndAftChange.keySet());
				QFilter idFilter = new QFilter("id", "!=", this.pk);
				DynamicObject[] hisChanges = BusinessDataServiceHelper.load(getEntityName(), "aftrealcard,realcard", new QFilter[]{realf, idFilter});
				for (DynamicObject his : hisChanges) {
					realEntries = his.getDynamicObjectCollection("realentry");
					for (DynamicObject realEntry : realEntries) {
						Object befRea = realEntry.get("realcard_id");
						Object aftRea = realEntry.get("aftrealcard_id");
						Object oldReal = befAndAftChange.get(aftRea);
						if (oldReal == null) {
							continue;
						}
						realEntry.set("aftrealcard_id", oldReal);
						if (befRea.equals(aftRea)) {
							realEntry.set("realcard_id", oldReal);
						}
					}
				}
				SaveServiceHelper.save(hisChanges);
				updateDepreDetails4Future(mainAssetBook, assetBooks, befAndAftChange, false);
			}
		}


		// The same depreciation flagging, recalculation and re-split as on audit, now based on the
		// restored values.
		boolean isMoreBook = assetBooks.size() > 1;
		Map<String,Set<Long>> affectMap  = getAffectFin4OrgAndDepreUse(bill, isMoreBook);
		if (affectMap.size() > 0) {
			Set<Long> finCardIds = new HashSet<>(bill.getDynamicObjectCollection("fieldentry").size());
			for(Map.Entry<String, Set<Long>> map :affectMap.entrySet()) {
				finCardIds.addAll(map.getValue());
			}
			updateNeedDepre(finCardIds);
		}
		doDepreForAffectDepre(bill, affectMap);
		reSplit(bill);

	}


	/**
	 * Field entries without a depreciation use are included for every book; a depreuseId of 0 or
	 * less takes every entry. The same real card can appear more than once when several field
	 * entries name it. When masterIdList is given, it receives each taken card's masterid in the
	 * same order.
	 */
	private Object[] getRealCardPKs(DynamicObject bill, Long depreuseId, List<Long> masterIdList) {
		List<Object> realCardPKList = new ArrayList();
		for (DynamicObject entry : bill.getDynamicObjectCollection("fieldentry")) {

			DynamicObject depreuse = entry.getDynamicObject("depreuse1");
			if (depreuse == null){
				realCardPKList.add(entry.getDynamicObject("realcard1").getPkValue());
				if (masterIdList!=null){
					masterIdList.add(entry.getDynamicObject("realcard1").getLong("masterid"));
				}
				continue;
			}
			long curDepreuseId = entry.getDynamicObject("depreuse1").getLong("id");
			if (depreuseId > 0L && curDepreuseId != depreuseId) {
				// 不匹配的退出
				continue;
			}

			realCardPKList.add(entry.getDynamicObject("realcard1").getPkValue());
			if (masterIdList!=null){
				masterIdList.add(entry.getDynamicObject("realcard1").getLong("masterid"));
			}
		}


		if (realCardPKList.isEmpty()) {
			return new Object[0];
		}
		return realCardPKList.toArray();
	}

	/**
	 * True when any field entry names a fa_card_real field. The check is a substring match on the
	 * field text.
	 */
	private boolean isHasRealCardField(DynamicObject bill) {
		for (DynamicObject entry : bill.getDynamicObjectCollection("fieldentry")) {
			String field = entry.getString("field");
			if (field!=null && field.contains("fa_card_real")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first book flagged as the main book, or throws KDBizException when none is
	 * flagged.
	 */
	private DynamicObject getMainAssetBook(DynamicObjectCollection assetBooks) {
		for (DynamicObject assetBook : assetBooks) {
			if (assetBook.getBoolean("ismainbook")) {
				return assetBook;
			}
		}
		throw new KDBizException(ResManager.loadKDString("程序异常，找不到主账簿", "FaChangeCmd_1",
				"fi-fa-business", new Object[0]));
	}

	/**
	 * One id for each real entry, in entry order.
	 */
	protected Object[] getRealCardPKs(DynamicObject bill) {
		List<Object> realCardPKList = new ArrayList();
		for (DynamicObject entry : bill.getDynamicObjectCollection("realentry")) {
			realCardPKList.add(entry.getDynamicObject("realcard").getPkValue());
		}

		if (realCardPKList.isEmpty()) {
			return new Object[0];
		}
		return realCardPKList.toArray();
	}


	/**
	 * Maps each financial card pk to its real card pk; if the same financial card appears twice,
	 * the last entry wins.
	 */
	protected Map<Object, Object> getFinAndRealCardIdMap(DynamicObject bill) {
		Map<Object, Object> finAndRealCardIdMap = new HashMap<>();
		for (DynamicObject realEntry : bill.getDynamicObjectCollection("realentry")) {
			Object rCardPk = realEntry.getDynamicObject("realcard").getPkValue();
			for (DynamicObject finEntry : realEntry.getDynamicObjectCollection("finentry")) {
				Object fCardPk = finEntry.getDynamicObject("fincard").getPkValue();
				finAndRealCardIdMap.put(fCardPk, rCardPk);
			}
		}
		return finAndRealCardIdMap;
	}

	protected Map<Object, Object> getBefAndAftRealCardIdMap(DynamicObject bill) {
		Map<Object, Object> befAndAftRealCardids = new HashMap<>();
		for (DynamicObject entry : bill.getDynamicObjectCollection("realentry")) {
			Object rPk = entry.getDynamicObject("realcard").getPkValue();
			// Entries whose before and after cards are equal were not copied and are left out.
			Object rAfterPk = entry.getDynamicObject("aftrealcard").getPkValue();
			if (rPk.equals(rAfterPk)) {
				continue;
			}
			befAndAftRealCardids.put(rPk, rAfterPk);
		}
		return befAndAftRealCardids;
	}

	/**
	 * Builds the fields the financial-card DAO selects for copy and restore. realcard is always
	 * included because updateCardHandler reads the real card from every financial card.
	 */
	private String[] getFinChangeSelector(DynamicObject bill) {

		DynamicObjectCollection fieldEntries = bill.getDynamicObjectCollection("fieldentry");

		Set<String> ret=new HashSet<>();
		ret.add("realcard");
		for (DynamicObject fieldEntry : fieldEntries) {
			String[] split = fieldEntry.getString("field").split("\\.");
			if ("fa_card_real".equalsIgnoreCase(split[0])) {
				// Real-card fields that also exist on the financial card add their counterpart:
				// headusedept adds depredept and assetcat adds assetcat.
				if(split[1].equalsIgnoreCase("headusedept")){
					ret.add("depredept");
				}
				if(split[1].equalsIgnoreCase("assetcat")){
					ret.add("assetcat");
				}
			} else {
				ret.add(split[1]);
				// An original value change also selects every field that updateCardHandler reads
				// or recomputes from it.
				if(split[1].equalsIgnoreCase("originalval")){
					ret.add("networth");
					ret.add("netamount");
					ret.add("decval");
					ret.add("accumdepre");
					ret.add("monthdepre");
					/*
					因原值调整导致的折旧变化
					 */
					ret.add("monthorigvalchg");
					ret.add("yearorigvalchg");
				}
			}
		}
		return ret.toArray(new String[0]);
	}


	@Override
	protected void auditUpdateRealBizStatus() {
		// Moves the bill's real cards from the before status to the after status on audit.
		FaModiRealStatsUtils.update_oneBill_bizStatus(bill,
				"realentry",
				"realcard",
				getBizStatusEnumCombo().getBefore(), getBizStatusEnumCombo().getAfter());
	}
	/**
	 * On unaudit the arguments are swapped so the cards move from the after status back to the
	 * before status.
	 */
	@Override
	protected void unAuditUpdateRealBizStatus() {
		/**
		 * 传入after->before
		 */
		FaModiRealStatsUtils.update_oneBill_bizStatus(bill,
				"realentry",
				"realcard",
				getBizStatusEnumCombo().getAfter(), getBizStatusEnumCombo().getBefore());
	}

}
