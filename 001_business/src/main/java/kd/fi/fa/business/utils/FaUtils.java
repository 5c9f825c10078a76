/*
 * Provides static helpers for fixed-asset form plugins: small value checks, list-view and
 * tab-opening helpers, and lookups of vouchers, periods, main asset books and real or financial
 * asset cards, plus user-facing error messages. Most query helpers build QFilter arrays and pass
 * them to QueryServiceHelper, BusinessDataServiceHelper or ORM, so each call reads the current
 * stored data. Card selection chains several helpers: getMainBookByOrg supplies the period type,
 * getPeriodByDate turns a business date into a period, and the card queries filter on bizperiod
 * and endperiod around that period id. queryFinCardList and queryFinCards pass each loaded
 * financial card through filterFinCards, which decides inclusion and also zeroes period-change
 * amounts on the cards it keeps. The grid listener in showDepreAnalyzeButton keeps its click
 * counter in the form's page cache rather than in a field.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.business.dao.impl.FaDaoOrmImpl;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;

/**
 * Every field is static final and every method static, so calls share no mutable state of their
 * own beyond what they receive or the page cache they touch.
 */
public class FaUtils {

	public static final String ALGOKEY = "kd.fi.fa.utils.FaUtils";
	public static final String TABAP = "tabap";
	public static final String SOURCEBILLID = "sourcebillid";
	public static final String AI_DAPTRACKER = "ai_daptracker";
	public static final String VOUCHERID = "voucherid";
	public static final String BILLNO = "billno";
	public static final String ID = "id";
	public static final String GL_VOUCHER = "gl_voucher";
	public static final String FA_CLRBILL = "fa_clrbill";
	/**
	 * Field list shared by getMainBookByOrg, getMainBookDyByOrg and getMainBookByOrgIds, joined
	 * once with Fa.comma so all three return the same columns.
	 */
	private static final String QUERY_MAIN_BOOK_FIELD = Fa.comma("id", "periodtype", "basecurrency", "curperiod",
            "startperiod", "depresystem", "status", "org", "enable", "depreuse");


	private static final Log logger = LogFactory.getLog(FaUtils.class);

	/**
	 * 判断某个字段是否为空
	 * 
	 * @return
	 */
	public static Boolean isFieldEmpty(IDataModel model, String field) {
		// Returns true both when the model has no data entity and when the field's value is null,
		// so the two cases cannot be told apart by the caller.
		DynamicObject dynObj = model.getDataEntity();
		// 非静态表单处理
		if (dynObj == null) {
			return true;
		}
		return dynObj.get(field) == null;
	}

	/**
	 * 如果{@code text}含有指定后缀"_id,则返回移除后的取值，否则返回原字符串视图。
	 *
	 * @param  text,文本
	 * @return 返回值
	 */
	public static String removeString_id(String text) {
		// Needs a length above 3, so the text "_id" alone is returned unchanged; the suffix test
		// ignores case, so "org_ID" becomes "org"; a null text throws NullPointerException at
		// length().
		if (text.length() > 3 && text.substring(text.length() - 3).equalsIgnoreCase("_id")) {
			return text.substring(0, text.length() - 3);
		}
		return text;
	}

	/**
	 * Matches the toString form against one or more zeros, optionally followed by a dot and more
	 * zeros: "0", "000" and "0.00" give true, while "-0", ".0" and "0E-8" give false; a null
	 * argument throws NullPointerException.
	 */
	public static Boolean isZero(Object num) {

		return Pattern.matches("(0+\\.0*)|(0+)", num.toString());
	}

	/**
	 * 日期转换为字符串
	 * 
	 * @param date   日期
	 * @param format 格式
	 * @return
	 */
	public static String parseDateByFormatString(Date date, String format) {
		if (date == null) {
			return null;
		}
		// A new SimpleDateFormat per call, since that class holds mutable parse state and is not
		// thread-safe; an invalid pattern throws IllegalArgumentException from the constructor.
		SimpleDateFormat simple = new SimpleDateFormat(format);
		return simple.format(date);
	}

	/**
	 * 从表单获取当前选中行的主键
	 * 
	 * @param view 表单视图
	 * @return 主键集合
	 */
	public static Object[] getSelectedPks(IFormView view) {
		Object[] pkArr = null;
		// Casts the view to IListView, so it only works on list views; the result is never null,
		// an empty array when nothing is selected, and keys keep selection order.
		ListSelectedRowCollection selectedRows = ((IListView) view).getSelectedRows();
		if (selectedRows.size() > 0) {
			pkArr = new Object[selectedRows.size()];
			for (int i = 0; i < selectedRows.size(); i++) {
				ListSelectedRow selectedRow = selectedRows.get(i);
				pkArr[i] = selectedRow.getPrimaryKeyValue();
			}
		} else {
			pkArr = new Object[0];
		}
		return pkArr;
	}

	public static boolean isF7(IFormView view) {
		// Casts the show parameter to ListShowParameter, so the view must have been opened as a
		// list; the result is true when that list was opened in lookup mode.
		ListShowParameter listShowParameter = (ListShowParameter) view.getFormShowParameter();
		return listShowParameter.isLookUp();
	}

	/**
	 * 平铺show form
	 * 
	 * @param formId   表单标识
	 * @param formName 标题
	 * @param pkValue  pk
	 * @param view     表单视图
	 */
	public static void showTabForm(String formId, String formName, Object pkValue, IFormView view) {
		// 打开分录单据表单
		BaseShowParameter parameter = new BaseShowParameter();
		// Opens formId in a new main tab aimed at the TABAP container, in edit mode on pkValue,
		// reusing the current view's parent form id as the new form's parent.
		parameter.setPkId(pkValue);
		parameter.setCaption(formName);
		parameter.getOpenStyle().setTargetKey(FaUtils.TABAP);
		parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
		parameter.setStatus(OperationStatus.EDIT);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setFormId(formId);
		view.showForm(parameter);

	}

