/*
 * Finds bills that still reference a given set of physical asset cards (real cards) after a given
 * business date, across every asset book of the organisation. check() and checkWhenun() call one
 * helper per bill type in a fixed order. For each book, a helper combines a static cardFilterFor*
 * card filter with a date or period filter from genFinalFilter or genFinalFilterWhenun, queries
 * the bills and skips the bill identified by billPk. Each bill type that has matches appends one
 * "name：numbers" entry to the shared bizBillNumberLst, and the result joins these entries with
 * ";". checkAndReturnRealCard() runs the same kinds of queries but returns the matched card ids
 * instead. Nothing in the class clears bizBillNumberLst, so a second check or checkWhenun call on
 * the same instance repeats the earlier entries.
 */
package kd.fi.fa.business.periodclose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.dao.factory.FaAssetBookDaoFactory;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 期间后业务检查
 */
public class FutureBizChecker {
	/**
	 * Used by the real-card helpers to log every matching row together with its filters, for
	 * tracing.
	 */
	private static final Log logger = LogFactory.getLog(FutureBizChecker.class);
	private static final String AUDITDATE = "auditdate";
	/**
	 * Shared accumulator written by every number-collecting helper, one entry per bill type that
	 * has matches; check and checkWhenun only read it at the end.
	 */
	private List<String> bizBillNumberLst = new ArrayList<String>();
	/**
	 * Card ids placed in every card filter; their count also sizes the result sets, so this must
	 * not be null when checkAndReturnRealCard runs.
	 */
	private Set<Object> realCardPkSet;
	/**
	 * Id of the bill currently being processed; any query row with this id is skipped. When it is
	 * null, nothing is skipped.
	 */
	private Object billPk;
	private Object orgId;
	/**
	 * 业务时间
	 */
	private Date date;

	/**
	 * Only stores the references; no query runs until one of the check methods is called.
	 */
	public FutureBizChecker(Object billPk,Object orgId,Set<Object> realCardPkSet, Date date) {
		this.billPk = billPk;
		this.orgId = orgId;
		this.realCardPkSet = realCardPkSet;
		this.date = date;
	}
	
	/**
	 * 期间后业务校验
	 * @return 存在后续业务的单据信息
	 */
	public Optional<String> check() {
		// Date-based bills are compared with the end date of the period that contains this.date,
		// and period-based bills with that period's id. The order of entries in the result follows
		// the order of the calls below.
		String entityName = "fa_change_dept";
		// The books are loaded once and reused by every helper, so each bill type is queried once
		// per book.
		DynamicObject[] assetBookObjs = FaAssetBookDaoFactory.getInstance().queryAllBookByOrg(orgId);
		collectBizBillNumbers(assetBookObjs, ResManager.loadKDString("变更单", "FutureBizChecker_0",
				"fi-fa-business", new Object[0]), entityName, "changeDate", this.date,FutureBizChecker::cardFilterForChange);
		
		entityName = "fa_clearbill";
		// 结帐期间结束之后，是否存在清理单
		collectBizBillNumbers(assetBookObjs, ResManager.loadKDString("清理单", "FutureBizChecker_2", "fi-fa-business",
				new Object[0]), entityName, "cleardate", this.date,FutureBizChecker::cardFilterForClear);

		entityName = "fa_dispatch";
		collectBizBillNumbers(assetBookObjs, ResManager.loadKDString("调拨单", "FutureBizChecker_3", "fi-fa-business",
				new Object[0]), entityName, "dispatchdate", this.date,FutureBizChecker::cardFilterForDispatch);

		// 检查减值单
		// 资产账簿已关账时，过滤检查日期所在期间之后的单据
		checkPeriodBill(assetBookObjs, ResManager.loadKDString("减值单", "FutureBizChecker_4", "fi-fa-business",
				new Object[0]), "fa_asset_devalue",FutureBizChecker::cardFilterForDeValue, this.date,"devalueperiod");
		// 工作量维护单
		checkPeriodBill(assetBookObjs, ResManager.loadKDString("工作量维护", "FutureBizChecker_5", "fi-fa-business",
				new Object[0]), "fa_workload",FutureBizChecker::cardFilterForWorkload, this.date,"period");
		// 折旧调整单（将来期间是否在调整单中存在记录）
		checkPeriodBill(assetBookObjs, ResManager.loadKDString("折旧调整单", "FutureBizChecker_6", "fi-fa-business",
				new Object[0]), "fa_depreadjustbill",FutureBizChecker::cardFilterForDepreAdjust, this.date,"period");
		
		entityName = "fa_assetsplitbill";
		// 资产拆分单
		collectBizBillNumbers(assetBookObjs, ResManager.loadKDString("资产拆分单", "FutureBizChecker_7", "fi-fa-business",
				new Object[0]), entityName, "splitdate", this.date,FutureBizChecker::cardFilterForAssetSplit);

		// Bill types without matches add no entry, so an empty list means no later business was
		// found.
		if (bizBillNumberLst.isEmpty()) {
			// 未发现后续业务单
			return Optional.empty();
		}
		// For example, change entry "变更单：C1" and clear entry "清理单：Q1,Q2" become
		// "变更单：C1;清理单：Q1,Q2".
		return Optional.of(bizBillNumberLst.stream().collect(Collectors.joining(";")));
	}
	
