/*
 * Keeps physical asset cards and their business-control rows in step as assets are changed, locked
 * and released. On change approval, coreCopyCards clones each card into a snapshot and lets a
 * handler rewrite the live card. updateCardVersionForAudit then adds missing version rows and
 * repoints older versions to the snapshot. restoreCards reverses this by mapping snapshot ids back
 * to live ids in financial cards, split and depreciation details and versions, then deletes the
 * snapshots. The batchUpdateBizStatus overloads and the lock/unlock methods share
 * t_fa_card_bus_ctr rows keyed by master id, and several private helpers build the asset-number
 * text used in error messages.
 */
package kd.fi.fa.business.dao.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.coderule.CodeRuleService;
import kd.fi.fa.business.dao.IFaRealCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.factory.FaRealCardDaoFactory;
import kd.fi.fa.business.po.FaCardBusCtrDetailPo;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaCodeRulerUtils;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.business.utils.FaShareOpUtils;
import kd.fi.fa.common.util.Fa;

/**
 * entityName, dao, delete, query, queryOne and comma are used unqualified but not declared here,
 * so they come from the parent class or the implemented interface.
 */
public class FaRealCardDaoOrmImpl extends FaBillDaoOrmImpl implements IFaRealCardDao {
	
	/**
	 * The status updates below read these fields by position: index 0 is the id and index 1 is the
	 * status.
	 */
	private static final String[] UPDATE_BIZSTATUS_FIELDS = new String[]{"id","bizstatus"};
	
	/**
	 * The logger is used only by the early returns of the list-based batchUpdateBizStatus when its
	 * input is empty.
	 */
	private static final Log logger = LogFactory.getLog("kd.fi.fa.business.dao.impl.FaRealCardDaoOrmImpl");

	/**
	 * 资产版本查询字段
	 */
	private static final String selectCardVersionFields = Fa.comma( "id", "org", "depreuse", "bizperiod", "masterid", "realcard", "number");

	/**
	 * With no argument the DAO works on "fa_card_real". Every load, query and delete that uses
	 * entityName then targets that entity.
	 */
	public FaRealCardDaoOrmImpl() {
		super("fa_card_real");
	}
	
	/**
	 * Lets the same logic run against another entity. Several SQL statements below still name
	 * t_fa_card_real, fa_card_fin and fa_card_version directly, so they ignore this argument.
	 */
	public FaRealCardDaoOrmImpl(String entityName) {
		super(entityName);
	}

	/**
	 * Snapshots the cards without touching versions and returns a map from each live card id to
	 * its new snapshot id.
	 */
	@Override
	public Map<Object,Object> copyCards(Object[] pks, IBizSetCardDataHandler handler) {
		// An empty key array returns an empty map before any load or save happens.
		if(pks.length == 0) return new HashMap<>(0);
		ReResult rs = coreCopyCards(pks, handler);
		return rs.realId2BakRealIdMap;
	}
	
	/** 变更生成快照，并同步更新资产版本表中的版本信息 */
	@Override
	public Map<Object,Object> copyCards(Object[] pks, IBizSetCardDataHandler handler, Long orgId,
			DynamicObjectCollection assetBooks, Map<String,Long[]> orgDepreUse2PeriodMap) {
		// Returns early on empty input, so no books or periods are looked up for nothing.
		if(pks.length == 0) return new HashMap<>(0);
		ReResult rs = coreCopyCards(pks, handler);
		// If the caller passes no books, every book of orgId is loaded and used in the version
		// loops below.
		if(assetBooks == null || assetBooks.size() == 0) {
			assetBooks = FaBizUtils.getAllBookByOrg(orgId);
		}
		// The period map is keyed "org_depreuse". Its value is a pair: the change period at index
		// 0 and the previous period at index 1, as read in updateCardVersionForAudit.
		if(orgDepreUse2PeriodMap == null || orgDepreUse2PeriodMap.size() == 0) {
			orgDepreUse2PeriodMap = FaPeriodUtils.getAssetBookPeriodMap(assetBooks, null);
		}
		// This must run after coreCopyCards has saved both arrays, because it needs the snapshot
		// ids and the changed live cards that come out of that save.
		updateCardVersionForAudit(orgId, assetBooks, orgDepreUse2PeriodMap,rs);

		return rs.realId2BakRealIdMap;
	}
	