	/**
	 * 行主键id pk，转换为对应的凭证id
	 * 
	 * @param rowPk 行主键
	 * @return 凭证id
	 */
	public static Object getRowPk(Object rowPk) {
		// Delegates to getVouncherId, so rowPk's string form must parse as a long.
		return getVouncherId(rowPk.toString());
	}

	/**
	 * 根据行号获取清理单中对应的实物卡片id
	 * 
	 * @param rowIndex 行号
	 * @param view     表单视图
	 * @return
	 */
	public static Object getRowRealCardNo(int rowIndex, IFormView view) {
		// Indexes the whole current list row collection, not the selection, so rowIndex counts
		// displayed rows; both the bill key and the entry key are converted with toString.
		ListSelectedRow selectedRow = ((IListView) view).getCurrentListAllRowCollection().get(rowIndex);
		String rowPk = selectedRow.getPrimaryKeyValue().toString();
		String rowEntryPk = selectedRow.getEntryPrimaryKeyValue().toString();

		return getRealCardId(rowPk, rowEntryPk);

	}

	/**
	 * 获取凭证id
	 * 
	 * @param fid 交易主表id
	 * @return 凭证id
	 */
	public static String getVouncherId(String fid) {
		String voucherId = "";
		// fid must be a decimal long string, otherwise Long.parseLong throws NumberFormatException
		// before any query runs.
		QFilter filterRe = new QFilter(SOURCEBILLID, "=", Long.parseLong(fid));
		QFilter[] filterRes = new QFilter[] { filterRe };
		ORM orm = ORM.create();
		List<DynamicObject> listDO = orm.query(AI_DAPTRACKER, filterRes);
		DynamicObject relation = null;
		// Returns an empty string when no tracker row exists; with several rows the first one in
		// the returned list supplies voucherid.
		if (listDO == null || listDO.size() == 0) {
			return voucherId;
		} else {
			relation = listDO.get(0);
			return relation.getString(VOUCHERID);

		}

	}

	public static String getRealCardId(String fid, String rowEntryPk) {

		// An empty fid yields null, while a bill with no entry matching rowEntryPk yields an empty
		// string, so the two outcomes differ.
		if (StringUtils.isEmpty(fid)) {
			return null;
		}

		ORM.create();

		// Loads the whole bill to walk its detail_entry rows; the entry whose key, as a string,
		// equals rowEntryPk supplies the realcard key, and the scan stops at the first match.
		DynamicObject clearBill = BusinessDataServiceHelper.loadSingle(fid, "fa_clearbill");
		DynamicObjectCollection entrys = (DynamicObjectCollection) clearBill.get("detail_entry");

		String realCardPk = "";
		for (DynamicObject entry : entrys) {
			if (rowEntryPk.equals(String.valueOf(entry.getPkValue()))) {
				DynamicObject realCard = entry.getDynamicObject("realcard");
				realCardPk = String.valueOf(realCard.getPkValue());
				break;
			}

		}
		return realCardPk;

	}

	/**
	 * 获取凭证编号，不通过业务方获取凭证号，已集成标准控件处理
	 * 
	 * @param fids
	 * @return
	 */
	public static Map<String, String> getVouncherNumber(List<String> fids) {
		// Ignores fids and returns an empty map after logging; no voucher numbers are looked up
		// here.
		Map<String, String> map = new HashMap<String, String>(1);
		logger.info("不通过业务方获取凭证号，已集成标准控件处理");

		return map;
	}
	
	//获取当前用户组织id，未找到获取第一个
	public static String getDefaultOrgId(List<ComboItem> items) {
		// Returns the current org id as text when any non-blank item value parses to it; otherwise
		// falls back to the first item's value, even if that one is blank. Null items and empty
		// values are skipped, a non-numeric value throws NumberFormatException, and an empty list
		// throws IndexOutOfBoundsException at get(0).
		Long currOrgId = RequestContext.get().getOrgId();
		for(int i = 0; i < items.size(); i++) {
			if(null == items.get(i) || items.get(i).getValue().length() == 0) {
				continue;
			}
			Long nextId = Long.parseLong(items.get(i).getValue());
			if(nextId.longValue() == currOrgId.longValue()) {
				return currOrgId.toString();
			}
		}
		return items.get(0).getValue();
		
	}

	/**
	 * 根据业务日期、期间类型获取期间信息
	 * @param date 业务日期
	 * @param periodType 期间类型
	 * @return value
	 */
	public static DynamicObject getPeriodByDate(Date date, long periodType) {
		// Takes the first row of a query ordered by number, so the lowest-numbered matching period
		// wins; returns null when no period of that type contains the date.
		String selectField = "id,periodtype.id,periodyear,periodnumber,begindate,enddate,isadjustperiod,number,name";
		DynamicObjectCollection period = getPeriodByDate(date, selectField, periodType);
		if (!period.isEmpty()) {
			return period.get(0);
		}
		return null;
	}

	/**
	 * Both date bounds are inclusive, so a date equal to a period's begin or end date falls in it;
	 * adjustment periods are excluded so each date maps to a regular period.
	 */
	public static DynamicObjectCollection getPeriodByDate(Date date, String selectField, long periodType) {
		QFilter f = new QFilter("beginDate", "<=", date);
		QFilter g = new QFilter("enddate", ">=", date);
		QFilter t = new QFilter("periodtype", "=", periodType);
		QFilter i = new QFilter("isadjustperiod", "=", false);

		return QueryServiceHelper.query("bd_period", selectField, new QFilter[] { f, g, t, i }, "number");
	}