	/**
	 * Every bill type here is filtered on audit date (auditdate >= date) rather than on business
	 * date or period. Impairment and depreciation adjustment bills are reported by bill number,
	 * and workload bills are checked last through checkPeriodBillWhenun.
	 */
	public Optional<String> checkWhenun() {
		String entityName = "fa_change_dept";
		DynamicObject[] assetBookObjs = FaAssetBookDaoFactory.getInstance().queryAllBookByOrg(orgId);
		collectBizBillNumbersWhenun(
				assetBookObjs, ResManager.loadKDString("变更单", "FutureBizChecker_0",
						"fi-fa-business", new Object[0]),
				entityName, "auditdate", this.date, FutureBizChecker::cardFilterForChange);

		entityName = "fa_clearbill";
		collectBizBillNumbersWhenun(
				assetBookObjs, ResManager.loadKDString("清理单", "FutureBizChecker_2", "fi-fa-business",
						new Object[0]),
				entityName, "auditdate", this.date, FutureBizChecker::cardFilterForClear);

		entityName = "fa_dispatch";
		collectBizBillNumbersWhenun(
				assetBookObjs, ResManager.loadKDString("调拨单", "FutureBizChecker_3", "fi-fa-business",
						new Object[0]),
				entityName, "auditdate", this.date, FutureBizChecker::cardFilterForDispatch);

		entityName = "fa_asset_devalue";
		collectBizBillNumbersWhenun(
				assetBookObjs, ResManager.loadKDString("减值单", "FutureBizChecker_4", "fi-fa-business",
						new Object[0]),
				entityName, "auditdate", this.date, FutureBizChecker::cardFilterForDeValue);

		entityName = "fa_depreadjustbill";
		// 折旧调整单
		collectBizBillNumbersWhenun(
				assetBookObjs, ResManager.loadKDString("折旧调整单", "FutureBizChecker_6", "fi-fa-business",
						new Object[0]),
				entityName, "auditdate", this.date, FutureBizChecker::cardFilterForDepreAdjust);

		entityName = "fa_assetsplitbill";
		// 资产拆分单
		collectBizBillNumbersWhenun(
				assetBookObjs, ResManager.loadKDString("资产拆分单", "FutureBizChecker_7", "fi-fa-business",
						new Object[0]),
				entityName, "auditdate", this.date, FutureBizChecker::cardFilterForAssetSplit);

		entityName = "fa_workload";
		// 工作量维护单
		checkPeriodBillWhenun(assetBookObjs, ResManager.loadKDString("工作量维护", "FutureBizChecker_5", "fi-fa-business",
				new Object[0]), entityName,FutureBizChecker::cardFilterForWorkload, this.date,"auditdate");
		
		if (bizBillNumberLst.isEmpty()) {
			// 未发现后续业务单
			return Optional.empty();
		}
		return Optional.of(bizBillNumberLst.stream().collect(Collectors.joining(";")));
	}
	