	/** 拷贝卡片生成快照，保存快照和变更后的实物卡片
	 * @return 实物卡片ID与快照ID的映射，以及变更后的实物卡片
	 */
	private ReResult coreCopyCards(Object[] pks, IBizSetCardDataHandler handler) {
		/** 读取被拷贝卡片的数据 */
		DynamicObject[] cards = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityName));

		/** 创建快照 */
		DynamicObject[] cardsCopy = new DynamicObject[cards.length];
		// Maps masterid to the live card id. If two loaded cards share a masterid, the later one
		// replaces the earlier.
		Map<Object,Object> mainSrcCardIdMap = new HashMap<>(cards.length);
		for (int i = 0; i < cards.length; i++) {
			
			// 被拷贝的卡片可以根据masterid找到它的快照
			mainSrcCardIdMap.put(cards[i].get("masterid"), cards[i].getPkValue());

			/** 创建拷贝的快照数据 */
			cardsCopy[i] = (DynamicObject)new CloneUtils(true, true).clone(cards[i]);
			cardsCopy[i].set("assetname", cards[i].get("assetname")); // 保留原资产名称
			// The "1" flag marks the clone as a snapshot. Lookups elsewhere in this class filter
			// fisbak = '0' so they find only live cards.
			cardsCopy[i].set("isbak", "1");
			
			/** 变更实物卡片数据为变更结果数据 */
			if (handler != null) {
				// The handler changes the live card after it has been cloned, so the snapshot
				// keeps the values from before the change.
				handler.handle(cards[i]);
			}
		}
		
		/** 保存数据 */
		SaveServiceHelper.save(cardsCopy);
		// The live cards, now holding the handler's edits, are saved after the snapshots. The
		// snapshot ids read below come from cardsCopy after its save.
		SaveServiceHelper.save(cards);
		
		// 给出母卡ID和快照ID映射
        Map<Object, Object> oldSrcCardIdMap = new HashMap<>(cardsCopy.length);  // 快照原卡
        // Builds a map from masterid to snapshot id, matching the live-card map built in the first
        // loop.
        for (DynamicObject card : cardsCopy) {
            oldSrcCardIdMap.put(card.get("masterid"), card.getPkValue());
        }
        
		// 给出 "实物卡片ID，快照ID" map
		Set<Map.Entry<Object, Object>> entrySet = mainSrcCardIdMap.entrySet();
		Iterator<Map.Entry<Object, Object>> it = entrySet.iterator();
		Map<Object, Object> realCardIdMap = new HashMap<>(entrySet.size());
		// Joins the two maps on masterid. For example, live card 10 and snapshot 20 that share
		// masterid 5 give {5:10} and {5:20}, so the result is {10:20}.
		while (it.hasNext()) {
			Map.Entry<Object, Object> entry = it.next();
			realCardIdMap.put(entry.getValue(), oldSrcCardIdMap.get(entry.getKey()));
		}

		// Returns the loaded live cards along with the map, so the version update can read their
		// masterid and number without loading them again.
		ReResult rs = new ReResult();
		rs.realId2BakRealIdMap = realCardIdMap;
		rs.realArray = cards;
		return rs;
	}
	
	/**
	 * for coreCopyCards
	 */
	static class ReResult{
		/**
		 * Holds live card id → snapshot card id, as built in coreCopyCards.
		 */
		Map<Object, Object> realId2BakRealIdMap;
		/**
		 * Holds the live cards after the handler has run and they have been saved.
		 */
		DynamicObject[] realArray;
	}
	
	/**
	 * 审核变更时刷新资产版本：
	 * 变更期间不存在资产版本时新增，关联变更后的实物卡片；
	 * 变更前期间不存在资产版本时新增，关联该期间财务卡片对应的实物卡片，取不到则关联快照；
	 * 最后把变更期间之前关联变更后实物卡片的资产版本改为关联快照。
	 * @param orgId 本次变更所在的财务组织ID
	 * @param assetBooks 本次变更涉及的账簿
	 * @param orgDepreUse2PeriodMap 各账簿的变更期间和变更前期间
	 * @param rs 实物卡片与快照的映射及变更后的实物卡片
	 */
	private void updateCardVersionForAudit(Long orgId, DynamicObjectCollection assetBooks, 
    		Map<String,Long[]> orgDepreUse2PeriodMap, ReResult rs) {

        DynamicObject[] realArray = rs.realArray;
        // Indexes the live cards by id, so each map entry below can find its masterid and number.
        Map<Long, DynamicObject> realId2DyMap = new HashMap<>(realArray.length);
        for(DynamicObject real : realArray) {
            realId2DyMap.put(real.getLong("id"), real);
        }

        // 1)获取masterId集合，及masterId-arr
        Map<Object,Object> realCardIdMap = rs.realId2BakRealIdMap;
        // Collects the master ids used to filter the fa_card_version query.
        Set<Long> masterIdSet = new HashSet<>(realCardIdMap.size(), 1f);
        // For each master id, a 3-element array: [0] live card id, [1] snapshot id, [2] asset
        // number. A later card with the same masterid replaces an earlier one.
        Map<Long, Object[]> masterId2Arr = new HashMap<>(realCardIdMap.size(), 1f);
        List<Object> numbers = new ArrayList<>(realCardIdMap.size());

        for( Map.Entry<Object,Object> realEntry: realCardIdMap.entrySet() ){
            // realId为变更后实物资产卡片(母卡)，backRealId则是母卡的快照卡片
            Long aftRealCardId = (Long)realEntry.getKey();
            Long bakRealCardId = (Long)realEntry.getValue();
            // Skips pairs that have a zero id, and pairs where the live and snapshot ids are
            // equal, because no snapshot relation can be recorded for them.
            if( aftRealCardId.longValue() == 0L  || bakRealCardId.intValue() == 0 || aftRealCardId.longValue() == bakRealCardId.longValue() ){
                continue;
            }

            DynamicObject dy =  realId2DyMap.get(aftRealCardId);
            Long masterId = dy.getLong("masterid");
            // 2)【必须验证】本次变更的实物卡片masterId不能为0
            if (masterId.intValue() == 0) {
                // The live card is the one just saved, so a zero masterid stops the whole audit
                // with a business exception before any version row is written.
                throw new KDBizException(String.format(ResManager.loadKDString("取值异常：Id为%1$s实物卡片masterId为0", "FaChangeCmd_3", "fi-fa-business", new Object[0]), aftRealCardId));
            }

            masterIdSet.add(masterId);

            Object[] arr = new Object[3];
            arr[0] = aftRealCardId;
            arr[1] = bakRealCardId;
            arr[2] = dy.getString("number");
            masterId2Arr.put(masterId, arr);
            numbers.add(dy.getString("number"));
        }

        // 将所有变更前期间汇集
        List<Object> prevperiodSet = new ArrayList<>(16);
        // Gathers the previous period of every book into one IN list. A zero previous period is
        // included but never matches the version insert test below.
        for (Map.Entry<String, Long[]> entry : orgDepreUse2PeriodMap.entrySet()) {
            Long[] value = entry.getValue();
            prevperiodSet.add(value[1]);
        }

        // 以母卡的number作为条件值获取fin表信息
        SqlBuilder selectRentSettleSqlSb = new SqlBuilder();
        // Reads the financial cards for these asset numbers in the previous periods. They tell
        // which live card each book used in the period before the change.
        selectRentSettleSqlSb.append("SELECT fdepreuseid,FREALCARDID,fbizperiodid,fnumber FROM T_FA_CARD_FIN t  WHERE ");
        selectRentSettleSqlSb.appendIn("t.fnumber", numbers);
        selectRentSettleSqlSb.appendIn("AND t.fbizperiodid  ", prevperiodSet);
        // The org filter is added after both IN lists, so fin cards of the same number in other
        // orgs are excluded.
        selectRentSettleSqlSb.append("and forg = ? ",new Object[]{orgId});

        Map<String,Long> bizperiod2RealIdMap = new HashMap<>(realCardIdMap.size(), 1f);
        // The try-with-resources closes the DataSet even if reading a row fails.
        try ( DataSet fins = DB.queryDataSet("fa_card_fin", DBRoute.of("fa"), selectRentSettleSqlSb);) {
            for (Row fin : fins) {
                StringBuilder keySb = new StringBuilder();
                // Key is depreuse_number_period, e.g. depreuse 3, number "A001", period 202 gives
                // "3_A001_202"; it must be built the same way as finKey below. If several fin rows
                // share a key, the last row read wins.
                keySb.append(fin.getString("fdepreuseid")).append("_").append(fin.getString("fnumber")).append("_").append(fin.getString("fbizperiodid"));
                String key = keySb.toString();
                bizperiod2RealIdMap.put(key, fin.getLong("FREALCARDID"));
            }
        }
        
        // 已有的资产版本信息
        QFilter[] filters = new QFilter[] { 
        		new QFilter("org", "=", orgId),
                new QFilter("masterid", "in", masterIdSet) 
                };
        // Loads every existing version of these master ids in this org. Only the periods are kept,
        // to test whether a version already exists.
        DynamicObjectCollection cardVersions = QueryServiceHelper.query("fa_card_version", selectCardVersionFields, filters,"org,depreuse,masterid,bizperiod desc");
        Map<String, Set<Long>> orgUseIdNumberId2PeriodsInDBRlVsn = new HashMap<>(cardVersions.size(), 1f);
        for( DynamicObject cardVersion : cardVersions ){
        	StringBuilder keySb = new StringBuilder();
            keySb.append(cardVersion.getLong("org")).append("_").append(cardVersion.getLong("depreuse")).append("_").append(cardVersion.getString("number"));
            
            String key = keySb.toString();
            Set<Long> periods = orgUseIdNumberId2PeriodsInDBRlVsn.get(key);
            if(periods == null){
            	periods = new HashSet<>(16);
                orgUseIdNumberId2PeriodsInDBRlVsn.put(key,periods);
            }
            // A set per key lets each book and card test both the change period and the previous
            // period directly.
            periods.add(cardVersion.getLong("bizperiod"));
        }

        // 处理资产版本 
        List<DynamicObject> insertCardVersonList = new ArrayList<>(cardVersions.size());

        // Every book is crossed with every changed card, so n books and m cards produce up to
        // 2·n·m new version rows.
        for( DynamicObject assetBook  :  assetBooks ){
        	for( Map.Entry<Long, Object[]> masterId2ArrEl: masterId2Arr.entrySet()){
        		Long masterId = masterId2ArrEl.getKey();
                Object[] arr = masterId2ArrEl.getValue(); // 0-aftRealCardId; 1-bakRealCardId; 2-number
                // Values put into masterId2Arr are always non-null arrays, so this check does not
                // change the result.
                if (arr == null) {
                	continue;
                }

                // 判断是否存在变更期间的资产版本信息，如果不存在，则新建资产版本对象，赋值后放入待新增集合
                Long depreUseId = assetBook.getLong("depreuse");
                StringBuilder sb = new StringBuilder();
                // Uses orgId rather than the book's own org, so the key matches the version query
                // above, which is also filtered by orgId.
                sb.append(orgId).append("_").append(depreUseId).append("_").append(arr[2]);
                
                String key = sb.toString();
                Set<Long> existedPeriodsRLVsnSet = orgUseIdNumberId2PeriodsInDBRlVsn.get(key);
                
                StringBuilder orgDepreuseSb = new StringBuilder();
                orgDepreuseSb.append(orgId).append("_").append(depreUseId);
                String orgDepreuseId = orgDepreuseSb.toString();
                // Expects an "orgId_depreuse" entry for each book in the period map. The map's
                // keys must therefore use orgId as well.
                Long[] periodArr = orgDepreUse2PeriodMap.get(orgDepreuseId);
                
                Long curChgPeriod = periodArr[0];
                Long prevPeriod = periodArr[1];

                // Adds a version for the change period, pointing at the changed live card, when
                // the key has no versions at all or none for that period.
                if(existedPeriodsRLVsnSet == null || (existedPeriodsRLVsnSet != null && !existedPeriodsRLVsnSet.contains(curChgPeriod)) ) {
                    // 资产版本
                    MainEntityType faCardVersion = EntityMetadataCache.getDataEntityType("fa_card_version");
                    DynamicObject faCardVersionDy = new DynamicObject(faCardVersion);
                    faCardVersionDy.set("org", orgId);
                    faCardVersionDy.set("depreuse", depreUseId);
                    faCardVersionDy.set("bizperiod", curChgPeriod);
                    faCardVersionDy.set("masterid", masterId); // 实物卡片标识 
                    faCardVersionDy.set("realcard", arr[0]); 	// 变更后的实物卡片
                    faCardVersionDy.set("number", arr[2]); // 资产编码
                    insertCardVersonList.add(faCardVersionDy);
                }

                // 如果资产版本不存在，则在新建的时候，也要给一个前一期间实物资产卡片的版本；
                // 如果资产版本存在，判断前一期间实物资产卡片是否存在，如果不存在，则新建。
                if( (existedPeriodsRLVsnSet == null && prevPeriod.intValue() != 0) ||  ( existedPeriodsRLVsnSet != null && prevPeriod.intValue() != 0 && !existedPeriodsRLVsnSet.contains(prevPeriod) )  ) {
                        // 资产版本
                        MainEntityType faCardVersion = EntityMetadataCache.getDataEntityType("fa_card_version");
                        // Adds a version for the previous period when one is missing. Because of
                        // the prevPeriod ≠ 0 test, a book with no previous period gets no extra
                        // row.
                        DynamicObject faCardVersionDy = new DynamicObject(faCardVersion);
                        faCardVersionDy.set("org", orgId);
                        faCardVersionDy.set("depreuse", depreUseId);
                        faCardVersionDy.set("bizperiod", prevPeriod);
                        faCardVersionDy.set("masterid", masterId); // 实物卡片标识

                        StringBuilder finKeySb = new StringBuilder();
                        // Key is depreuse_number_period, so it matches the keys built from
                        // T_FA_CARD_FIN rows above.
                        finKeySb.append(depreUseId).append("_").append(arr[2]).append("_").append(prevPeriod);
                        String finKey = finKeySb.toString();
                        // A fin card for that book and period gives the live card it actually
                        // referenced. It is preferred over the snapshot.
                        Long realId = bizperiod2RealIdMap.get(finKey);
                        if( realId != null){
                            faCardVersionDy.set("realcard", realId); // 财务卡片关联的实物卡片
                        }else{
                            // Without a matching fin card, the previous-period version points at
                            // the snapshot, which holds the pre-change data.
                            faCardVersionDy.set("realcard", arr[1]); // 快照卡片
                        }
                        faCardVersionDy.set("number", arr[2]); // 资产编码
                        insertCardVersonList.add(faCardVersionDy);
                }
        	}
        }

        /*
         params 为一个集合，集合包含字段：[快照卡片，orgId，折旧用途，变更期间，masterId，变更后实物资产卡片]
         */
        List<Object[]> params = new ArrayList<>(realCardIdMap.size());
        for (DynamicObject assetBook : assetBooks) {
            for (Map.Entry<Long,Object[]> entry : masterId2Arr.entrySet()) {
                Long masterId = entry.getKey();

                Object[] value = entry.getValue();
                Object[] arr = new Object[6];
                // This key uses the book's own org, while the insert loop uses orgId. Both must
                // resolve to the same period entry.
                String key = assetBook.getString("org") + "_" + assetBook.getString("depreuse");
                Long[] periods = orgDepreUse2PeriodMap.get(key);

                arr[0] = value[1];     // 被变更实物资产卡片的快照
                arr[1] = assetBook.getLong("org");      // org
                arr[2] = assetBook.getLong("depreuse"); // depreuse
                // Versions in periods strictly before this change period are the ones repointed to
                // the snapshot.
                arr[3] = periods[0];             // 本次变更的业务期间
                arr[4] = masterId;
                arr[5] = value[0];     // 变更后的实物资产卡片
                params.add(arr);
            }
        }

        // 新增缺失的资产版本
        if(insertCardVersonList.size() > 0) {
            // New versions are saved before the batch update, so a previous-period row just
            // inserted with the live card id is repointed too.
            SaveServiceHelper.save(insertCardVersonList.toArray(new DynamicObject[insertCardVersonList.size()]));
        }
        
        // 变更期间之前的资产版本改为关联快照
        if(params.size() > 0){
            // Example: change period 202 and live card 10 with snapshot 20. A 201 version pointing
            // at 10 becomes 20, while the 202 version keeps 10. Rows that point at any other card
            // are not touched.
            DB.executeBatch(DBRoute.of("fa"), "update t_fa_card_version set FREALCARDID =? "
                    + " where forgid = ? and fdepreuseid = ? and  fbizperiodid < ? and  fmasterid = ? and FREALCARDID =?",params);
        }
	}
	
	/**
	 * 反审核变更：befAndAftChange 的 key 为快照卡片，value 为实物卡片。
	 * 恢复实物卡片状态，把财务卡片、拆分明细、折旧明细和资产版本中的快照卡片还原为实物卡片，并删除快照。
	 */
	@Override
	public boolean restoreCards(Object[] oldPKs, Map<Object,Object> befAndAftChange, final BizStatusEnum bizStatus, final IBizSetCardDataHandler handler){
		
		/** 恢复实物卡片并保存 */
		DynamicObject[] dbobjs = BusinessDataServiceHelper.load(befAndAftChange.values().toArray(),MetadataServiceHelper.getDataEntityType("fa_card_real"));
		// Loads the live cards, which are the values of befAndAftChange, on "fa_card_real"
		// whatever entityName this DAO was built with.
		for (DynamicObject card : dbobjs) {
			// 1）原态
			card.set("bizstatus", bizStatus);
			// The optional handler can restore further fields on each live card after its status
			// is reset and before it is saved.
			if (handler != null) {
				handler.handle(card);
			}
		}
		// The live cards are saved before any reference is moved back to them.
		SaveServiceHelper.save(dbobjs);

		/** 财务卡片改为关联实物卡片并保存 */
		DynamicObject[] fincards = BusinessDataServiceHelper.load("fa_card_fin","realcard",new QFilter[]{new QFilter("realcard","in",befAndAftChange.keySet().toArray())});
		if (fincards!=null&&fincards.length > 0){
			for (DynamicObject fincard : fincards) {
				// Each fin card that still points at a snapshot is moved to the live card mapped
				// from that snapshot id.
				long oldId = fincard.getLong("realcard_id");
				Object newId = befAndAftChange.get(oldId);
				fincard.set("realcard_id", newId);
			}
			SaveServiceHelper.save(fincards);
		}
		
		//恢复拆分单
		if (befAndAftChange!=null && befAndAftChange.size() > 0){
			// Each row is [live id, snapshot id], matching "set FREALCARDID = ? where FREALCARDID
			// = ?".
			List<Object[]> params = new ArrayList<>(befAndAftChange.size());
			for(Map.Entry<Object,Object> bakRealId2RealId :befAndAftChange.entrySet()){
				params.add(new Object[]{bakRealId2RealId.getValue(),bakRealId2RealId.getKey()});
			}

			// Split details and depreciation detail entries that reference a snapshot are moved
			// back to its live card. Both statements use the same parameter rows.
			DB.executeBatch(DBRoute.of("fa"),"update t_fa_depresplitdetail set FREALCARDID = ? "
					+ " where FREALCARDID = ? ",params);
			
			DB.executeBatch(DBRoute.of("fa"),"update t_fa_depredetailentry set FREALCARDID = ? "
					+ " where FREALCARDID = ? ",params);
		}
		
		/** 删除快照数据 */
		delete(befAndAftChange.keySet().toArray());
		
		// 资产版本中的快照卡片还原为实物卡片
		updateCardVersionForUnAudit(befAndAftChange);
		
		// Always returns true. Failures surface as exceptions from the loads, saves and batch
		// statements.
		return true;
	}
	
	/*
	 * 反审核，将资产版本中的快照信息还原回被拷贝的卡片
	 */
	private void updateCardVersionForUnAudit( Map<Object,Object> befAndAftChange ){
		// An empty map ends the method with no database call.
		if( befAndAftChange.size() <= 0 ){
			return;
		}
		
		List<Object[]> params = new ArrayList<>(befAndAftChange.size());
		for(Map.Entry<Object,Object> realCardIds :  befAndAftChange.entrySet() ){
			Object[] arr = new Object[2];
			// Row is [live id, snapshot id], the reverse of the key/value order of
			// befAndAftChange.
			arr[0] = realCardIds.getValue();
			arr[1] = realCardIds.getKey();
			params.add(arr);
		}

		if(params.size() > 0){
			// Unlike the audit update, no org, book or period filter applies here.
			DB.executeBatch(DBRoute.of("fa"), "update t_fa_card_version set FREALCARDID =? " 
					+ " where FREALCARDID = ? ",params);
		}
	}

	@Deprecated
	@Override
	public boolean updateBizStatus(Object pk, BizStatusEnum bizStatus) {
		
		// Loads only id and bizstatus for the single key. Setting the id again keeps the saved
		// object bound to that row.
		DynamicObject dbobj = BusinessDataServiceHelper.loadSingle(entityName,Fa.join(UPDATE_BIZSTATUS_FIELDS,","), new QFilter("id","in",pk).toArray());
		dbobj.set(UPDATE_BIZSTATUS_FIELDS[0],pk);
		dbobj.set(UPDATE_BIZSTATUS_FIELDS[1],bizStatus);
		SaveServiceHelper.save(new DynamicObject[]{dbobj});
		return true;
	}
	
	@Override
	public boolean batchUpdateBizStatus(Object[] pks, BizStatusEnum toBizStatus) {
		// An empty array returns true without querying.
		if(pks.length == 0) return true;
		Set<Long> pksSet = new HashSet<>(pks.length);
		// Each key is turned into a Long through its string form, so values such as "123" or 123
		// both work. A non-numeric key throws NumberFormatException.
		Arrays.stream(pks).forEach(r->pksSet.add(Long.parseLong(String.valueOf(r))));
		// Loads only id and bizstatus, so the save below writes only the new status.
		DynamicObject[] dbobjs = BusinessDataServiceHelper.load(entityName,Fa.join(UPDATE_BIZSTATUS_FIELDS, ","),
				new QFilter("id","in",pksSet).toArray());
		for (DynamicObject dynamicObject : dbobjs) {
			dynamicObject.set(UPDATE_BIZSTATUS_FIELDS[1],toBizStatus);
		}
		SaveServiceHelper.save(dbobjs);
		// Returns true whenever no exception is thrown, even if some keys matched no card.
		return true;
	}
	
	@Override
	public void batchUpdateBizStatus(Object[] pks, BizStatusEnum toBizStatus, BizStatusEnum fromBizStatus,
			Set<Long> masterIds, Object sourceId, String sourceEntityType) {
		// Wraps the single source status in a list, so the list overload decides the scenario from
		// a list of size 1.
		List<BizStatusEnum> fromBizStatusList = new ArrayList<>(1);
		fromBizStatusList.add(fromBizStatus);
		batchUpdateBizStatus(pks, toBizStatus, fromBizStatusList, masterIds, sourceId, sourceEntityType);
	}

	@Override
	public void batchUpdateBizStatus(Object[] pks, BizStatusEnum toBizStatus, List<BizStatusEnum> fromBizStatuses,
			Set<Long> masterIds, Object sourceId, String sourceEntityType) {
		
		// The control table and card status are updated only when both keys and master ids are
		// present. Otherwise the method logs and returns.
		if (pks == null || pks.length == 0) {
			logger.info("更新卡片的主键为空。");
			return;
		}
		
		if (masterIds == null || masterIds.size() == 0) {
			logger.info("更新卡片的masterId为空。");
			return;
		}
		
		// 获取业务系统控制表中已经存在的masterIds值
		SqlBuilder sbBusCtrt = new SqlBuilder();
		// Finds which master ids already have a control row. Those rows are updated, and the rest
		// are inserted.
		sbBusCtrt.append("select fid from t_fa_card_bus_ctr where ");
		sbBusCtrt.appendIn("fid", masterIds.toArray());
		Set<Long> busCtrSet = new HashSet<>(masterIds.size());
		try (DataSet busCtrDS = DB.queryDataSet("FaRealCardDaoOrmImpl_t_fa_card_bus_ctr", FaConstants.faDBRoute, sbBusCtrt)) {
			for (Row row : busCtrDS) {
				busCtrSet.add(row.getLong("fid"));
			}
		}

		Set<Long> existMasterIdSet = new HashSet<>(masterIds.size());
		Set<Long> notExistMasterIdSet = new HashSet<>(masterIds.size());
		// Splits masterIds into ids that have a control row and ids that do not.
		for (Long masterId : masterIds) {
			if (busCtrSet.contains(masterId)) { // 已存在
				existMasterIdSet.add(masterId);
			} else {
				notExistMasterIdSet.add(masterId);
			}
		}
		
		// The scenario is chosen from the exact source list. For example, [READY] is fromReady,
		// [READY, DELETE] is fromDeleteUnaudit, [READY, DEPRE] is fromDepre and [DEPRE] is
		// backDepre. Any other list takes the strict path.
		boolean fromReady = fromBizStatuses.size() == 1 && fromBizStatuses.get(0).name().equals(BizStatusEnum.READY.name());
		Set<String> fromBizStatusSet = new HashSet<>(2);
		for (BizStatusEnum bizStatus : fromBizStatuses) {
			fromBizStatusSet.add(bizStatus.name());
		}
		boolean fromDeleteUnaudit = fromBizStatuses.size() == 2 && fromBizStatusSet.contains(BizStatusEnum.READY.name())  && fromBizStatusSet.contains(BizStatusEnum.DELETE.name());
		boolean fromDepre = fromBizStatuses.size() == 2 && fromBizStatusSet.contains(BizStatusEnum.READY.name())  && fromBizStatusSet.contains(BizStatusEnum.DEPRE.name());
		boolean backDepre = fromBizStatuses.size() == 1 && fromBizStatusSet.contains(BizStatusEnum.DEPRE.name());

		// 折旧场景下，被下列单据以外的单据占用的卡片不参与控制表更新
		if( fromDepre || backDepre ) {
			String checkEntity = "'fa_card_fin', 'fa_clearbill', 'fa_change_dept'"
					+ ", 'fa_assetsplitbill', 'fa_asset_devalue', 'fa_depreadjustbill'"
					+ ", 'fa_workload', 'fa_depre_sum', 'fa_depre'";
			
			SqlBuilder sbIgnore = new SqlBuilder();
			sbIgnore.append("select fid from t_fa_card_bus_ctr where ");
			sbIgnore.appendIn("fid", masterIds.toArray());
			// The entity list is a fixed literal inserted with String.format. No caller value goes
			// into this clause.
			sbIgnore.append(String.format(" and fsrcbillentityname not in (%s)",checkEntity));
			Set<Long> checkSet = new HashSet<>(masterIds.size());
			try (DataSet ignoreDataSet = DB.queryDataSet("FaRealCardDaoOrmImpl_check_bus_ctr", FaConstants.faDBRoute, sbIgnore)) {
				for (Row row : ignoreDataSet) {
					checkSet.add(row.getLong("fid"));
				}
			}
			existMasterIdSet.removeAll(checkSet);
			notExistMasterIdSet.removeAll(checkSet);
		}
		
		Date now = new Date();
		if (existMasterIdSet.size() > 0) {
			
			// Source statuses are compared by enum name against fbizstatus.
			List<String> fromBizStrList = fromBizStatuses.stream().map(v->v.name()).collect(Collectors.toList());
			
			SqlBuilder sb = new SqlBuilder();
			sb.append("update t_fa_card_bus_ctr set ");
			// The control row takes the new status, the current time and the calling document as
			// its new holder.
			sb.append("fbizstatus = ?,", new Object[] { toBizStatus });
		    sb.append("fmodifytime = ?,", new Object[] { now });
			sb.append("fsrcbillid = ?,", new Object[] { sourceId });
			sb.append("fsrcbillentityname = ?", new Object[] { sourceEntityType });
			sb.append(" where ");
			sb.appendIn("fid", existMasterIdSet.toArray());
			// Only rows whose current status is one of the source statuses can move.
			sb.appendIn("and fbizstatus", fromBizStrList.toArray());
			
			// 准备中、反审核删除和折旧场景不校验来源单据
			if (!fromReady && !fromDeleteUnaudit && !fromDepre) { 
				// On the strict path, the row must also be held by this same source document and
				// entity. This stops one document from releasing another document's hold.
				sb.append("and fsrcbillid = ?", new Object[] { sourceId });
				sb.append("and fsrcbillentityname  = ?", new Object[] { sourceEntityType });
			}
			
			// A card that holds any book sub-lock cannot change status here.
			sb.append("and fsublocknum = 0");
			int updateRows = DB.update(FaConstants.faDBRoute, sb);
			// Every existing row must be updated. A shorter count means some card is held
			// elsewhere, and the exception lists those cards.
			if (updateRows != existMasterIdSet.size()) {
				String alterNumber = getOtherHoldRealAlterString(toBizStatus, existMasterIdSet, sourceId, sourceEntityType);
				throw new KDBizException(String.format(ResManager.loadKDString("操作异常,以下资产编码的卡片正在做如下业务：%s", "FaRealCardDaoOrmImpl_01", "fi-fa-business", new Object[0]),alterNumber));
			}
		}

		// Master ids with no control row get a new one with the target status, this source as
		// holder and zero sub-locks.
		if (notExistMasterIdSet.size() > 0) {
			MainEntityType cardBusCotrType = EntityMetadataCache.getDataEntityType("fa_card_bus_ctr");
			List<DynamicObject> notExistBusCtrList = new ArrayList<>(notExistMasterIdSet.size());
			for (Long masterId : notExistMasterIdSet) {
				DynamicObject cardBusCotrDy = new DynamicObject(cardBusCotrType);
				cardBusCotrDy.set("id", masterId);
				cardBusCotrDy.set("bizstatus", toBizStatus);
				cardBusCotrDy.set("srcbillid", sourceId);
				cardBusCotrDy.set("srcbillentityname", sourceEntityType);
				cardBusCotrDy.set("sublocknum", 0);
				cardBusCotrDy.set("modifytime", now);
				notExistBusCtrList.add(cardBusCotrDy);
			}
			SaveServiceHelper.save(notExistBusCtrList.toArray(new DynamicObject[notExistBusCtrList.size()]));
		}
		
		// The depreciation cases change only the control table. Every other case also writes the
		// new status onto the cards through the two-argument overload.
		if( !fromDepre && !backDepre) {
			batchUpdateBizStatus(pks,toBizStatus);
		}
	}

	private final String[] busCtrArr = {"id","srcbillid","srcbillentityname"};
	private final String[] cardArr = {"number"};
	/**
	 *  拼接被其他业务占用的卡片资产编码及占用信息
	 */
	private String getOtherHoldRealAlterString(BizStatusEnum toBizStatus, Set<Long> existMasterIdSet, Object sourceId, String sourceEntityType) {
		
		// First finds cards that hold book sub-locks, reading one row per detail entry through the
		// detail fields.
		QFilter[] filters = new QFilter[] { new QFilter("id", "in", existMasterIdSet),
				new QFilter("sublocknum", ">", 0) };
		DynamicObjectCollection ctrs = QueryServiceHelper.query("fa_card_bus_ctr", "id,detailentryentity.dtholdlockdataid dtholdlockdataid,detailentryentity.dtholdlockentityname dtholdlockentityname", filters);
		
		Map<Long, String[]> masterID2ArrMap = new HashMap<>(16);
		Map<Long, String> bookId2Name = new HashMap<>(16);
		
		// The counter j caps the sub-lock entries described at 51, which keeps the message and the
		// book lookups bounded.
		int j = 0; 
		Set<Long> existSubSet = new HashSet<>(existMasterIdSet.size());
		for (DynamicObject ctr : ctrs) {
			Long masterId = ctr.getLong("id");
			Long bookId = ctr.getLong("dtholdlockdataid");
			String entityNum = ctr.getString("dtholdlockentityname");
			existSubSet.add(masterId);
			if (j < 51) {
				String bookName = null;
				if (bookId2Name.get(bookId) == null) {
					// Book names are cached by id, so a book shared by many rows is queried once.
					// A missing book stops with an exception.
					DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "name", new QFilter[] { new QFilter("id", "=", bookId) });
					if (book == null) {
						throw new KDBizException(String.format(ResManager.loadKDString("操作异常,资产账簿ID[%1$s]在数据库不存在对应数据", "FaRealCardDaoOrmImpl_14", "fi-fa-business", new Object[0]),bookId));
					}
					bookName = book.getString("name");
					bookId2Name.put(bookId, bookName);
				} else {
					bookName = bookId2Name.get(bookId);
				}
				
				MainEntityType srcbillEntityType = EntityMetadataCache.getDataEntityType(entityNum);
				String billEntityDispName = srcbillEntityType.getDisplayName().getLocaleValue();

				// Value is [book name, "entityNumber_displayName"]. getValidatorAlter joins these
				// with the asset number.
				masterID2ArrMap.put(masterId, new String[] { bookName, entityNum + "_" + billEntityDispName });
				j++; 
			}
		}
		
		Set<String> alterSet = new HashSet<>(100);
		if (masterID2ArrMap.size() > 0) {
			// getValidatorAlter returns one string, so all sub-locked cards become a single
			// element of alterSet.
			String alterNums = getValidatorAlter(masterID2ArrMap);
			alterSet.add(alterNums);
		}
		if (existSubSet.size() > 0) {
			// Cards already reported as sub-locked are removed from the set checked next. This
			// changes the caller's existMasterIdSet.
			existMasterIdSet.removeAll(existSubSet);
		}
		if (existMasterIdSet.size() == 0) {
			return alterSet.toString();
		}
		
		// Cards already in the target status and held by this same source document are not
		// conflicts, so they are removed below.
		String[] toBizStatusArr = new String[] {toBizStatus.name()};
		SqlBuilder sb = new SqlBuilder();
		sb.append("select fid as id from t_fa_card_bus_ctr where ");
		sb.appendIn("fid", existMasterIdSet.toArray());
		sb.appendIn("and fbizstatus", toBizStatusArr);
		sb.append("and fsrcbillid = ?", new Object[] { sourceId });
		sb.append("and fsrcbillentityname  = ?", new Object[] { sourceEntityType });
		sb.append("and fsublocknum  = 0");
		Set<Long> existSet = new HashSet<>(existMasterIdSet.size()); 
		try (DataSet dataSet = DB.queryDataSet("OtherHoldRealAlter", FaConstants.faDBRoute, sb)) {
			Iterator<Row> it = dataSet.iterator(); 
			while (it.hasNext()) {
				Row row = it.next();
				Long id = (Long) row.get("id");
				existSet.add(id);
			}
		}
		
		// Whatever is left in existMasterIdSet is treated as held by another document.
		if (existMasterIdSet.size() != existSet.size()) {
			existMasterIdSet.removeAll(existSet);
		}
		
		Set<Long> exceptionMasterIdSet = new HashSet<>(100);
		// At most 51 of the remaining cards are described, so the IN lists below stay bounded.
		int i = 0;
		for (Long masterId : existMasterIdSet) {
			exceptionMasterIdSet.add(masterId);
			if (++i >= 51) break;
		}
		
		SqlBuilder sbCtr = new SqlBuilder();
		sbCtr.append("select fid as id,fsrcbillid as srcbillid,fsrcbillentityname as srcbillentityname from t_fa_card_bus_ctr where ");
		sbCtr.appendIn("fid", exceptionMasterIdSet.toArray());
		
		SqlBuilder sbR = new SqlBuilder();
		sbR.append("select fmasterid as masterid,fnumber as number from t_fa_card_real where ");
		sbR.appendIn("fmasterid", exceptionMasterIdSet.toArray());
		sbR.append("and fisbak = '0'");
	
		// Joins the control rows with the live cards on master id, so each conflict gives the
		// asset number and the holding document.
		try (DataSet dataSetCtr = DB.queryDataSet("OtherHoldRealAlterSrc", FaConstants.faDBRoute, sbCtr);
				DataSet dataSetR = DB.queryDataSet("OtherHoldRealAlterNumber", FaConstants.faDBRoute, sbR);
				DataSet numSrcDs  = dataSetCtr.join(dataSetR).on("id", "masterid").select(busCtrArr, cardArr).finish()) {
			Iterator<Row> itR = numSrcDs.iterator(); 
			while (itR.hasNext()) {
				Row row = itR.next();
				String number = (String) row.get("number");
				String srcbillentityname = (String) row.get("srcbillentityname");
				
				MainEntityType srcbillEntityType = EntityMetadataCache.getDataEntityType(srcbillentityname);
				String billEntityDispName = srcbillEntityType.getDisplayName().getLocaleValue();
				// Each conflict adds "[number,display name]" to the set, so duplicates collapse.
				alterSet.add("[" + number + "," + billEntityDispName + "]");
			}
		}
		// Set.toString wraps the entries, e.g. "[[A001,name], [A002,name]]", and their order is
		// not fixed.
		return alterSet.toString();
	}
	
	@Override
	public DynamicObject[] queryCardBySrcNumber(Long orgId,Object srcNumber,Set<String> realIds) {
		// Loads only id, bill status and business status of the cards created from the given
		// source number.
		return BusinessDataServiceHelper.load(entityName,"id,billstatus,bizstatus", getSrcNumberFilter(orgId,srcNumber,realIds));
	}
	
	@Override
	public int deleteCardBySrcNumber(Long orgId, Object srcNumber,Set<String> realIds) {
		// Both filters are built before any delete, because the fin-card filter needs the real
		// card ids while those cards still exist.
		QFilter[]  realCardfilters= getSrcNumberFilter(orgId, srcNumber,realIds);
		QFilter[] finCardFilters = getFinCardFilters(orgId, srcNumber,realIds);
		// Fin cards that reference the real cards are deleted first.
		FaFinCardDaoFactory.getInstance().deleteByFilter(finCardFilters);	
		DynamicObject[] realDynamics = FaRealCardDaoFactory.getInstance().query("id,numberrule,billnocoderule,barcoderule,billno", realCardfilters);
		// Share records of the cards are removed before the cards themselves.
		FaShareOpUtils.deleteFaShare(Arrays.asList(realDynamics),"fa_card_real");
		for(DynamicObject dataEntity:realDynamics){
			// Each card's bill number goes back to its code rule for reuse, using the org id as a
			// string.
			CodeRuleService instance = CodeRuleService.getInstance(dataEntity, orgId+"");
			FaCodeRulerUtils.dealBillNo(dataEntity);
			instance.recycleNumber("fa_card_real", dataEntity, orgId+"", dataEntity.getString("billno"));
		}	
		// Returns the number of real cards deleted by the inherited DAO.
		return dao.deleteByFilter(realCardfilters);
	}

	@Override
	public BizStatusEnum queryBizStatusByPk(Object pk) {
		// Loads the card's status string. valueOf throws if the stored text names no BizStatusEnum
		// constant.
		DynamicObject realCard = queryOne(comma("id","bizstatus"), pk);
		return BizStatusEnum.valueOf(realCard.getString("bizstatus"));
	}

	private QFilter[] getSrcNumberFilter(Long orgId, Object srcNumber, Set<String> realNumbers) {
		QFilter idFilter = null;
        // The asset-number filter is added only when numbers are given. Otherwise the third array
        // element stays null.
        if(realNumbers!=null&&realNumbers.size()>0){
            idFilter=new QFilter("number","in",realNumbers);
        }
		return new QFilter[]{
				new QFilter("srcbillnumber", "=", srcNumber)
		,new QFilter("org", "=", orgId)
        ,idFilter
		};
	}

	private QFilter[] getFinCardFilters(Long orgId, Object srcNumber,Set<String> realIds) {
		// Gets the real card ids by first running the same source-number query.
		DynamicObject[] realCards = queryCardBySrcNumber(orgId, srcNumber,realIds);
		Set<Object> idSet = getRealCardIdSet(realCards);
		return new QFilter[]{new QFilter("realcard", "in", idSet)};
	}

	private Set<Object> getRealCardIdSet(DynamicObject[] realCards) {
		// Collects the primary keys, which then fill the "realcard in" filter for fin cards.
		Set<Object> idSet = new HashSet<>(realCards.length);
		for (DynamicObject realCard : realCards) {
			idSet.add(realCard.getPkValue());
		}
		return idSet;
	}

	@Override
	public Optional<String> checkExistInitRealCardUnAudited(Object orgid) {
		
		// Looks for initial cards in the org that are not in audited status C and are not marked
		// justrealcard.
		DynamicObject[] realCardObjs = query("assetName",QFilter.of("initialcard = '1' and org = ? and billStatus != ? and justrealcard = '0'",orgid,BillStatus.C.name()),null,1);
		if(realCardObjs!=null&&realCardObjs.length>0){
			// When any card is found, the asset names are joined with commas into the Optional.
			return Optional.of(Stream.of(realCardObjs).map(v->v.getString("assetName")).collect(Collectors.joining(",")));
		}else {
			return Optional.empty();
		}
	}

	@SuppressWarnings("unused")
	@Override
	public void batchLockCard2Book(BizStatusEnum initBizStatuse,
			List<BizStatusEnum> fromBizStatuses,
			Map<Long, FaCardBusCtrDetailPo> masterId2detailMap) {
		// A null initial status, an empty source list or an empty map returns with no change.
		if (initBizStatuse == null) {
			return;
		}
		
		if (fromBizStatuses == null || fromBizStatuses.size() == 0) {
			return;
		}
		
		if (masterId2detailMap == null || masterId2detailMap.size() == 0) {
			return;
		}
		
		// 准备中或删除时可以不控制，不在业务控制单中
		Set<String> startStatus = new HashSet<>(2);
		startStatus.add(BizStatusEnum.READY.name());
		startStatus.add(BizStatusEnum.DELETE.name());
		String checkEntity =  "'fa_card_fin', 'fa_clearbill', 'fa_change_dept'"
							 + ", 'fa_assetsplitbill', 'fa_asset_devalue', 'fa_depreadjustbill'"
							 + ", 'fa_workload', 'fa_depre_sum', 'fa_depre'";

		SqlBuilder sbIgnore = new SqlBuilder();
		sbIgnore.append("select fid from t_fa_card_bus_ctr where ");
		sbIgnore.appendIn("fid", masterId2detailMap.keySet().toArray());
		// Cards in another status and held by a document outside the list are removed from
		// masterId2detailMap. This changes the caller's map, so such cards are skipped silently.
		sbIgnore.appendIn(" and fbizstatus not ", startStatus.toArray());
		sbIgnore.append(String.format(" and fsrcbillentityname not in (%s)",checkEntity));
		try (DataSet ignoreDataSet = DB.queryDataSet("FaRealCardDaoOrmImpl_check_bus_ctr", FaConstants.faDBRoute, sbIgnore)) {
			for (Row row : ignoreDataSet) {
				masterId2detailMap.remove(row.getLong("fid"));
			}
		}
		
		if (masterId2detailMap == null || masterId2detailMap.size() == 0) {
			return;
		}
		
		MainEntityType cardBusCtrType = EntityMetadataCache.getDataEntityType("fa_card_bus_ctr");
		// Loads only the control rows that already exist. Ids without a row are inserted further
		// down.
		DynamicObject[] cardBusCtrArr =  BusinessDataServiceHelper.load(masterId2detailMap.keySet().toArray(), cardBusCtrType);
		
		// 只有账簿分录存在时才报错
		validatorData4LockCard2Book(cardBusCtrArr, masterId2detailMap);
		
		List<Long> existedDataIds = new ArrayList<>(masterId2detailMap.size());
		for (DynamicObject cardBusCtr : cardBusCtrArr) {
			existedDataIds.add(cardBusCtr.getLong("id"));
		}
		
		// 新增的卡片处理
		if (existedDataIds.size() == 0) {
			insertCardBusCtr(initBizStatuse, masterId2detailMap);
		} else{ // 获取不存在卡片数据
			
			// Cards in the map without a control row get new rows, found by a linear contains on
			// existedDataIds.
			int size = masterId2detailMap.size() - existedDataIds.size();
			if (size != 0) {
				Map<Long, FaCardBusCtrDetailPo> notExistedData = new HashMap<>(size, 1f);
				for(Map.Entry<Long, FaCardBusCtrDetailPo> cardBusCtr : masterId2detailMap.entrySet()){
					if (!existedDataIds.contains(cardBusCtr.getKey())) {
						notExistedData.put(cardBusCtr.getKey(), cardBusCtr.getValue());
					}
				}
				insertCardBusCtr(initBizStatuse, notExistedData);
			}

			Date now = new Date();

			List<String> fromBizStrList = fromBizStatuses.stream().map(v->v.name()).collect(Collectors.toList());
			// 已存在的控制表数据分锁数加1
			SqlBuilder sb = new SqlBuilder();
			sb.append("update t_fa_card_bus_ctr set ");
			sb.append("fmodifytime = ?,", new Object[] { now });
			// The sub-lock counter is raised by one in SQL, so the row's current value is used
			// rather than the loaded one.
			sb.append("fsublocknum = fsublocknum+1");
			sb.append(" where ");
			sb.appendIn("fid", existedDataIds.toArray());
			// Only rows whose status is one of the source statuses may take a sub-lock.
			sb.appendIn("and fbizstatus", fromBizStrList.toArray());
			int updateRows = DB.update(FaConstants.faDBRoute, sb);

			// If any existing row was not raised, the exception lists those cards and the entities
			// that hold them.
			if (updateRows != existedDataIds.size()) {
				
				String alterNumber = getNotSubBusMasterIds(existedDataIds, fromBizStatuses);
				throw new KDBizException(String.format(ResManager.loadKDString("操作异常,以下资产编码的卡片获取账簿分锁失败，正在做其他业务：[%1$s]", "FaRealCardDaoOrmImpl_13", "fi-fa-business", new Object[0]),alterNumber));
			}
			
			// Adds one detail entry per existing row for the book and source entity being locked,
			// in step with the counter.
			for (DynamicObject cardBusCtr : cardBusCtrArr) {
				DynamicObjectCollection detailsDoList = cardBusCtr.getDynamicObjectCollection("detailentryentity");
				DynamicObject detailEntityEntry = detailsDoList.addNew();
				FaCardBusCtrDetailPo detail = masterId2detailMap.get(cardBusCtr.getLong("id"));
				detailEntityEntry.set("dtholdlockentityname", detail.getSourceEntityType());
				detailEntityEntry.set("dtholdlockdataid", detail.getAssetBookId());
				detailEntityEntry.set("dtmodifytime", now);
			}
			// Saves the loaded control rows with their new entries. Their in-memory sublocknum is
			// still the loaded value.
			SaveServiceHelper.save(cardBusCtrArr);
		}
	}
	
	private void  validatorData4LockCard2Book(DynamicObject[] cardBusCtrArr, Map<Long, FaCardBusCtrDetailPo> masterId2detailMap) {
		
		Map<Long, String[]> masterID2ArrMap = new HashMap<>(16);
		Map<Long, String> bookId2Name = new HashMap<>(16);
		for (DynamicObject cardBusCtr : cardBusCtrArr) {
			
			DynamicObjectCollection detailEntity = cardBusCtr.getDynamicObjectCollection("detailentryentity");
			FaCardBusCtrDetailPo cardBusCtrDetailPo = masterId2detailMap.get(cardBusCtr.getLong("id"));
			// 查找同一账簿、同一单据的加锁分录是否已存在，存在则记录下来报错
			String sublockdataid2EntityNameDB = cardBusCtrDetailPo.getAssetBookId() + "_" + cardBusCtrDetailPo.getSourceEntityType();
			for (DynamicObject detail : detailEntity) {
				
				String detailKey = detail.getString("dtholdlockdataid") + "_" + detail.getString("dtholdlockentityname");
				// Only the first entry that matches is reported for each card, because the loop
				// breaks after it.
				if (!sublockdataid2EntityNameDB.equals(detailKey)) continue; 
				
				// 账簿名称map桥接转换
				Long bookId = detail.getLong("dtholdlockdataid");
				String bookName = null;
				if (bookId2Name.get(bookId) == null) {
					DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook", "name", new QFilter[] { new QFilter("id", "=", bookId) });
					if (book == null) {
						throw new KDBizException(String.format(ResManager.loadKDString("操作异常,资产账簿ID[%1$s]在数据库不存在对应数据", "FaRealCardDaoOrmImpl_14", "fi-fa-business", new Object[0]),bookId));
					}
					bookName = book.getString("name");
					bookId2Name.put(bookId, bookName);
				} else { 
					bookName = bookId2Name.get(bookId);
				}

				String entityNum = detail.getString("dtholdlockentityname");
				MainEntityType srcbillEntityType = EntityMetadataCache.getDataEntityType(entityNum);
				String billEntityDispName = srcbillEntityType.getDisplayName().getLocaleValue();
				// Records [book name, "entity_displayName"] for the message built by
				// getValidatorAlter.
				masterID2ArrMap.put(cardBusCtr.getLong("id"), new String[] { bookName, entityNum + "_" + billEntityDispName });
				break;
			}
		}
		
		if (masterID2ArrMap.size() > 0) {
			String alterNums = getValidatorAlter(masterID2ArrMap);
			// Any duplicate lock on the same book and entity rejects the whole batch.
			throw new KDBizException(String.format(ResManager.loadKDString("操作异常,以下资产编码的卡片目前正在做账簿业务，请稍后再试：[%1$s]", "FaRealCardDaoOrmImpl_15", "fi-fa-business", new Object[0]),alterNums));
		}
	}

	private String getValidatorAlter(Map<Long, String[]> masterID2ArrMap) {
		
		if (masterID2ArrMap == null || masterID2ArrMap.size() == 0 ) {
			// Returns an empty string when there is nothing to report.
			return ""; // 不存在异常
		}
		SqlBuilder sbR = new SqlBuilder(); 
		sbR.append("select fmasterid,fnumber as number from t_fa_card_real where ");
		sbR.appendIn("fmasterid", masterID2ArrMap.keySet().toArray());
		// Only live cards give the asset number. Snapshots with the same master id are excluded.
		sbR.append("and fisbak = '0'");
		
		StringBuilder alterSb = new StringBuilder();
		int i = 0;
		try (DataSet dataSetR = DB.queryDataSet("getValidatorAlter", FaConstants.faDBRoute, sbR)) {
			for (Row real : dataSetR) {
				String number = real.getString("number");
				Long masterid = real.getLong("fmasterid");
				String[] arrTemp = masterID2ArrMap.get(masterid);
				if (i == 0) {
					// Each card becomes "[number,bookName_entity_displayName]", and the entries
					// are joined by commas.
					alterSb.append("[").append(number).append(",").append(arrTemp[0]).append("_").append(arrTemp[1]).append("]");
				} else {
					alterSb.append(",").append("[").append(number).append(",").append(arrTemp[0]).append("_").append(arrTemp[1]).append("]");
				}
				i++;
			}
		}
		return alterSb.toString();
	}

	private void insertCardBusCtr(BizStatusEnum initBizStatuse,
			Map<Long, FaCardBusCtrDetailPo> masterId2detailMap) {
		MainEntityType cardBusCtrType = EntityMetadataCache.getDataEntityType("fa_card_bus_ctr");
		List<DynamicObject> notExistBusCtrList = new ArrayList<>(masterId2detailMap.size());
		Date now = new Date();
		for (Map.Entry<Long, FaCardBusCtrDetailPo> cardBusCtr : masterId2detailMap.entrySet()) {
			DynamicObject cardBusCotrDy = new DynamicObject(cardBusCtrType);
			cardBusCotrDy.set("id", cardBusCtr.getKey());
			// Stores the status name, whereas batchUpdateBizStatus stores the enum itself.
			cardBusCotrDy.set("bizstatus", initBizStatuse.name());
			// 通过分录加锁的时候，单据信息给默认值
			cardBusCotrDy.set("srcbillid", 0L);
			cardBusCotrDy.set("srcbillentityname", "fa_depre");
			// The counter starts at 1, matching the single detail entry added below.
			cardBusCotrDy.set("sublocknum", 1);
			cardBusCotrDy.set("modifytime", now);
			DynamicObjectCollection detailEntity = cardBusCotrDy.getDynamicObjectCollection("detailentryentity");
			DynamicObject detailEntityEntry = detailEntity.addNew();
			FaCardBusCtrDetailPo detail = cardBusCtr.getValue();
			detailEntityEntry.set("dtholdlockentityname", detail.getSourceEntityType());
			detailEntityEntry.set("dtholdlockdataid", detail.getAssetBookId());
			detailEntityEntry.set("dtmodifytime", now);
			notExistBusCtrList.add(cardBusCotrDy);
		}
		SaveServiceHelper.save(notExistBusCtrList.toArray(new DynamicObject[notExistBusCtrList.size()]));
	}

	@SuppressWarnings({ "unused", "resource" })
	@Override
	public void batchUnLockCard2Book(Map<Long, FaCardBusCtrDetailPo> masterId2detailMap) {
		
		if (masterId2detailMap == null || masterId2detailMap.size() == 0) {
			return;
		}
		MainEntityType cardBusCtrType = EntityMetadataCache.getDataEntityType("fa_card_bus_ctr");
		// Loads the control rows of the cards to unlock. Ids without a row are ignored.
		DynamicObject[] cardBusCtrArr =  BusinessDataServiceHelper.load(masterId2detailMap.keySet().toArray(), cardBusCtrType);
		
		// 查找已经账簿ID加锁分录数据是否存在，如果存在直接进行删除
		Set<Long> deleteEntryIDSet = new HashSet<>(masterId2detailMap.size());
		Set<Long> updateMasterIdSet = new HashSet<>(masterId2detailMap.size());
		Set<Long> sublocknumNotRightSet = new HashSet<>(16);
		
		for (DynamicObject cardBusCtrData : cardBusCtrArr) {
			
			int sublocknum = cardBusCtrData.getInt("sublocknum"); 
			// 没有分锁，不能释放
			if (sublocknum < 1) {
				sublocknumNotRightSet.add(cardBusCtrData.getLong("id"));
				continue;
			}
			
			DynamicObjectCollection detailEntity = cardBusCtrData.getDynamicObjectCollection("detailentryentity");
			FaCardBusCtrDetailPo cardBusCtrDetailPo = masterId2detailMap.get(cardBusCtrData.getLong("id"));
			String sublockdataid2EntityName = cardBusCtrDetailPo.getAssetBookId() + "_" + cardBusCtrDetailPo.getSourceEntityType();
			for (DynamicObject detail : detailEntity) {
				String detailKey = detail.getString("dtholdlockdataid") + "_" + detail.getString("dtholdlockentityname");
				// Only the first detail entry that matches this book and entity is deleted, so
				// each call releases one sub-lock per card.
				if (!sublockdataid2EntityName.equals(detailKey)) continue;
				updateMasterIdSet.add(cardBusCtrData.getLong("id"));
				deleteEntryIDSet.add(detail.getLong("id"));
				break;
			}
		}
		
		// Rows without sub-locks reject the whole batch before any delete or update.
		if (sublocknumNotRightSet.size() > 0) {
			String alterNums = getRealIDNumber(sublocknumNotRightSet);
			throw new KDBizException(String.format(ResManager.loadKDString("操作异常,以下资产编码的卡片目前没有做账簿业务，释放失败：[%1$s]", "FaRealCardDaoOrmImpl_12", "fi-fa-business", new Object[0]),alterNums));
		}
		
		if (deleteEntryIDSet.size() > 0) {
			SqlBuilder deleteSb = new SqlBuilder();
			deleteSb.append("delete t_fa_card_bus_ctr_detail where ");
			deleteSb.appendIn("FEntryID ", deleteEntryIDSet.toArray());
			int deleteRows = DB.update(FaConstants.faDBRoute, deleteSb);
			// Every matched entry must be deleted. Otherwise the exception lists the cards being
			// released.
			if (deleteRows != deleteEntryIDSet.size()) {
				String alterNums = getRealIDNumber(updateMasterIdSet);
				throw new KDBizException(String.format(ResManager.loadKDString("操作异常,以下资产编码的卡片释放账簿业务分锁失败，请稍后再试：[%1$s]", "FaRealCardDaoOrmImpl_11", "fi-fa-business", new Object[0]),alterNums));
			}
		}
		
		// If no card had a matching entry, nothing is deleted and the counters stay as they are.
		if (updateMasterIdSet.size() == 0) {
			return; // 不执行更新
		}
		
		Date now = new Date();
		// 控制表分锁数减1
		SqlBuilder sb = new SqlBuilder();
		sb.append("update t_fa_card_bus_ctr set ");
		sb.append("fmodifytime = ?,", new Object[] { now });
		sb.append("fsublocknum = fsublocknum-1");
		sb.append(" where ");
		sb.appendIn("fid", updateMasterIdSet.toArray());
		// The "> 0" guard keeps a counter from going below zero. A row that already reached zero
		// lowers updateRows and triggers the error.
		sb.append("and fsublocknum > 0");
		int updateRows = DB.update(FaConstants.faDBRoute, sb);

		if (updateRows != updateMasterIdSet.size()) {
			String alterNums = getRealIDNumber(updateMasterIdSet);
			throw new KDBizException(String.format(ResManager.loadKDString("操作异常,以下资产编码的卡片[%1$s]释放账簿业务分锁失败，请稍后再试", "FaRealCardDaoOrmImpl_11", "fi-fa-business", new Object[0]),alterNums));
		}
	}

	private String getRealIDNumber(Set<Long> masterIds) {

		 // Returns an empty string when there is nothing to report.
		 if (masterIds == null || masterIds.size() == 0 ) {
			 return ""; // 不存在异常
		 }
		 
		 SqlBuilder sbR = new SqlBuilder(); 
		 // Lists live card numbers separated by commas, e.g. "A001,A002".
		 sbR.append("select fnumber as number from t_fa_card_real where ");
		 sbR.appendIn("fmasterid", masterIds.toArray());
		 sbR.append("and fisbak = '0'");
		 StringBuilder alterSb = new StringBuilder();
		 int i = 0;
		try (DataSet dataSetR = DB.queryDataSet("OtherHoldRealAlterNumber", FaConstants.faDBRoute, sbR)) {
			for (Row real : dataSetR) {
				String number = real.getString("number");
				if (i == 0) {
					alterSb.append(number);
				} else {
					alterSb.append(",").append(number);
				}
				i++;
			}
		}
		return alterSb.toString();
	}
	
	/** 查询不处于给定业务状态的卡片，拼接其资产编码和占用单据名称 */
    private String getNotSubBusMasterIds(List<Long> masterIds, List<BizStatusEnum> fromBizStatuses) {
    	
    	List<String> fromBizStrList = fromBizStatuses.stream().map(v -> v.name()).collect(Collectors.toList());
    	SqlBuilder sbCtr = new SqlBuilder(); 
    	sbCtr.append("select fid,fsrcbillentityname from t_fa_card_bus_ctr where ");
    	sbCtr.appendIn("fid", masterIds.toArray());
    	// Finds cards whose control row is not in any of the source statuses, which are the rows
    	// the sub-lock increment skipped.
    	sbCtr.appendIn("and FBIZSTATUS not ", fromBizStrList.toArray());
    	
    	Set<Long> errorMasterIds = new HashSet<>(masterIds.size(), 1f); 
    	Map<Long, String> masterId2EntityLocalNameMap = new HashMap<>(masterIds.size(), 1f);
    	
    	try (DataSet dataSetCtr = DB.queryDataSet("getNotSubBusMasterIds", FaConstants.faDBRoute, sbCtr)) {
    		for (Row ctr : dataSetCtr) {
    			
    			errorMasterIds.add(ctr.getLong("fid"));
    			String entityName = ctr.getString("fsrcbillentityname");
    			// A row with a blank holder entity has no display name, so its number is shown
    			// without one.
    			if (entityName.trim().length() > 0) {
    				MainEntityType srcbillEntityType = EntityMetadataCache.getDataEntityType(entityName);
    				String billEntityDispName = srcbillEntityType.getDisplayName().getLocaleValue();
    				masterId2EntityLocalNameMap.put(ctr.getLong("fid"), billEntityDispName);
    			}
    		}
    	}
    	
		// An empty string means every card was in a source status.
		if (errorMasterIds == null || errorMasterIds.size() == 0 ) {
			return ""; // 不存在异常
		}
		
		SqlBuilder sbR = new SqlBuilder(); 
		sbR.append("select fmasterid,fnumber as number from t_fa_card_real where ");
		sbR.appendIn("fmasterid", errorMasterIds.toArray());
		sbR.append("and fisbak = '0'");
		
		StringBuilder alterSb = new StringBuilder();
		int i = 0;
		try (DataSet dataSetR = DB.queryDataSet("OtherHoldRealAlterNumber", FaConstants.faDBRoute, sbR)) {
			for (Row real : dataSetR) {
				
				Long masterId = real.getLong("fmasterid");
				String entityLocalName = masterId2EntityLocalNameMap.get(masterId);
				entityLocalName = entityLocalName == null ? "" : entityLocalName;
				String number = real.getString("number");
				
				if (i == 0) {
					// Each card becomes "[number]displayName", and the entries are joined by
					// commas.
					alterSb.append("[").append(number).append("]").append(entityLocalName);
				} else {
					alterSb.append(",").append("[").append(number).append("]").append(entityLocalName);
				}
				i++;
			}
		}
		return alterSb.toString();
    }

}