	/**
	 * 根据组织判断是否已存在租赁合同初始化期初的实物卡片
	 * 
	 * @param orgId 组织id
	 * @return 是否存在期初卡片
	 */
	public static boolean existsLeaseRealCard(long orgId) {
		// Matches real cards of the org whose sourceflag equals the INITLEASECONTRACT enum name;
		// the in-list holds that single value.
		QFilter[] initContractCardFilter = new QFilter[] { new QFilter("org", "=", orgId),
				new QFilter("sourceflag", "in", new String[] { SourceFlagEnum.INITLEASECONTRACT.name() }) };
		return QueryServiceHelper.exists("fa_card_real", initContractCardFilter);
	}

	/**
	 * 判断该组织在某个折旧引用是否有卡片
	 * 
	 * @param org      组织id
	 * @param depreuse 折旧引用id
	 * @return 是否存在
	 */
	public static boolean existsFincardByOrgAndDepreuse(long org, long depreuse) {
		QFilter orgFil = new QFilter("org", "=", org);
		QFilter depreuseFil = new QFilter("depreuse", "=", depreuse);
		// Only financial cards whose endperiod equals 99999999999L count; filterFinCards uses that
		// same value as the end when a card has no endperiod.
		QFilter endperiodFil = new QFilter("endperiod", "=", 99999999999L);
		return QueryServiceHelper.exists("fa_card_fin", new QFilter[] { orgFil, depreuseFil, endperiodFil });
	}

	/**
	 * 获取某个折旧引用上的记录
	 * 
	 * @param org      组织id
	 * @param depreuse 折旧引用id
	 * @return 记录的动态Collection
	 */
	public static DynamicObjectCollection getFincardByOrgAndDepreuse(long org, long depreuse) {

		QFilter orgFil = new QFilter("org", "=", org);
		QFilter depreuseFil = new QFilter("depreuse", "=", depreuse);
		QFilter endperiodFil = new QFilter("endperiod", "=", 99999999999L);
		// Same three filters as existsFincardByOrgAndDepreuse, returning only the id column of
		// each matching card.
		return QueryServiceHelper.query("fa_card_fin", "id",
				new QFilter[] { orgFil, depreuseFil, endperiodFil });

	}

	/**
	 * 根据组织获取主账簿
	 * 
	 * @param orgId 组织id
	 * @return 主账簿对象
	 */
	public static DynamicObject getMainBookByOrg(Long orgId) {
		// 按组织启用账簿
		QFilter mainF = new QFilter("ismainbook", "=", "1");
		// The ismainbook filter compares with the string "1"; callers such as getCurRealCard check
		// the result for null to detect an org without a main book.
		QFilter orgF = new QFilter("org", "=", orgId);
		DynamicObject mainBook = QueryServiceHelper.queryOne("fa_assetbook", QUERY_MAIN_BOOK_FIELD,
				new QFilter[] { mainF, orgF });
		return mainBook;
	}

	// cache方式获取组织启用的主账簿
	public static DynamicObject getMainBookDyByOrg(Long orgId) {
		QFilter mainF = new QFilter("ismainbook", "=", "1");
		QFilter orgF = new QFilter("org", "=", orgId);
		// Reads through loadFromCache instead of a direct query; with several values the first one
		// the values collection yields is returned, and an empty map gives null.
		Map<Object, DynamicObject> mainBookMap = BusinessDataServiceHelper.loadFromCache("fa_assetbook",
				QUERY_MAIN_BOOK_FIELD, new QFilter[] { mainF, orgF });
		Collection<DynamicObject> mainBook = mainBookMap.values();
		if (mainBook.size() > 0) {
			return (DynamicObject) (mainBook.toArray()[0]);
		}
		return null;

	}

	/**
	 * 根据组织id集合查询主账簿
	 * 
	 * @param orgIds 组织id集合
	 * @return 主账簿集合
	 */
	public static DynamicObjectCollection getMainBookByOrgIds(Set<Long> orgIds) {
		QFilter mainF = new QFilter("ismainbook", "=", "1");
		// One query for all orgs through an in filter; an org without a main book simply
		// contributes no row.
		QFilter orgF = new QFilter("org", "in", orgIds);
		DynamicObjectCollection mainBooks = QueryServiceHelper.query("fa_assetbook", QUERY_MAIN_BOOK_FIELD,
				new QFilter[] { mainF, orgF });
		return mainBooks;
	}
	
	public static List<Long> getCurRealCard(Date date, Long orgId) {
        // Defaults includeBef to false, so cards are also limited to a bizperiod at or before the
        // date's period.
        return getCurRealCard(date, orgId, Boolean.FALSE);
	}