	/**
	 * 获取存在后续业务的实物卡片id
	 * @return 返回实物卡片id集合
	 */
	public Set<Object> checkAndReturnRealCard() {
		// Union over all bill types; a card found by several bill types is stored once.
		Set<Object> realCardIdSet = new HashSet<>(realCardPkSet.size());
		
		DynamicObject[] assetBookObjs = FaAssetBookDaoFactory.getInstance().queryAllBookByOrg(orgId);
		
		String entityName = "fa_change_dept";
		// The selected card field must be the same entry field that cardFilterForChange filters
		// on, so that each returned row carries the matched card.
		Set<Object> checkResult = collectBizBillRealCardIds(assetBookObjs, entityName,"changeDate",Fa.dot(new String[]{"fieldentry.realcard1"}), this.date,FutureBizChecker::cardFilterForChange);
		realCardIdSet.addAll(checkResult);
		
		entityName = "fa_clearbill";
		// 结帐期间结束之后，是否存在清理单
		checkResult = collectBizBillRealCardIds(assetBookObjs, entityName,"cleardate",Fa.dot(new String[]{"detail_entry", "realcard"}), this.date,FutureBizChecker::cardFilterForClear);
		realCardIdSet.addAll(checkResult);
		
		entityName = "fa_dispatch";
		checkResult = collectBizBillRealCardIds(assetBookObjs, entityName,"dispatchdate",Fa.dot(new String[]{"dispatchentry", "realcard"}), this.date,FutureBizChecker::cardFilterForDispatch);
		realCardIdSet.addAll(checkResult);
		
		// 检查减值单
		checkResult = checkPeriodBillWithRealCard(assetBookObjs, "fa_asset_devalue",FutureBizChecker::cardFilterForDeValue, this.date,"devalueperiod", "changebillentry.realcard");
		realCardIdSet.addAll(checkResult);
		
		// 工作量维护单
		checkResult = checkPeriodBillWithRealCard(assetBookObjs, "fa_workload", FutureBizChecker::cardFilterForWorkload,this.date, "period", "realcard");
		realCardIdSet.addAll(checkResult);
		
		// 折旧调整单
		checkResult = checkPeriodBillWithRealCard(assetBookObjs, "fa_depreadjustbill",FutureBizChecker::cardFilterForDepreAdjust, this.date, "period",Fa.dot(new String[]{"entryentity", "realcard"}));
		realCardIdSet.addAll(checkResult);
		
		entityName = "fa_assetsplitbill";
		checkResult = collectBizBillRealCardIds(assetBookObjs, entityName,"splitdate",Fa.dot(new String[]{"assetsplitentry", "realcard"}), this.date,FutureBizChecker::cardFilterForAssetSplit);
		realCardIdSet.addAll(checkResult);
		
		return realCardIdSet;
	}
	
	/**
	 * Only closed books (status "C", ignoring case) are queried, so open books add nothing here.
	 * This differs from collectBizBillNumbers, which queries every book.
	 */
	private void checkPeriodBill(DynamicObject[] assetBookObjs, String billName, String entityName,BiFunction<Set<Object>, Long, List<QFilter>> cardFilterSupp, Date date,String dateFieldName) {
		Set<String> numberSet = new HashSet<>();
		for (DynamicObject assetBook : assetBookObjs) {
			String status = assetBook.getString("status");
			if(status.equalsIgnoreCase("C")) {
				// 已经关账
				List<QFilter> finalFilters = genFinalFilter(assetBook,cardFilterSupp,dateFieldName,date,true);
				String selectFields = "billno,id";
				// Workload bills are shown as depreciation-use name plus period number instead of
				// a bill number; for example, use "GAAP" and period "P05" give "GAAP-P05".
				if (isWorkload(entityName, dateFieldName)) {
					selectFields = "depreuse.name depreusename,period.number periodnumber,id";
				}
				DynamicObjectCollection bills = QueryServiceHelper.query(entityName,
						selectFields, finalFilters.toArray(new QFilter[0]));
				if(bills!=null && bills.size()>0) {
					for (DynamicObject bill : bills) {
						// Keeps the bill being processed from reporting itself as later business.
						if(this.billPk != null && bill.get("id").equals(this.billPk)) {
							//不检查自己
							continue;
						}
						String billStr = "";
						if (isWorkload(entityName, dateFieldName)) {
							billStr = bill.getString("depreusename") + "-"
									+ bill.getString("periodnumber");
						} else {
							billStr = bill.getString("billno");
						}
						// The set removes duplicates, so a bill found through several books is
						// listed once.
						numberSet.add(billStr);
					}
				}
			}
		}
		// The entry is added only when something was found.
		if(numberSet.size()>0) {
			bizBillNumberLst.add(billName + "：" + Fa.join(numberSet, ","));
		}
	}
	
