/*
 * Drives a fixed-asset depreciation allocation report: it sets up the filter panel, checks filters
 * before a query, and fills in rows after one. On creation it limits the organization selector to
 * permitted organizations that have a usable asset book, and picks a default. Organization and
 * depreciation-use changes load the matching asset book, and changeFilterPanel then resets the
 * allowed period range and defaults. After a query, processRowData copies real-card fields into
 * each row and resolves the row's allocation dimensions into display text. It does this through
 * queryDimInfoMap and then getDimValues, writing into dynamically named "tp__" columns. A toolbar
 * item opens an analysis form that receives the serialized query parameters.
 */
package kd.fi.fa.report.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fa.business.utils.FaPeriodUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.PermissonType;

/**
 * Report form plugin with no instance fields of its own; all state lives in the view, the model,
 * the query parameters and the "fa" app cache.
 */
public class FaDepreciationAssignPlugin extends AbstractReportFormPlugin {
    private static final Log logger = LogFactory.getLog(FaDepreciationAssignPlugin.class);


    /**
     * Works on one page of result rows at a time. Dimension data is fetched in two batches for the
     * whole page before the loop, not once per row, and the rows are then changed in place.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // An empty page would only produce an empty IN list for the sub-entry query, so nothing is
        // loaded.
        if (rowData.isEmpty()) {
            return;
        }
        // Maps entry id to (dimension type -> dimension value id). For example, entry 1001 might
        // map to {"bd_customer"->"55"}.
        Map<Long /*entryId*/, Map<String /*assType*/, String /*assId*/>> dimInfoMap = queryDimInfoMap(rowData);
        HashMap<String /*assType*/, HashMap<String /*assId*/, String /*assName*/>> dimValues = getDimValues(dimInfoMap);
        DynamicObjectType rowType = rowData.getDynamicObjectType();
        for (DynamicObject row : rowData) {
            // Card fields are filled even for rows without sub-entries, so summary rows and rows
            // without allocation still get their card and label columns.
            fillRealCardInfo(row);
            long entryId = row.getLong("entryid");
            Map<String, String> dimInfo = dimInfoMap.get(entryId);
            // Rows whose entry has no allocation sub-entries keep their dimension columns empty.
            if (dimInfo == null) {
                continue;
            }
            for (Map.Entry<String, String> entry : dimInfo.entrySet()) {
                String assType = entry.getKey();
                String assId = entry.getValue();
                HashMap<String, String> dimIdNameMap = dimValues.get(assType);
                // A dimension type with no resolved values is only logged. The row is still shown
                // with that column left blank, so one missing base-data record does not fail the
                // whole report.
                if (dimIdNameMap == null) {
                    logger.info(
                            String.format("折旧分摊表表单插件==>未获取到分摊维度[%1$s]的相关数据，entryId[%2$s]，折旧分摊明细的子分录有分摊数据。可能的情况：1.分摊方案配了这个维度，但卡片上这个维度对应的字段是空的，分摊明细子分录中，纬度值id是0；2.卡片实际的分摊维度没存到折旧汇总冗余的分摊维度分录中；3.计提分摊过，又删了相关的数据（卡片、分摊设置/方案等），需要重新分摊。可以排查一下", assType, entryId));
                    continue;
                }
                // Dimension columns are named "tp__" plus the dimension type. For type
                // "bd_customer" the column would be "tp__bd_customer", and it only exists if the
                // report's row type was built with it.
                String fieldKey = "tp__" + assType;
                // Checking the row type before set avoids writing to a property the row type
                // lacks. A sub-entry dimension without a built column is logged and skipped.
                if (rowType.getProperty(fieldKey) == null) {
                    logger.info(
                            String.format("折旧分摊表表单插件==>未找到对应的维度列[%1$s]，entryId[%2$s]，折旧分摊明细的子分录有分摊数据，但没有构造对应的维度列（构造的维度列由折旧汇总冗余的维度分录确定）。可能的情况：1.卡片实际的分摊维度没存到折旧汇总冗余的分摊维度分录中；2.计提分摊过，又删了相关的数据（卡片、分摊设置/方案等），需要重新分摊。可以排查一下", assType, entryId));
                    continue;
                }
                String dimName = dimIdNameMap.get(assId);
                // An id missing from the lookup gives null, which leaves the cell empty rather
                // than failing.
                row.set(fieldKey, dimName);
            }

        }
    }

    /**
     * Registers toolbar clicks, so itemClick receives "toolbarap" items, and hooks the
     * organization F7 before its list opens.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit orgEdit = getControl("q_org");
        addItemClickListeners("toolbarap");
        // Runs each time the organization F7 list is about to open, after other filters have been
        // attached to the list parameter.
        orgEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            // 过滤id = -1的情况
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            // Drops any filter whose text is exactly "id = -1", matched on the QFilter string
            // form. All other filters, including the permitted-org filter set in
            // afterCreateNewData, are kept.
            List<QFilter> collect = qFilters.stream().filter(f -> !"id = -1".equals(f.toString())).collect(Collectors.toList());
            param.getListFilterParameter().setQFilters(collect);
        });
    }


    /**
     * Sets the initial filter values when the report opens. The order is: permitted organizations,
     * organizations with a usable asset book, the default organization, then that organization's
     * book, depreciation use and periods.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the "qinganalysisap" control; analysis is reached from the "tool_qing" toolbar
        // item instead.
        getView().setVisible(Boolean.FALSE, new String[]{"qinganalysisap"});
        Long curLoginOrg = RequestContext.get().getOrgId();

        String pageId = getView().getPageId();
        String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
        // Asks for the organizations where the current user holds view permission for this report
        // entity within the opening app.
        HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(
                ContextUtil.getUserId(), appId, getView().getEntityId(), PermissonType.VIEW.getPermId());
        List<Long> orgIds = permOrgRs.getHasPermOrgs();
        Set<Long> ids = new HashSet<>();
        BasedataEdit orgBd = this.getControl("q_org");
        List<QFilter> list = new ArrayList<>();

        // With no permitted organization and no all-org permission, the selector gets an empty IN
        // filter so nothing can be picked, and setup stops here.
        if (orgIds.isEmpty() && !permOrgRs.hasAllOrgPerm()) {
            list.add(new QFilter("id", "in", new ArrayList<>()));
            orgBd.setQFilters(list);
            getView().showTipNotification(ResManager.loadKDString("未找到有权限的核算组织", "FaDepreciationAssignPlugin_0", "fi-fa-report",
                    new Object[]{}));
            return;
        }
        // All-org permission: every asset book is considered. It only needs an organization, a
        // start period and a current period.
        if (permOrgRs.hasAllOrgPerm()) {
            DynamicObject[] assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "org,startperiod,curperiod", null);
            for (DynamicObject assetBook : assetBooks) {
                // Books missing a start or current period are skipped, because changeFilterPanel
                // needs both to build the period range.
                if (assetBook.getDynamicObject("org") != null && assetBook.getDynamicObject("startperiod") != null && assetBook.getDynamicObject("curperiod") != null) {
                    ids.add((Long) assetBook.getDynamicObject("org").getPkValue());
                }
            }
            if (ids.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("未找到有折旧用途的核算组织", "FaDepreciationAssignPlugin_1", "fi-fa-report",
                        new Object[]{}));
                return;
            }
        } else {
            // Limited permission: only books of permitted organizations are loaded, and here a
            // depreciation use is required as well as both periods.
            DynamicObject[] assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "id,org,startperiod,depreuse,curperiod",
                    new QFilter[]{
                            new QFilter("org", "in", orgIds)});
            for (DynamicObject assetBook : assetBooks) {
                if (assetBook.getDynamicObject("depreuse") != null && assetBook.getDynamicObject("startperiod") != null && assetBook.getDynamicObject("curperiod") != null) {
                    ids.add((Long) assetBook.getDynamicObject("org").getPkValue());
                }
            }
        }
        // Reached from the limited-permission branch when none of the permitted organizations has
        // a complete book.
        if (ids.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("未找到有折旧用途的核算组织", "FaDepreciationAssignPlugin_1", "fi-fa-report",
                    new Object[]{}));
            return;
        }
        list.add(new QFilter("id", "in", ids));
        orgBd.setQFilters(list);
        // The login organization stays the default only if it qualified. Otherwise the first id of
        // a HashSet copy is used, and that order is not defined.
        if (!ids.contains(curLoginOrg)) {
            curLoginOrg = new ArrayList<>(ids).get(0);
        }

        // The q_org value set here is what changeFilterPanel and verifyQuery later read from the
        // model.
        getModel().setValue("q_org", curLoginOrg);
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingle("fa_assetbook", "id,org,startperiod,depreuse,curperiod",
                new QFilter[]{
                        new QFilter("org", "in", curLoginOrg)});
        // Assumes the chosen organization's single loaded book has a depreciation use; loadSingle
        // picks one book even when the organization has several.
        getModel().setValue("depreuse", assetBook.getDynamicObject("depreuse").getPkValue());
        changeFilterPanel(assetBook);

    }

    /**
     * Returns false and shows a tip at the first failing check, in this order: organization,
     * depreciation use, start period, end period, matching asset book, and period order.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterCondition = queryParam.getFilter();
        IFormView view = this.getView();
        Map<String, Object> customParam = queryParam.getCustomParam();
        String pageId = this.getView().getPageId();
        // The page id goes into the custom parameters so query-side code can build cache keys for
        // this page.
        customParam.put("pageId", pageId);
        IAppCache appCache = AppCache.get("fa");
        // Clears this page's cached total amount before each query, so a total from an earlier
        // filter is not reused.
        appCache.remove(pageId + "fa_rpt_depre_assgin.totalAmount");
        // Filter values are read from the FilterInfo snapshot, while the asset-book check below
        // uses the live model values for organization and depreciation use.
        if (filterCondition.getDynamicObject("q_org") == null) {
            view.showTipNotification(ResManager.loadKDString("请选择核算组织!", "FaDepreciationAssignPlugin_2", "fi-fa-report",
                    new Object[0]));
            return false;
        }
        if (filterCondition.getDynamicObject("depreuse") == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择折旧用途!", "FaDepreciationAssignPlugin_3", "fi-fa-report",
                    new Object[0]));
            return false;
        }
        if (filterCondition.getDynamicObject("period_start") == null) {
            view.showTipNotification(ResManager.loadKDString("请选择起始期间!", "FaDepreciationAssignPlugin_9", "fi-fa-report",
                    new Object[0]));
            return false;
        }
        if (filterCondition.getDynamicObject("period_end") == null) {
            view.showTipNotification(ResManager.loadKDString("请选择结束期间!", "FaDepreciationAssignPlugin_10", "fi-fa-report",
                    new Object[0]));
            return false;
        }
        // Both casts are not null-checked; the FilterInfo checks above passing is taken to mean
        // the model holds values too.
        DynamicObject org = (DynamicObject) this.getModel().getValue("q_org");
        DynamicObject depreuse = (DynamicObject) this.getModel().getValue("depreuse");
        QFilter forg = new QFilter("org", "=", Long.parseLong(String.valueOf(org.getPkValue())));
        QFilter fdepreuse = new QFilter("depreuse", "=", Long.parseLong(String.valueOf(depreuse.getPkValue())));
        // One book per organization and depreciation use must exist, or the query is refused.
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingle("fa_assetbook", "id", new QFilter[]{forg, fdepreuse});
        if (assetBook == null) {
            view.showTipNotification(ResManager.loadKDString("该资产账簿不存在!", "FaDepreciationAssignPlugin_4", "fi-fa-report",
                    new Object[0]));
            return false;
        }
        DynamicObject periodStart = filterCondition.getDynamicObject("period_start");
        DynamicObject periodEnd = filterCondition.getDynamicObject("period_end");
        Long start = periodStart != null ? (Long) periodStart.getPkValue() : 0L;
        Long end = periodEnd != null ? (Long) periodEnd.getPkValue() : 0L;

        // compare2period returning 1 means the start period is later than the end. The null checks
        // are already guaranteed by the earlier returns.
        if (periodStart != null && periodEnd != null && FaPeriodUtils.compare2period(start.longValue(), end.longValue()) == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("查询的开始期间晚于查询的结束期间，请重新选择！", "FaDepreciationAssignPlugin_5", "fi-fa-report",
                    new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * Keeps dependent filter fields consistent. Organization or depreciation-use changes reload
     * the asset book, and period changes keep the start no later than the end.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        // An organization change loads the book by organization only. If the organization has
        // several books, loadSingle returns one of them, and changeFilterPanel then sets
        // depreciation use from it.
        if (propName.equals("q_org")) {
            DynamicObject org = (DynamicObject) model.getValue("q_org");
            if (org == null) {
                getView().showTipNotification(ResManager.loadKDString("核算组织不能为空", "FaDepreciationAssignPlugin_6", "fi-fa-report",
                        new Object[0]));
                return;
            }
            QFilter forg = new QFilter("org", "=", Long.parseLong(String.valueOf(org.getPkValue())));
            DynamicObject assetBook = BusinessDataServiceHelper.loadSingle("fa_assetbook", "id,org,startperiod,depreuse,curperiod",
                    new QFilter[]{forg});
            changeFilterPanel(assetBook);
        } else if (propName.equals("depreuse")) {
            DynamicObject org = (DynamicObject) model.getValue("q_org");
            if (org == null) {
                getView().showTipNotification(ResManager.loadKDString("核算组织不能为空", "FaDepreciationAssignPlugin_6", "fi-fa-report",
                        new Object[0]));
                return;
            }
            DynamicObject depreuse = (DynamicObject) model.getValue("depreuse");
            if (depreuse == null) {
                getView().showTipNotification(ResManager.loadKDString("折旧用途不能为空", "FaDepreciationAssignPlugin_7", "fi-fa-report",
                        new Object[0]));
                return;
            }
            QFilter forg = new QFilter("org", "=", Long.parseLong(String.valueOf(org.getPkValue())));
            QFilter fdepreuse = new QFilter("depreuse", "=", Long.parseLong(String.valueOf(depreuse.getPkValue())));
            DynamicObject assetBook = BusinessDataServiceHelper.loadSingle("fa_assetbook", "id,org,startperiod,depreuse,curperiod",
                    new QFilter[]{forg, fdepreuse});
            changeFilterPanel(assetBook);
        } else if (propName.equals("period_start")) {
            DynamicObject startPeriod = (DynamicObject) model.getValue("period_start");
            DynamicObject endPeriod = (DynamicObject) model.getValue("period_end");
            if (startPeriod == null || endPeriod == null) {
                return;
            }
            // For example, with start at month 6 and end at month 3, compare2period gives 1, so
            // the end becomes month 6.
            if (FaPeriodUtils.compare2period(((Long) startPeriod.getPkValue()).longValue(), ((Long) endPeriod.getPkValue()).longValue()) == 1) {
                model.setValue("period_end", startPeriod.getPkValue());
            }

        } else if (propName.equals("period_end")) {
            DynamicObject startPeriod = (DynamicObject) model.getValue("period_start");
            DynamicObject endPeriod = (DynamicObject) model.getValue("period_end");
            if (startPeriod == null || endPeriod == null) {
                return;
            }
            // The mirror case: an end earlier than the start pulls the start back to the end.
            if (FaPeriodUtils.compare2period(((Long) startPeriod.getPkValue()).longValue(), ((Long) endPeriod.getPkValue()).longValue()) == 1) {
                model.setValue("period_start", endPeriod.getPkValue());
            }
        }
    }

    /**
     * Applies an asset book to the filter panel. Both period selectors are limited to the book's
     * start through current periods and both default to the current period. The depreciation use
     * is set from the book, and the use field is hidden when the organization has exactly one
     * book.
     */
    private void changeFilterPanel(DynamicObject assetbook) {
        IDataModel model = this.getModel();
        if (assetbook == null) {
            getView().showTipNotification(ResManager.loadKDString("该资产账簿不存在!", "FaDepreciationAssignPlugin_4", "fi-fa-report",
                    new Object[0]));
            return;
        }
        DynamicObject enablePeriod = assetbook.getDynamicObject("startperiod");
        DynamicObject currentPeriod = assetbook.getDynamicObject("curperiod");
        // Without a start period no range can be built, so the period selectors keep their
        // previous filters and values.
        if (enablePeriod == null || enablePeriod.getPkValue() == null) {
            getView().showTipNotification(ResManager.loadKDString("该资产账簿未设置启用期间!", "FaDepreciationAssignPlugin_8", "fi-fa-report",
                    new Object[0]));
            return;
        }
        Long currentPeriodPk = Long.valueOf(currentPeriod.getPkValue().toString());
        // The period list runs from the book's start period to its current period. The current
        // period is assumed present here, having been required when the organizations were chosen
        // in afterCreateNewData.
        List<Long> periodIds = FaPeriodUtils.getPeriodIdByRange(Long.parseLong(enablePeriod.getPkValue().toString()), currentPeriodPk);
        BasedataEdit start = this.getControl("period_start");
        BasedataEdit end = this.getControl("period_end");
        start.setQFilter(new QFilter("id", "in", periodIds));
        end.setQFilter(new QFilter("id", "in", periodIds));
        // Both ends default to the current period, so a fresh selection always starts as a
        // single-period range.
        model.setValue("period_start", currentPeriodPk);
        model.setValue("period_end", currentPeriodPk);
        // Setting depreuse here raises propertyChanged for depreuse again. That reload uses
        // organization plus use and reaches this method with the same book.
        getModel().setValue("depreuse", assetbook.getDynamicObject("depreuse").getPkValue());
        DynamicObject org = assetbook.getDynamicObject("org");
        DynamicObject[] depreUses = BusinessDataServiceHelper.load("fa_assetbook", "depreuse", new QFilter[]{new QFilter("org", "=", Long.parseLong(String.valueOf(org.getPkValue())))});
        // The depreuse field is shown only when the organization has zero or several asset books.
        // With one book there is nothing to choose.
        getView().setVisible(depreUses.length != 1, new String[]{"depreuse"});

    }

    /**
     * Only "tool_qing" is handled; other toolbar items registered on "toolbarap" are ignored here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("tool_qing".equals(itemKey)) {
            IReportView view = this.getView();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fa_qing_assgin");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The current query parameter is serialized to Base64 so the opened analysis form can
            // rebuild the same query.
            showParameter.setCustomParam("queryparam", SerializationUtils.serializeToBase64(this.getQueryParam()));
            view.showForm(showParameter);
        }
    }

    /**
     * 填充卡片信息
     */
    private void fillRealCardInfo(DynamicObject row) {
        // 实际卡片
        DynamicObject realCard = row.getDynamicObject("realcard");
        // A row without a real card is either a summary row or a row without card data; only
        // summary rows are labelled.
        if (realCard == null) {
            String sumFlag = row.getString("summarytype");
            // summarytype "1" marks a total row, whose number column gets the localized "total"
            // label instead of a card number.
            if ("1".equals(sumFlag)) {
                row.set("realnumber", ResManager.loadKDString("合计", "FaAssignListQuery_1", "fi-fa-report", new
                        Object[]{}));
            }
            return;
        }
        // Card fields are copied from the real card onto the row's display columns, overwriting
        // whatever the query put there.
        row.set("assetcat", realCard.getDynamicObject("assetcat"));
        row.set("headusedept", (realCard.getDynamicObject("headusedept")));
        row.set("billno", realCard.getString("billno"));
        row.set("realnumber", realCard.getString("number"));
        row.set("realcardname", realCard.getString("assetname"));
    }

    /**
     * 批量查询维度数据
     *
     * @param rowData
     */
    private Map<Long, Map<String, String>> queryDimInfoMap(DynamicObjectCollection rowData) {
        // Rows whose entry has no sub-entries get no key here, which processRowData treats as "no
        // dimensions".
        Map<Long, Map<String, String>> result = new HashMap<>(200, 1.0f);
        if (rowData == null || rowData.isEmpty()) {
            return result;
        }
        // Entry ids are gathered from every row, and duplicates are passed as they are into the IN
        // list.
        List<Object> entryIds = rowData.stream().map(
                v -> v.getLong("entryid")).collect(Collectors.toList());
        if (entryIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fentryid, fasstype, fassid from t_fa_depredetailsubentry where ");
        // One IN query covers all entry ids of the page. SqlBuilder.appendIn binds the values as
        // parameters.
        sql.appendIn("fentryid", entryIds);
        try (DataSet subEntry = DB.queryDataSet("FaDepreciationAssignPlugin.queryDimInfoMap", DBRoute.of("fa"), sql)) {
            for (Row row : subEntry) {
                Long entryId = row.getLong("fentryid");
                String assType = row.getString("fasstype");
                String assId = row.getString("fassid");

                // If one entry holds two sub-entries of the same dimension type, the later row
                // overwrites the earlier value.
                Map<String, String> dimInfoMap = result.computeIfAbsent(entryId, v -> new HashMap<>(8));
                dimInfoMap.put(assType, assId);
            }
        }
        return result;
    }


    /**
     * 批量查询查询维度对应的值
     *
     * @param dimInfoMap
     */
    private HashMap<String, HashMap<String, String>> getDimValues(Map<Long, Map<String, String>> dimInfoMap) {
        // "asstshowtype" picks the display form: "1" shows the number, "2" shows "number,name",
        // and any other value shows the name. For example, number "A01" with name "Sales" under
        // "2" gives "A01,Sales".
        FilterInfo filterCondition = this.getQueryParam().getFilter();
        String showType = "";
        if (null != filterCondition.getFilterItem("asstshowtype").getValue()) {
            showType = filterCondition.getFilterItem("asstshowtype").getValue().toString();
        }

        String switchShowType = showType;
        String selectProps;
        // selectProps lists only the fields the chosen display form needs, and it is reused for
        // both the base-data and assistant-data loads.
        switch (showType) {
            case "1":
                selectProps = "id,number";
                break;
            case "2":
                selectProps = "id,number,name";
                break;
            default:
                selectProps = "id,name";
                break;
        }

        // Groups value ids by dimension type across all entries, so each type is loaded with one
        // IN query.
        Map<String /*assType*/, List<Long /*assValue*/>> assTypeMap = new HashMap<>(8);
        for (Map<String, String> map : dimInfoMap.values()) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String assType = entry.getKey();
                List<Long> assValueList = assTypeMap.computeIfAbsent(assType, v -> new ArrayList<>());
                // Value ids are parsed as longs. A non-numeric id would throw
                // NumberFormatException and stop the whole page.
                assValueList.add(Long.parseLong(entry.getValue()));
            }
        }

        // assTypeSet is a live view of assTypeMap's keys, so removeAll on it later also removes
        // those entries from assTypeMap.
        Set<String> assTypeSet = assTypeMap.keySet();
        LinkedList<String> baseDimIds = new LinkedList<>();
        // 获取基础资料维度的名称
        DynamicObject[] basDimNames = BusinessDataServiceHelper.load("bos_entityobject", selectProps,
                new QFilter[]{new QFilter("id", "in", assTypeSet.toArray(new String[0]))});
        // Dimension types that match a metadata entity id are treated as base-data dimensions; any
        // others are handled later as assistant-data groups.
        for (DynamicObject dimName : basDimNames) {
            baseDimIds.add(dimName.getString("id"));
        }

        HashMap<String /*assType*/, HashMap<String /*assId*/, String /*assName*/>> dimValues = new HashMap<>(8);
        // Each base-data entity is loaded once, from cache, limited to the value ids actually used
        // for that type.
        baseDimIds.forEach(entityName -> {
            if (StringUtils.isEmpty(entityName)) {
                return;
            }
            // The map key is the entity id, which equals the dimension type, so assTypeMap.get
            // finds that type's value ids.
            QFilter filter = new QFilter("id", "in", assTypeMap.get(entityName));
            Map<Object, DynamicObject> baseNameMap = BusinessDataServiceHelper.loadFromCache(entityName, selectProps, filter.toArray());
            Collection<DynamicObject> baseNames = baseNameMap.values();
            for (DynamicObject baseName : baseNames) {
                HashMap<String, String> baseValues = dimValues.computeIfAbsent(entityName, k -> new HashMap<>(8));
                // switchShowType is an effectively final copy of showType, which the lambda needs
                // in order to read it.
                switch (switchShowType) {
                    case "1":
                        baseValues.put(baseName.getString("id"), baseName.getString("number"));
                        break;
                    case "2":
                        baseValues.put(baseName.getString("id"), baseName.getString("number") + "," + baseName.getLocaleString("name").toString());
                        break;
                    default:
                        baseValues.put(baseName.getString("id"), baseName.getLocaleString("name").toString());
                        break;
                }
            }
        });

        // 获取核算维度的名称
        assTypeSet.removeAll(baseDimIds);
        // Types left after removing base-data entities are assistant-data group ids. Empty or
        // literal "null" types are skipped so Long.parseLong does not fail on them.
        Set<Long> groupIds = new HashSet<>(assTypeSet.size(), 1.0f);
        for (String assType : assTypeSet) {
            if (StringUtils.isEmpty(assType) || "null".equals(assType)) {
                continue;
            }
            groupIds.add(Long.parseLong(assType));
        }
        // Loads every assistant-data detail of the used groups, not only the used ids. The extra
        // entries are simply never looked up.
        Map<Object, DynamicObject> assDimNameMap = BusinessDataServiceHelper.loadFromCache("bos_assistantdata_detail", selectProps + ",group",
                new QFilter[]{new QFilter("group", "in", groupIds)});
        Collection<DynamicObject> assDimNames = assDimNameMap.values();
        for (DynamicObject assDimName : assDimNames) {
            DynamicObject group = assDimName.getDynamicObject("group");
            String groupId = group.getString("id");
            // Values are keyed by group id as a string, which matches the dimension-type key that
            // processRowData looks up.
            HashMap<String, String> baseValues = dimValues.computeIfAbsent(groupId, k -> new HashMap<>(8));
            switch (showType) {
                case "1":
                    baseValues.put(assDimName.getString("id"), assDimName.getString("number"));
                    break;
                case "2":
                    baseValues.put(assDimName.getString("id"), assDimName.getString("number") + "," + assDimName.getLocaleString("name").toString());
                    break;
                default:
                    baseValues.put(assDimName.getString("id"), assDimName.getLocaleString("name").toString());
                    break;
            }
        }
        // Types that resolved to nothing have no key in the result, which processRowData logs and
        // leaves blank.
        return dimValues;
    }
}