	/**
	 * 获取当前期间的 实物卡片
	 * 
	 * @param date 业务日期
	 * @param orgId 组织id
	 * @param includeBef 为true时不按业务期间过滤
	 * @return 实物id集合
	 */
	public static List<Long> getCurRealCard(Date date, Long orgId, Boolean includeBef) {
		// 取账簿启用期间
		DynamicObject mainBook = getMainBookByOrg(orgId);
		// Returns null, not an empty list, when the org has no main book, whereas a date outside
		// every period throws KDBizException below.
		if (mainBook == null) {
			return null;
		}
		// 期间类型
		long periodType = mainBook.getLong("periodtype");
		// 取date对应的期间
		DynamicObject period = getPeriodByDate(date, periodType);
		if (period == null) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("获取业务日期对应的期间数据异常,请检查! 日期：%s", "FaUtils_0",
							"fi-fa-formplugin", new Object[0]), date));
		}
		// 取 业务期间，小于等于当前期间，并且结束期间，大于等于当前期间的所有财务卡片
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("org", "=", orgId));
		// includeBef is unboxed here, so a null value throws NullPointerException; true drops the
		// bizperiod bound and keeps every card whose endperiod is at or after the period.
		if (!includeBef) {
			filters.add(new QFilter("bizperiod", "<=", period.get("id")));
		}
		// The endperiod bound is inclusive here, unlike the four-argument overload, which needs
		// endperiod strictly after the period.
		filters.add(new QFilter("endperiod", ">=", period.get("id")));
		QFilter[] filterArr = filters.toArray(new QFilter[0]);
		DynamicObjectCollection cards = QueryServiceHelper.query("fa_card_fin", "realcard", filterArr);
		List<Long> cardList = new ArrayList<>();
		for (DynamicObject card : cards) {
			// No deduplication, so a real card appears once for each matching financial card.
			cardList.add(card.getLong("realcard"));
		}
		return cardList;
	}

	/**
	 * 获取需要减值的资产的卡片
	 * 
	 * @param DynamicObject dataEntity : 减值计划单据对象
	 * @param orgId         : 组织id
	 * @param realCardIds   : 此前筛选的需要减值的资产的实物卡片
	 * @return 实物卡片id集合
	 */
	public static Set<Long> getDecValCard(DynamicObject dataEntity, Long orgId, Boolean includeBef,
			Set<Long> realCardIds) {

		DynamicObject org = dataEntity.getDynamicObject("org"); // 核算组织
		DynamicObject depreuse = dataEntity.getDynamicObject("depreuse"); // 折旧引用

		// Looks up the audited (status C) asset book for the org and depreuse taken from the bill
		// itself, reading only curperiod and depresystem.
		Map<Object, DynamicObject> assetBooks = BusinessDataServiceHelper.loadFromCache("fa_assetbook",
				"curperiod, depresystem", // 获取当前期间和折旧政策
				new QFilter[] {
						new QFilter("org", "=", org.getLong("id")),
						new QFilter("status", "=", BillStatus.C.toString()),
						new QFilter("depreuse", "=", depreuse.getLong("id"))
				});

		if (assetBooks == null || assetBooks.size() == 0) {
			// 该组织还没初始化资产账簿，不允许生成减值计划
			throw new KDBizException(ResManager.loadKDString("获取资产账簿出错",
					"FaDeValueAsset_1", "fi-fa-formplugin", new Object[0]));
		}

		// With several matching books only the first value of the map is used.
		DynamicObject assetBook = assetBooks.values().iterator().next();

		DynamicObject currentPeriod = assetBook.getDynamicObject("curperiod"); // 当前期间
		if (currentPeriod == null) {
			throw new KDBizException(ResManager.loadKDString("请先维护资产组织的启用期间！",
					"FaDeValueAsset_2", "fi-fa-formplugin", new Object[0]));
		}

		DynamicObject depresystem = assetBook.getDynamicObject("depresystem"); // 折旧政策
		// The policy rows of the book's depreciation system decide which asset categories may be
		// devalued.
		List<DynamicObject> assetPolicy = depresystem.getDynamicObjectCollection("assetpolicy_entry");

		return filterNoDecCards(dataEntity, org, depreuse, assetPolicy, realCardIds);
	}

	/**
	 * 过滤掉折旧政策中不允许减值的资产
	 * 
	 * @param DynamicObject dataEntity : 单据对象
	 * @param org           : 组织
	 * @param depreuse      : 折旧引用
	 * @param assetPolicy   : 资产政策
	 * @param realCardIds   : 要过滤的实物卡片
	 * @return 可以计提减值的实物卡片
	 */
	private static Set<Long> filterNoDecCards(DynamicObject dataEntity, DynamicObject org, DynamicObject depreuse,
			List<DynamicObject> assetPolicy, Set<Long> realCardIds) {
		
		// Works in two passes: the card query first narrows realCardIds by org, period, status and
		// depreuse, then each card's category is matched against the policy rows by longnumber
		// prefix and kept only when the best match allows devaluation.
		Set<Long> realcardids = new HashSet<Long>(10);

		// 单据上的关联期间
		DynamicObject devalueperiod = dataEntity.getDynamicObject("devalueperiod");

		// 组织过滤条件
		QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
		// 业务期间
		QFilter periodFilter = new QFilter("bizperiod", "<=", devalueperiod.getPkValue());
		// 结束期间
		QFilter endperiodFilter = new QFilter("endperiod", ">", devalueperiod.getPkValue());
		// 状态，已审核
		QFilter finStatus = new QFilter("billstatus", "=", BillStatus.C.toString());

		QFilter depreuseFilter = new QFilter("depreuse", "=", depreuse.getPkValue());

		QFilter realCardFilter = new QFilter("realcard", "in", realCardIds);

		// The result is always a subset of realCardIds, limited to audited cards of this org and
		// depreuse with bizperiod <= devalueperiod < endperiod.
		QFilter[] filters = new QFilter[] { orgFilter, periodFilter, endperiodFilter, finStatus,
				depreuseFilter, realCardFilter };

		// The assetcat.longnumber column is aliased to longnumber, the name the matching loop
		// reads it by.
		DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin",
				String.join(",", "realcard", "assetcat.longnumber  longnumber", "number"), filters);
		
		// 政策中所有适用的资产类别
		Set<Long> catId = new HashSet<>(assetPolicy.size());
		// Collects the policy category ids so their longnumbers are fetched in one query rather
		// than once per policy row.
		for(DynamicObject row: assetPolicy) {
			DynamicObject entry = row.getDynamicObject("assetcat");
			catId.add(entry.getLong("id"));
		}
		DynamicObjectCollection catoryColls = QueryServiceHelper.query("fa_assetcategory",
				"id, longnumber",
				new QFilter[] {
						new QFilter("id", "in", catId)
		});
		// 资产类别包含关系，在政策中存在资产卡片所属的类别未处理
		Map<Long, String> catLongNumberMap = new HashMap<>(catoryColls.size());
		for(DynamicObject cat: catoryColls) {
			catLongNumberMap.put(cat.getLong("id"), cat.getString("longnumber"));
		}

		// The decpolicy codes "2", "3" and "4" mark a matching policy row as allowing devaluation;
		// any other code, null included, leaves the card out.
		final String DEV1 = "2";
		final String DEV2 = "3";
		final String DEV4 = "4";
		
		//遍历卡片
		for (DynamicObject finCard: finCards) {
			//跟折旧方案policy里卡片匹配，flg最小的是匹配性最强的
			int flg = 999;
			// A card that matches no policy row keeps isdevalue false and is dropped.
			boolean isdevalue = false;
			
			String assetcat = finCard.getString("longnumber"); //卡片的资产分类的longnumber
			//必录字段，保险
			if(assetcat == null) {
				continue;
			}
			
			String catLongNumber = null;
			for (DynamicObject row: assetPolicy) {
				// catagory是政策里的资产类别
				DynamicObject cat = row.getDynamicObject("assetcat");
				
				// 考虑到包含关系的方式:
				//  assetcat是finCard的资产类别的longnumber
				//  catLongNumber是政策的资产类别包含的分类的longnumber
				catLongNumber = catLongNumberMap.get(cat.getLong("id"));
				// diff is how many characters the card's longnumber extends past the policy
				// category's; the smallest diff among prefix matches wins, and ties keep the
				// earlier row. Example: card 01.02.03 against rows 01 (diff 6, decpolicy "1") and
				// 01.02 (diff 3, decpolicy "3") ends on 01.02, so the card is kept.
				int diff = assetcat.length() - catLongNumber.length();
				if(assetcat.startsWith(catLongNumber) && diff < flg) {
					flg = diff;
					// 是否被过滤掉
					String dec = row.getString("decpolicy");	
					isdevalue = (DEV1.equals(dec) || DEV2.equals(dec) || DEV4.equals(dec));
			
					/* 
					 * 0就是最佳匹配
					 */	
					if(flg == 0) {
						// An exact category match gives diff 0 and cannot be beaten, so the
						// remaining policy rows are skipped.
						break;
					}
				}
			}
			if(isdevalue) {
				realcardids.add(finCard.getLong("realcard"));
			}
		}
		
		return realcardids;
	}
	

	/**
	 * 获取当前期间的 实物卡片 不包含未来期间入账的卡片
	 * 
	 * @param date       业务日期
	 * @param orgId      组织id
	 * @param includeBef 未使用
	 * @return 实物id集合
	 */
	public static Set<Long> getCurRealCard(Date date, Long orgId, Boolean includeBef, Set<Long> realCardIds) {
		// 函数返回值
		Set<Long> existsIds = new HashSet<Long>();

		// 取账簿启用期间
		DynamicObject mainBook = getMainBookByOrg(orgId);
		// Returns an empty set, not null, when the org has no main book, unlike the three-argument
		// overload.
		if (mainBook == null) {
			logger.info(String.format("主账簿为空，orgId：%s", orgId));
			return existsIds;
		}
		// 期间类型
		long periodType = mainBook.getLong("periodtype");
		// 取date对应的期间
		DynamicObject period = getPeriodByDate(date, periodType);
		if (period == null) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("获取业务日期对应的期间数据异常,请检查! 日期：%s", "FaUtils_0",
							"fi-fa-formplugin", new Object[0]), date));
		}
		// 取结束期间大于当前期间、入账日期不晚于当前期间结束日期的财务卡片
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("org", "=", orgId));
		// endperiod must be strictly after the period, and finaccountdate no later than the
		// period's end date, so cards booked in a later period are left out.
		filters.add(new QFilter("endperiod", ">", period.get("id")));
		filters.add(new QFilter("realcard", "in", realCardIds));
		filters.add(new QFilter("finaccountdate", "<=", period.getDate("enddate")));
		QFilter[] filterArr = filters.toArray(new QFilter[0]);

		// Streams the rows through a DataSet closed by try-with-resources; collecting into a set
		// drops duplicate real card ids.
		try (DataSet ds = QueryServiceHelper.queryDataSet("fa_card_fin", "fa_card_fin", "realcard", filterArr,
				null)) {
			while (ds.hasNext()) {
				existsIds.add(ds.next().getLong("realcard"));
			}
		}

		logger.info(String.format("不是未来期间入账的实物卡片id：%s", existsIds));

		// 筛选未来期间是否有业务
		Set<Object> futureBizRealCards = new FutureBizChecker(null, orgId, new HashSet<>(realCardIds), date)
				.checkAndReturnRealCard();
		logger.info(String.format("存在后续业务的实物卡片id：%s", futureBizRealCards));
		// Subtracts the cards FutureBizChecker returns for all requested ids and the date; ids it
		// returns that failed the query are absent from existsIds and have no effect.
		existsIds.removeAll(futureBizRealCards);
		logger.info(String.format("校验通过的实物卡片id：%s", existsIds));
		return existsIds;
	}

	/**
	 * 展示非法卡片, 此卡片可能在未来期间入账，或者在业务日期后有后续业务，故不能在当期进行业务处理
	 * 
	 * @param errCount 错误数量
	 * @param msg      提示
	 * @param card     动态对象DynamicObject
	 * @param view     表单视图
	 */
	public static void showErrorRealCardMsg(int errCount, String msg, DynamicObject card, IFormView view) {
		// A non-null card replaces msg with its billno, so msg only matters when card is null.
		if (card != null) {
			msg = card.getString("billno");
		}
		String part1 = ResManager.loadKDString("下列卡片", "FaUtils_1",
                "fi-fa-formplugin", new Object[0]);
		String part2 = ResManager.loadKDString("存在后续业务或者是未来期间入账的卡片，不可做当前业务。", "FaUtils_2",
				"fi-fa-formplugin", new Object[0]);
		String part3 = ResManager.loadKDString("卡片编码：", "FaUtils_3",
				"fi-fa-formplugin", new Object[0]);
		// Exactly one error shows a short notification; any other count, zero included, opens a
		// message box titled part1 plus part2 with the card text as detail.
		if (errCount == 1) {
			view.showErrorNotification(part3 + msg + " " + part2);
		} else {
			view.showMessage(part1 + part2, part3 + msg, MessageTypes.Default);
		}
	}

	/**
	 * 展示非法卡片, 此卡片可能在未来期间入账，或者根据资产政策不允许减值
	 * 
	 * @param errCount 错误数量
	 * @param msg      提示
	 * @param card     动态对象DynamicObject
	 * @param view     表单视图
	 */
	public static void showErrorNoDevRealCardMsg(int errCount, String msg, DynamicObject card, IFormView view) {
		// Same layout and count rule as showErrorRealCardMsg; only the reason text differs.
		if (card != null) {
			msg = card.getString("billno");
		}
		String part1 = ResManager.loadKDString("下列卡片", "FaUtils_1",
                "fi-fa-formplugin", new Object[0]);
		String part2 = ResManager.loadKDString("是未来期间入账的卡片，或者根据资产政策不允许减值。", "FaUtils_4", "fi-fa-formplugin",
				new Object[0]);
		String part3 = ResManager.loadKDString("卡片编码：", "FaUtils_3",
				"fi-fa-formplugin", new Object[0]);
		if (errCount == 1) {
			view.showErrorNotification(part3 + msg + " " + part2);
		} else {
			view.showMessage(part1 + part2, part3 + msg, MessageTypes.Default);
		}
	}

	public static List<DynamicObject> getRealCard(List<String> asseNums) {

		List<DynamicObject> cardList = new ArrayList<DynamicObject>();

		// An empty number list returns at once, so no query with an empty in filter is sent; a
		// null list throws NullPointerException at size().
		if (asseNums.size() == 0) {
			return cardList;
		}

		QFilter[] filters = getRealCardByAsseNumfilters(asseNums);

		DynamicObject[] realCards = FaBillDaoFactory.getInstance("fa_card_real").query(filters);

		// Copies into an ArrayList so callers receive a modifiable list instead of the fixed-size
		// Arrays.asList view.
		cardList = new ArrayList<DynamicObject>(Arrays.asList(realCards));

		return cardList;
	}

	private static QFilter[] getRealCardByAsseNumfilters(List<String> asseNums) {
		// Matches the numbers only among real cards with isbak '0', bizstatus READY and billstatus
		// C.
		QFilter[] filters = { new QFilter("number", "in", asseNums), new QFilter("isbak", "=", '0'),
				new QFilter("bizstatus", "=", BizStatusEnum.READY), new QFilter("billstatus", "=", BillStatus.C) };
		return filters;
	}

	public static List<DynamicObject> queryFinCards(Set<Object> realCardPKSet) {
		// Passes no custom fields and no number map, so only the first phase of queryFinCardList
		// runs and orgId is never read.
		return queryFinCardList(realCardPKSet,null,null,null);
	}
	
	public static List<DynamicObject> queryFinCardList(Set<Object> realCardPKSet, 
			Set<String> curstoms, Map<String, Long> number2RealIdMap, Long orgId) {
	
		Set<Long> realCardSet = new HashSet<Long>(realCardPKSet.size());
        // Keys may be Long, String or other types; each is normalised through its string form, so
        // a non-numeric key throws NumberFormatException.
        realCardPKSet.forEach(r -> realCardSet.add(Long.parseLong(String.valueOf(r))));
        
        QFilter[] filters = new QFilter[] {new QFilter("realcard", "in", realCardSet)};
        String[] fieldArr = new String[] {"id","realcard","currency","number",
        		FaDaoOrmImpl.dot("realcard","usestatus","isdepre"),"originalval","accumdepre",
        		"decval","netamount","preresidualval","preusingamount",FaDaoOrmImpl.dot("assetbook","basecurrency"),
        		FaDaoOrmImpl.dot("assetbook","curperiod","id"),"depreuse","isneeddepre","bizperiod",
        		"endperiod","period","monthdepre","networth","addupyeardepre",
        		"depremethod","assetcat","isdynamic","monthorigvalchg","monthdeprechg","yearorigvalchg",
        		"finaccountdate"};
        // 动态过滤功能在此查询的字段
        Set<String> fieldSet = new HashSet<>();
        // A set merges fixed and custom field names, so a custom field already in the fixed list
        // is not selected twice; set order decides selector order.
        fieldSet.addAll(Arrays.asList(fieldArr));
        if(curstoms != null) {
        	fieldSet.addAll(curstoms);
        }
        
        String selectorFin = String.join(",",fieldSet);
        // Loaded in depreuse ascending order; the stream filter below keeps that order.
        DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selectorFin, filters, "depreuse asc");
        
        // assetbook_id is each card's book key; the book query then reads the curperiod of every
        // distinct book in one call.
        Set<Object> bookIdSet = Stream.of(finCards).map(v -> v.get("assetbook_id")).collect(Collectors.toSet());
        String selectorBook = FaDaoOrmImpl.comma(new String[] { "id", "curperiod", "depreuse", "org" });
        QFilter[] bookfilters = new QFilter[] { new QFilter("id", "in", bookIdSet) };
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", selectorBook, bookfilters);
        //组装bookid-curperiod的map
        Map<Object, Long> bookMap = books.stream()
            .collect(Collectors.toMap(v -> v.get("id"), v -> v.getLong("curperiod")));
        //过滤业务期间不为当前期间的卡片
        List<DynamicObject> finCardLst = Stream.of(finCards).filter(fincard -> {
        	// Besides deciding inclusion, filterFinCards zeroes change amounts on the kept cards
        	// in memory, so the returned objects differ from the stored ones.
        	return filterFinCards(bookMap.get(fincard.get("assetbook_id")), fincard);
        }).collect(Collectors.toList());

        //如果ID没有财务卡片，深度查询期末的财务卡片
        if(number2RealIdMap != null){
        	String depreuseKey = "depreuse";
        	QFilter[] orgBookFilters = new QFilter[] {
        			new QFilter("org", "=", orgId), 
        			new QFilter("status", "=", "C")
        			};
        	// Second phase: every audited book of orgId gets an empty number set keyed by its
        	// depreuse; depreuses with no book of this org are ignored below.
        	DynamicObjectCollection orgBooks = QueryServiceHelper.query("fa_assetbook", selectorBook, orgBookFilters);
        	Map<Long, Set<String>> depreuseId2FinNumSet = new HashMap<>(3,1);
        	for(DynamicObject book : orgBooks) {
        		//如果book有多个，号码没有重复的
        		Set<String> numSet = depreuseId2FinNumSet.get(book.getLong(depreuseKey));
        		if(numSet == null) {
        			numSet = new HashSet<>(realCardPKSet.size(),1);
        			depreuseId2FinNumSet.put(book.getLong(depreuseKey), numSet);
        		}
        	}
        	// Records which card numbers already have a kept financial card under each depreuse.
        	for(DynamicObject fin : finCardLst) {
        		String number = fin.getString("number");
        		Long depreUseId = fin.getLong("depreuse.id");
        		Set<String> numSet = depreuseId2FinNumSet.get(depreUseId);
        		if(numSet != null) {
        			numSet.add(number);
        		}
        	}
        	/**
        	 * depreuseId2Num4noFin 是财务卡片没有的，而传进来的号码Map中是有的，
        	 * 按depreuseId分组的Map
        	 */
        	Map<Long, Set<String>> depreuseId2Num4noFin = new HashMap<>(3, 1);
        	// Finds, per depreuse, the numbers of the map that have no kept card. Example: numbers
        	// A and B, depreuses 1 and 2, and kept cards A/1, B/1 and A/2 give {2=[B]}, so only B
        	// is reloaded for depreuse 2.
        	for(String number : number2RealIdMap.keySet()) {    		
        		for(Map.Entry<Long, Set<String>> entry : depreuseId2FinNumSet.entrySet()) {
        			Long depreUseId = entry.getKey();
        			Set<String> numSet = entry.getValue();
        			if(!numSet.contains(number)) {
        				Set<String> numSet4noFin = depreuseId2Num4noFin.get(depreUseId);
        				if(numSet4noFin == null) {
        					numSet4noFin = new HashSet<>(realCardPKSet.size(), 1);
        					depreuseId2Num4noFin.put(depreUseId, numSet4noFin);
        				}
        				numSet4noFin.add(number);
					}
        		}
        	}
        	/**
        	 * number2RealIdMap中没有财务卡片的
        	 * 则从endperiod = 99999999999中查询出来的，更新到finCardLst中
        	 */
        	for(Map.Entry<Long, Set<String>> entry : depreuseId2Num4noFin.entrySet()) {
        		Long depreUseId = entry.getKey();
        		Set<String> numSet = entry.getValue();
        		QFilter[] finfilters = new QFilter[] {new QFilter("number", "in", numSet), new QFilter("depreuse", "=", depreUseId),
        				new QFilter("org", "=", orgId), new QFilter("endperiod", "=", 99999999999L)};
           
        		// Reloaded cards skip filterFinCards, so their change amounts stay as stored, and
        		// they are appended after the filtered cards instead of being sorted in.
        		DynamicObject[] endFinCards = BusinessDataServiceHelper.load("fa_card_fin", selectorFin, finfilters, null);
        		finCardLst.addAll(Arrays.asList(endFinCards));
        	}
        }
        

        return finCardLst;
    }

    public static List<DynamicObject> queryFinCards(Set<Object> realCardPKSet, Long depreuseId) {
        Set<Long> realCardSet = new HashSet<Long>(realCardPKSet.size());
        realCardPKSet.forEach(r -> realCardSet.add(Long.parseLong(String.valueOf(r))));
        // Limited to one depreuse and loaded without an order; the selector adds depredamount and
        // leaves out number, isdynamic and finaccountdate compared with queryFinCardList.
        QFilter[] filters = new QFilter[] {new QFilter("realcard", "in", realCardSet),new QFilter("depreuse", "=", depreuseId)};
        String selector = FaDaoOrmImpl.comma(new String[]{"id","realcard","currency","period",
                FaDaoOrmImpl.dot("realcard","usestatus","isdepre"),"originalval","accumdepre",
                "decval","netamount","preresidualval","preusingamount",FaDaoOrmImpl.dot("assetbook","basecurrency"),
                FaDaoOrmImpl.dot("assetbook","curperiod","id"),"depreuse","isneeddepre","bizperiod",
                "endperiod", "monthdepre" ,"networth", "addupyeardepre", "yearorigvalchg","monthorigvalchg","monthdeprechg",
        		"depredamount", "depremethod","assetcat"});
        DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters);

        Set<Object> bookIdSet = Stream.of(finCards).map(v -> v.get("assetbook_id")).collect(Collectors.toSet());
        selector = FaDaoOrmImpl.comma(new String[]{"id","curperiod"});
        // Books are read only for id and curperiod, which is all filterFinCards needs.
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", selector, new QFilter("id", "in", bookIdSet).toArray());
        Map<Object,Long> bookMap = books.stream().collect(Collectors.toMap(v->v.get("id"), v->v.getLong("curperiod")));
        //过滤业务期间不为当前期间的卡片
        List<DynamicObject> finCardLst = Stream.of(finCards).filter(fincard -> {
        	return filterFinCards(bookMap.get(fincard.get("assetbook_id")), fincard);
        }).collect(Collectors.toList());
        return finCardLst;
    }

    /**
     * 查询 起始期间 结束期间在业务期间的卡片
     * @param curPeriodId
     * @param fincard
     * @return
     */
    public static boolean filterFinCards(long curPeriodId,DynamicObject fincard) {

        // A missing bizperiod counts as 0 and a missing endperiod as 99999999999L, so cards
        // imported without periods still pass the range test.
        DynamicObject bizPeriodDyn = fincard.getDynamicObject("bizperiod");

        long periodId = 0L;
        if(fincard.getDynamicObject("period") != null) {
        	periodId = fincard.getDynamicObject("period").getLong("id");
        }
        //导入数据时有的卡片没有期间
        long bizPeriodId = 0L;
        if(bizPeriodDyn != null) {
        	 bizPeriodId = fincard.getDynamicObject("bizperiod").getLong("id");
        }
        long endPeriodId = 99999999999L;
        DynamicObject endPeriod = fincard.getDynamicObject("endperiod");
        if(endPeriod != null) {
        	endPeriodId = fincard.getDynamicObject("endperiod").getLong("id");
        }
        // Keeps a card when bizperiod <= curPeriodId < endperiod. Example: bizperiod 5,
        // curPeriodId 7, endperiod 9 keeps it and, as 5 < 7, zeroes the monthly change amounts.
        boolean isRight = (bizPeriodId <= curPeriodId) && (curPeriodId < (endPeriodId));
        if (isRight) {
        	// 业务期间小于当前期间，则累计本月资产、使用状态变动值为0
        	if(bizPeriodId < curPeriodId) {
        		fincard.set("monthorigvalchg", BigDecimal.ZERO);
        		fincard.set("monthdeprechg", BigDecimal.ZERO);
        	}
        	
        	// 已经过去的期间，必须期间不为空， 跨年了就清零年累计数
        	if(periodId != 0L && bizPeriodId / FaBizUtils.YEAR_PERIOD_L < curPeriodId / FaBizUtils.YEAR_PERIOD_L) {
        		fincard.set("yearorigvalchg", BigDecimal.ZERO);
        		fincard.set("addupyeardepre", BigDecimal.ZERO);
        	}
        }
        return isRight;
    }

	public static DynamicObject getFinCardByNumberOrgAndDepreuse(String realNumber, long org, long depreuse) {
		QFilter realNumberFil = new QFilter("number", "=", realNumber);
		QFilter orgFil = new QFilter("org", "=", org);
		QFilter depreuseFil = new QFilter("depreuse", "=", depreuse);
		QFilter endPeriodFil = new QFilter("endperiod", "=", 99999999999L);
		QFilter[] filters = new QFilter[] { realNumberFil, orgFil, depreuseFil, endPeriodFil };
		// Returns only the id column of the card with that number in the org and depreuse whose
		// endperiod is 99999999999L.
		DynamicObject finCard = QueryServiceHelper.queryOne("fa_card_fin", "id", filters);
		return finCard;
	}

	//卡片上加出现按钮
	public static void showDepreAnalyzeButton(AbstractFormPlugin formPlugin, String key) {
		
		// The grid key also serves as the page-cache key, holding the first click time in
		// milliseconds and a click count joined by a colon.
		AbstractGrid grid = (AbstractGrid)formPlugin.getControl(key);
		grid.addCellClickListener(new CellClickListener() {

			@Override
			public void cellClick(CellClickEvent event) {
				
				IPageCache pageCache = formPlugin.getPageCache();
				// The first click stores the time and count 1; clicks two to five only raise the
				// count and keep the first time.
				if(pageCache.get(key) == null) {
					pageCache.put(key, (System.currentTimeMillis() + ":" + 1));
				} else {
					String[] arr = pageCache.get(key).split(":");
					// The sixth click sees count 5: if it comes within 3000 ms of the first,
					// fetchdepreinfo is made visible; either way the entry is removed and counting
					// restarts on the next click.
					if(Integer.parseInt(arr[1]) >= 5) {
						if(System.currentTimeMillis() - Long.parseLong(arr[0]) < 3000) {
							formPlugin.getView().setVisible(true, new String[] {"fetchdepreinfo"});
						}
						pageCache.remove(key);
					} else {
						pageCache.put(key, arr[0] + ":"+ (Integer.parseInt(arr[1])+1));
					}
				}
			
			}

			@Override
			public void cellDoubleClick(CellClickEvent event) {
				
			}
			
		});
	}

	public static String getRealCardPrint(String teplateKey) {
		// 从用户个人设置里面获取 模板ID
		String defaultTemplateId = "ROW3+Q90=V6";
		// 获取缺省打印的模板
        Long userId = ContextUtil.getUserId();
        // Without a user id the built-in default template id is returned.
        if (userId == null) {
            return defaultTemplateId;
        }
        // The user setting is JSON read as a map; a non-blank templateid wins, otherwise a
        // non-blank template number is resolved to a form metadata id.
        String settingData = UserConfigServiceHelper.getSetting(userId, teplateKey);
        if (StringUtils.isNotBlank(settingData)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> jsonData = (Map<String, Object>) SerializationUtils.fromJsonString(settingData, Map.class);
            Object defaultTemplate = jsonData.get("template");
            Object settingId = jsonData.get("templateid");
            if (StringUtils.isBlank(settingId) && StringUtils.isNotBlank(defaultTemplate)) {
            	settingId = MetadataDao.getIdByNumber(defaultTemplate.toString(), MetaCategory.Form);
            }
            // When neither key yields a non-blank id, the default template id stays.
            if (StringUtils.isNotBlank(settingId)) {
            	defaultTemplateId = settingId.toString();
            }
        }
        return defaultTemplateId;
	}

	public static int getInitialCapacity43(int size) {
		// Capacity that keeps size entries under HashMap's default 0.75 load factor: size 3 gives
		// (int)(4 + 1) = 5, size 10 gives (int)(13.33 + 1) = 14.
		return (int) ((size)/0.75f + 1.0f);
	}

	public static Set<Object> getDepreMethodByType(String type) {
		// Returns the key set of the cache-backed load rather than the loaded objects.
		Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("fa_depremethod", "id", new QFilter[] {new QFilter("type", "=", type)});
		return load.keySet();
	}

}