	/**
	 * Unlike checkPeriodBill, every book is queried whatever its status. Open books get only the
	 * card and depreciation-use filters, because genFinalFilterWhenun adds the date filter only
	 * for closed books.
	 */
	private void checkPeriodBillWhenun(DynamicObject[] assetBookObjs, String billName, String entityName,
			 BiFunction<Set<Object>, Long, List<QFilter>> cardFilterSupp, Date date,
			String dateFieldName) {
		Set<String> numberSet = new HashSet<>();
		for (DynamicObject assetBook : assetBookObjs) {
			// The final true argument has no effect, because genFinalFilterWhenun does not read
			// it.
			List<QFilter> finalFilters = genFinalFilterWhenun(assetBook, cardFilterSupp, dateFieldName, date, true);
			String selectFields = "id, depreuse.name depreusename, period.number periodnumber, realcard.number realcardnumber";
			DynamicObjectCollection bills = QueryServiceHelper.query(entityName, selectFields,
					finalFilters.toArray(new QFilter[0]));
			if (bills != null && bills.size() > 0) {
				for (DynamicObject bill : bills) {
					if (this.billPk != null && bill.get("id").equals(this.billPk)) {
						continue;
					}
					// The real card number is appended so rows of one use and period stay
					// distinct; for example "GAAP-P05-RC001".
					String billStr = bill.getString("depreusename") + "-" + bill.getString("periodnumber") + "-"
							+ bill.getString("realcardnumber");
					numberSet.add(billStr);
				}
			}
		}

		if (numberSet.size() > 0) {
			bizBillNumberLst.add(billName + "：" + Fa.join(numberSet, ","));
		}

	}

	/**
	 * 是否是工作量维护
	 * @param entityName
	 * @param dateFieldName
	 * @return
	 */
	private boolean isWorkload(String entityName, String dateFieldName) {
		// fa_depreadjustbill also uses a field named "period" but is excluded, so it keeps
		// bill-number display. Impairment bills use "devalueperiod", so they are not treated as
		// workload either.
		if (dateFieldName.equals("period") && !"fa_depreadjustbill".equals(entityName)) {
			return true;
		}
		return false;
	}

	/**
	 * Same closed-book rule and period-id comparison as checkPeriodBill, but the card field of
	 * each matching row is returned instead of a display string.
	 */
	private Set<Object> checkPeriodBillWithRealCard(DynamicObject[] assetBookObjs,String entityName, BiFunction<Set<Object>, Long, List<QFilter>> cardFilterSupp, Date date,String dateFieldName,String realCardFieldName) {
		Set<Object> realCardIdSet = new HashSet<>(realCardPkSet.size());
		for (DynamicObject assetBook : assetBookObjs) {
			String status = assetBook.getString("status");
			if(status.equalsIgnoreCase("C")) {
				// 已经关账
				List<QFilter> finalFilters = genFinalFilter(assetBook,cardFilterSupp,dateFieldName,date,true);
				QFilter[] filterArr = finalFilters.toArray(new QFilter[0]);
				DynamicObjectCollection bills = QueryServiceHelper.query(entityName,
						Fa.comma(new String[]{realCardFieldName,"id"}), filterArr);
				if(bills!=null && bills.size()>0) {
					for (DynamicObject bill : bills) {
						if(this.billPk != null && bill.get("id").equals(this.billPk)) {
							//不检查自己
							continue;
						}
						// One id is added per returned row. Whatever the query returns in the card
						// field is added, so the result holds ids, not card objects.
						realCardIdSet.add(bill.get(realCardFieldName));
						logger.info(String.format("存在后续业务：实物卡片id【%s】，单据标识【%s】，单据id【%s】，业务日期字段名【%s】，检查的日期【%s】，过滤条件：【%s】",bill.get(realCardFieldName),entityName,bill.get("id"),dateFieldName,date==null?null:DateUtil.getLongDate().format(date),Arrays.toString(filterArr)));
					}
				}
			}
		}
		return realCardIdSet;
	}
	
	/**
	 * Queries every book; only closed books with a non-null date also get a date filter. It loads
	 * bill objects and compares primary keys through getPkValue.
	 */
	private void collectBizBillNumbers(DynamicObject[] assetBookObjs,
			String bizBillName, String entityName ,String dateFieldName, Date changeDate,BiFunction<Set<Object>, Long, List<QFilter>> cardFilterSupp) {
		Set<String> numberSet = new HashSet<>();
		for (DynamicObject assetBook : assetBookObjs) {
			// 业务日期 > 结帐期间结束日期
			List<QFilter> finalFilters = genFinalFilter(assetBook,cardFilterSupp,dateFieldName,changeDate,false);
			DynamicObject[] bizBillObjs = BusinessDataServiceHelper.load(entityName,
					"billno", finalFilters.toArray(new QFilter[0]));
			if (bizBillObjs != null && bizBillObjs.length > 0) {
				for (DynamicObject bill : bizBillObjs) {
					if(this.billPk != null && bill.getPkValue().equals(this.billPk)) {
						//不检查自己
						continue;
					}
					numberSet.add(bill.getString("billno"));
				}
			}
		}
		
		if (numberSet.size() > 0) {
			bizBillNumberLst.add(bizBillName + "：" + Fa.join(numberSet, ","));
		}
	}
	
	/**
	 * Same flow as collectBizBillNumbers, but on closed books it matches bills whose date field is
	 * at or after changeDate itself, with no period lookup.
	 */
	private void collectBizBillNumbersWhenun(DynamicObject[] assetBookObjs,
			String bizBillName, String entityName, String dateFieldName, Date changeDate,BiFunction<Set<Object>, Long, List<QFilter>> cardFilterSupp) {
		Set<String> numberSet = new HashSet<>();
		for (DynamicObject assetBook : assetBookObjs) {
			// 业务日期 >= 检查日期
			List<QFilter> finalFilters = genFinalFilterWhenun(assetBook,cardFilterSupp,dateFieldName,changeDate,false);
			DynamicObject[] bizBillObjs = BusinessDataServiceHelper.load(entityName,
					"billno", finalFilters.toArray(new QFilter[0]));
			if (bizBillObjs != null && bizBillObjs.length > 0) {
				for (DynamicObject bill : bizBillObjs) {
					// The same self-skip as in the other helpers, written as a positive condition.
					if(this.billPk == null || !bill.getPkValue().equals(this.billPk)) {
						numberSet.add(bill.getString("billno"));
					}
				}
			}
		}
		
		if (numberSet.size() > 0) {
			bizBillNumberLst.add(bizBillName + "：" + Fa.join(numberSet, ","));
		}
	}
	
	/**
	 * Date-based counterpart of checkPeriodBillWithRealCard. It uses the enddate comparison and
	 * queries every book, so open books match on card filters alone.
	 */
	private Set<Object> collectBizBillRealCardIds(DynamicObject[] assetBookObjs,String entityName ,String dateFieldName,String realCardFieldName, Date changeDate,BiFunction<Set<Object>, Long, List<QFilter>> cardFilterSupp) {
		Set<Object> realCardIdSet = new HashSet<>(realCardPkSet.size());
		for (DynamicObject assetBook : assetBookObjs) {
			// 业务日期 > 结帐期间结束日期
			List<QFilter> finalFilters = genFinalFilter(assetBook,cardFilterSupp,dateFieldName,changeDate,false);
			QFilter[] filterArr = finalFilters.toArray(new QFilter[0]);
			DynamicObjectCollection bizBillObjs = QueryServiceHelper.query(entityName,realCardFieldName + ", id",filterArr);
			if (bizBillObjs != null && bizBillObjs.size() > 0) {
				for (DynamicObject bill : bizBillObjs) {
					if(this.billPk != null && bill.get("id").equals(this.billPk)) {
						//不检查自己
						continue;
					}
					realCardIdSet.add(bill.get(realCardFieldName));
					logger.info(String.format("存在后续业务：实物卡片id【%s】，单据标识【%s】，单据id【%s】，业务日期字段名【%s】，检查的日期【%s】，过滤条件：【%s】",bill.get(realCardFieldName),entityName,bill.get("id"),dateFieldName,changeDate==null?null:DateUtil.getLongDate().format(changeDate),Arrays.toString(filterArr)));
				}
			}
		}
		return realCardIdSet;
	}
	/**
	 * 生成最终的过滤条件
	 * @param assetBookObj 账簿对象
	 * @param cardFilterSupp 特定的实物卡片条件
	 * @param dateFieldName 日期字段名称
	 * @param date 检查的日期
	 * @param isCheckDevalue 是否按期间过滤（日期字段为期间时用期间过滤）
	 * @return
	 */
	private List<QFilter> genFinalFilter(DynamicObject assetBookObj,BiFunction<Set<Object>, Long, List<QFilter>> cardFilterSupp,String dateFieldName,Date date,boolean isCheckDevalue) {
		// The closed-status test here is case-sensitive, while the period helpers test the status
		// ignoring case.
		Object status = assetBookObj.get("status");
		Long depreuseId = assetBookObj.getDynamicObject("depreuse").getLong("id");
		// The card filter function returns a new modifiable list, which is why the date filter can
		// be appended to it.
		List<QFilter> cardFilter = cardFilterSupp.apply(realCardPkSet, depreuseId);
		if("C".equals(status) && date!=null) {
			// 已经关帐，加日期过滤
			DynamicObject periodType = assetBookObj.getDynamicObject("periodtype");
			// The period is looked up in the book's own period type, so books with different
			// period types may get different boundaries for the same date.
			DynamicObject bizPeriod = PeriodUtil.getPeriodByDate(date, "id,enddate,begindate", periodType.getLong("id"));
			// 检查日期找不到对应期间时不允许操作
			if (bizPeriod == null) {
				String msg = String.format(ResManager.loadKDString("记账日期不在账簿当前期间范围内，不允许操作",
						"FutureBizChecker_8", "fi-fa-opplugin", new Object[0]));
				// The exception aborts the whole check, including bill types that were not yet
				// processed.
				throw new KDBizException(msg);
			}
			QFilter dateFilter = null;
			if(isCheckDevalue) {
				// With true, the period field is compared with the id of the period that contains
				// the date.
				dateFilter = new QFilter(dateFieldName,">",bizPeriod.get("id"));
			}else {
				// With false, the date field must be strictly later than the period's end date.
				dateFilter = new QFilter(dateFieldName,">",bizPeriod.get("enddate"));
			}
			cardFilter.add(dateFilter);
		}
		return cardFilter;
	}

	/**
	 * Builds the same card filters as genFinalFilter but compares the date field with the date
	 * itself; isCheckDevalue is not read.
	 */
	private List<QFilter> genFinalFilterWhenun(DynamicObject assetBookObj, BiFunction<Set<Object>, Long, List<QFilter>> cardFilterSupp, String dateFieldName, Date date,boolean isCheckDevalue) {
		Object status = assetBookObj.get("status");
		Long depreuseId = assetBookObj.getDynamicObject("depreuse").getLong("id");
		List<QFilter> cardFilter = cardFilterSupp.apply(realCardPkSet, depreuseId);
		if ("C".equals(status) && date != null) {
			// 已经关帐，加日期过滤
			// Inclusive: a bill whose audit date equals the check date counts. There is no period
			// lookup, so no exception for dates outside the periods.
			QFilter dateFilter = new QFilter(dateFieldName, ">=", date);
			cardFilter.add(dateFilter);
		}
		return cardFilter;
	}
	
	/**
	 * 调拨单,过滤条件只有实物卡片
	 * @param realCardPkSet
	 * @param depreuerId
	 * @return
	 */
    public static List<QFilter> cardFilterForDispatch(Set<Object> realCardPkSet,long depreuerId){
    	// Only the card is filtered, so the same dispatch bills match for every book; the callers'
    	// sets keep each bill once.
    	List<QFilter> filters = new ArrayList<>();
    	filters.add(new QFilter("dispatchentry.realcard", "in", realCardPkSet));
    	return filters;
    }
    
    /**
	 * 清理单,过滤条件实物卡片和折旧用途
	 * @param realCardPkSet
	 * @param depreuerId
	 * @return
	 */
	public static List<QFilter> cardFilterForClear(Set<Object> realCardPkSet, long depreuerId){
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("detail_entry.realcard", "in", realCardPkSet));
		// Depreciation use is filtered at entry level, so only detail rows that belong to the
		// current book's use match.
		filters.add(new QFilter("detail_entry.depreuse", "=", depreuerId));
		return filters;
	}
	
	/**
     * 变更单  ,过滤条件为实物卡片
     * @param realCardPkSet
     * @return
     */
	public static List<QFilter> cardFilterForChange(Set<Object> realCardPkSet, long depreuerId){
    	List<QFilter> filters = new ArrayList<>();
    	// Only the card is filtered, so the result does not depend on the book's depreciation use.
    	filters.add(new QFilter("fieldentry.realcard1", "in", realCardPkSet));
    	return filters;
    }
    
    /**
	 * 减值单,过滤条件实物卡片和折旧用途
	 * @param realCardIdSet
	 * @param depreuerId
	 * @return
	 */
    public static List<QFilter> cardFilterForDeValue(Set<Object> realCardIdSet,long depreuerId){
		List<QFilter> filters = new ArrayList<>();
    	filters.add(new QFilter("changebillentry.realcard", "in", realCardIdSet));
    	// Here depreciation use is a header field, unlike the entry-level field on clear bills.
    	filters.add(new QFilter("depreuse", "=", depreuerId));
    	return filters;
    }
    
    /**
	 * 工作量维护单,过滤条件为实物卡片和折旧用途
	 * @param realCardIdSet
	 * @param depreuerId
	 * @return
	 */
    public static List<QFilter> cardFilterForWorkload(Set<Object> realCardIdSet,long depreuerId){
		List<QFilter> filters = new ArrayList<>();
    	// Card and depreciation use are both header fields on workload bills, so each row is one
    	// card for one use.
    	filters.add(new QFilter("realcard", "in", realCardIdSet));
    	filters.add(new QFilter("depreuse", "=", depreuerId));
    	return filters;
    }
    
    /**
	 * 折旧调整单,过滤条件为实物卡片和折旧用途
	 * @param realCardIdSet
	 * @param depreuerId
	 * @return
	 */
    public static List<QFilter> cardFilterForDepreAdjust(Set<Object> realCardIdSet,long depreuerId){
		List<QFilter> filters = new ArrayList<>();
    	// The card is matched on adjustment entries and the depreciation use on the header.
    	filters.add(new QFilter("entryentity.realcard", "in", realCardIdSet));
    	filters.add(new QFilter("depreuse", "=", depreuerId));
    	return filters;
    }

	
    public static List<QFilter> cardFilterRecalculate(Set<Object> realCardIdSet,long depreuerId){
		List<QFilter> filters = new ArrayList<>();
    	// Has the same shape as the other card filter functions, so it fits the same BiFunction
    	// parameter; it filters recalculation entry cards and header depreciation use.
    	filters.add(new QFilter("recalculateentry.realcard", "in", realCardIdSet));
    	filters.add(new QFilter("depreuse", "=", depreuerId));
    	return filters;
    }
    
    /**
     * 资产拆分单  ,过滤条件为实物卡片
     * @param realCardIdSet
     * @return
     */
	public static List<QFilter> cardFilterForAssetSplit(Set<Object> realCardIdSet,long depreuerId){
    	List<QFilter> filters = new ArrayList<>();
    	// Only the card is filtered, as with change and dispatch bills, so every book returns the
    	// same split bills.
    	filters.add(new QFilter("assetsplitentry.realcard", "in", realCardIdSet));
    	return filters;
    }
}
