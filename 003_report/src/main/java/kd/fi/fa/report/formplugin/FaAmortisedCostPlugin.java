/*
 * Builds a simplified amortised-cost report over lease contracts and drives its filter panel. The
 * panel covers an org picker limited to orgs the user may view that have a usable asset book, a
 * query period, and an aging grid of year bands whose range text is rebuilt from the year cells.
 * After each query, processRowData first copies aging-dimension liability values from an app cache
 * keyed by page id onto each row. It then calls getFormCalData, which computes lease-liability and
 * right-of-use figures for contracts terminated before or within the query month. getFormCalData
 * accepts either DynamicObject rows or algo Row rows (the fromQing flag) and returns a map keyed
 * "masterId_split_field", which processDataAfterQuery copies onto the matching row properties. The
 * isPropertyChanged flag lets rollbackValue restore a cell without its change being validated
 * again.
 */
package kd.fi.fa.report.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.PermissonType;

/**
 * 简化摊余成本表报表动态表单插件
 */
public class FaAmortisedCostPlugin extends AbstractReportFormPlugin {

    /**
     * When false, propertyChanged returns at once; rollbackValue clears it only around its own
     * setValue, so a restored value is not checked a second time.
     */
    private boolean isPropertyChanged = Boolean.TRUE;
    /**
     * Suffix joined to the page id to form the app-cache key read in fillAgingGroupValues, so each
     * open report page has its own cache entry.
     */
    private static final String DIM_VALUE_CACHE = "fa_rpt_amortisedCost.dim_values";

    /**
     * Binds the filter grid to lease contracts and lists its filter fields. In row 0 both the
     * range text and the year cell are locked, and in row 1 only the range text is locked, so the
     * first band cannot be edited.
     */
    @Override
    public void initialize() {
        super.initialize();
        FilterGrid filtergridap = this.getControl("filtergridap");
        filtergridap.setEntityNumber("fa_lease_contract");
        setVoucherFilterFields(filtergridap);
        this.addItemClickListeners(new String[]{"toolbarap"});
        this.getView().setEnable(Boolean.FALSE, 0, new String[]{"overdueage", "bar_year"});
        this.getView().setEnable(Boolean.FALSE, 1, new String[]{"overdueage"});
    }

    /**
     * The order matters: both steps may set the same row properties, and values from
     * processDataAfterQuery are written last, so they win wherever a computed value exists.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // 填充分析维度
        fillAgingGroupValues(rowData);
        // 处理查询后的数据
        processDataAfterQuery(rowData);
    }

    /**
     * Adds an F7 listener on the org picker that drops one specific filter from the list before it
     * is shown and keeps every other filter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap", "asstopr1"});
        BasedataEdit orgEdit = this.getControl("q_org");
        orgEdit.addBeforeF7SelectListener((BeforeF7SelectEvent evt) -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            // The match is on the text QFilter.toString produces, so only a filter that renders
            // exactly as "id = -1" is removed.
            List<QFilter> collect = qFilters.stream().filter(f -> !"id = -1".equals(f.toString())).collect(Collectors.toList());
            param.getListFilterParameter().setQFilters(collect);
        });
    }

    /**
     * Sets the period to the first day of the current month and defaults the org, as worked out
     * below. The q_org F7 is restricted to the orgs found, and the aging grid is reset to two
     * preset bands; each early return leaves the org and aging grid unset.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getModel().setValue("q_period", DateUtil.getMinDateOfMonth(new Date()));
        // 设置默认核算组织(当前登录组织)
        Long curLoginOrg = RequestContext.get().getOrgId();
        // 根据用户查看权限重置默认核算组织
        String pageId = this.getView().getPageId();
        String appId = SessionManager.getCurrent().getFormShowParameter(pageId).getAppId();
        HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), appId, this.getView().getEntityId(), PermissonType.VIEW.getPermId());
        List<Long> orgIds = permOrgRs.getHasPermOrgs();
        Set<Long> ids = new HashSet<>();
        BasedataEdit orgBd = this.getControl("q_org");
        List<QFilter> list = new ArrayList<>();
        // 权限校验
        if (orgIds.isEmpty() && !permOrgRs.hasAllOrgPerm()) {
            list.add(new QFilter("id", "in", new ArrayList<>()));
            orgBd.setQFilters(list);
            this.getView().showTipNotification(ResManager.loadKDString("未找到有权限的核算组织", "FaAmortisedCostPlugin_1", "fi-fa-report", new Object[0]));
            return;
        }

        // With all-org permission every asset book is loaded, and books missing an org, a start
        // period or a current period are skipped. Otherwise only books of the permitted orgs are
        // loaded, and only the two periods are checked.
        if (permOrgRs.hasAllOrgPerm()) {
            DynamicObject[] assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "org,startperiod,curperiod", null);
            for (DynamicObject assetBook : assetBooks) {
                if (assetBook.getDynamicObject("org") == null || assetBook.getDynamicObject("startperiod") == null
                        || assetBook.getDynamicObject("curperiod") == null) {
                    continue;
                }
                ids.add((Long) assetBook.getDynamicObject("org").getPkValue());
            }
        } else {
            DynamicObject[] assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "id,org,startperiod,curperiod",
                    new QFilter[]{new QFilter("org", "in", orgIds)});
            for (DynamicObject assetBook : assetBooks) {
                if (assetBook.getDynamicObject("startperiod") == null || assetBook.getDynamicObject("curperiod") == null) {
                    continue;
                }
                ids.add((Long) assetBook.getDynamicObject("org").getPkValue());
            }
        }

        // 无符合条件的核算组织
        if (ids.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的核算组织!", "FaAmortisedCostPlugin_2", "fi-fa-report", new Object[0]));
            return;
        }

        list.add(new QFilter("id", "in", ids));
        orgBd.setQFilters(list);
        // ids is a HashSet, so the fallback org is the first in its iteration order rather than
        // any sorted order.
        if (!ids.contains(curLoginOrg) && !ids.isEmpty()) {
            curLoginOrg = new ArrayList<>(ids).get(0);
        }
        // q_org is a multi-select field, so the default is passed as a one-element array.
        this.getModel().setValue("q_org", new Long[]{curLoginOrg});
        DynamicObjectCollection agingentity = (DynamicObjectCollection) this.getModel().getValue("agingentity");
        // 初始创建时就新增带两行缺省的
        agingentity.clear();
        DynamicObjectType agingentityType = agingentity.getDynamicObjectType();
        DynamicObject firstRow = new DynamicObject(agingentityType);
        firstRow.set("overdueage", "0 - " + 1);
        firstRow.set("bar_year", "1");
        agingentity.add(0, firstRow);
        DynamicObject secondRow = new DynamicObject(agingentityType);
        // Fills 1 into the localized open-ended template, giving the "1 - ..." text of the last
        // band.
        secondRow.set("overdueage", String.format(ResManager.loadKDString("%s - 不设置", "FaAmortisedCostPlugin_16",
                "fi-fa-report", new Object[0]), 1));
        agingentity.add(1, secondRow);
    }

    /**
     * Passes every aging row's range text, in row order, to the query under OVERDUERANGE; a row
     * with empty text adds an empty string.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObjectCollection agingEntity = this.getModel().getEntryEntity("agingentity");
        List<String> overDueRangeList = new ArrayList<>(16);
        for (DynamicObject row : agingEntity) {
            String overdueAge = row.getString("overdueage");
            overDueRangeList.add(overdueAge);
        }
        filterInfo.addFilterItem("OVERDUERANGE", overDueRangeList);
    }

    /**
     * Shows the istermination column only when q_includetermination is ticked; the loop stops at
     * the first column with that key.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);

        // 获取是否显示已终止合同
        FilterInfo filter = e.getQueryParam().getFilter();
        boolean includeTermination = filter.getBoolean("q_includetermination");
        // 列
        List<AbstractReportColumn> columns = e.getColumns();
        for (AbstractReportColumn col : columns) {
            if (!(col instanceof ReportColumn)) {
                continue;
            }

            ReportColumn reportColumn = (ReportColumn) col;
            String fieldKey = reportColumn.getFieldKey();
            if ("istermination".equals(fieldKey)) {
                reportColumn.setHide(!includeTermination);
                break;
            }
        }
    }

    /**
     * Stores the page id in the custom params before any check, so it is present even when
     * validation fails. The query is allowed only with at least one org, a period and non-blank
     * range text on the aging row.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterCondition = queryParam.getFilter();
        IFormView view = this.getView();
        DynamicObjectCollection orgs = filterCondition.getDynamicObjectCollection("q_org");
        IDataModel model = this.getModel();
        // 获取当前行索引
        int idx = model.getEntryCurrentRowIndex("agingentity");
        DynamicObjectCollection agingentity = this.getModel().getEntryEntity("agingentity");
        // The row checked is the grid's current row, so only that row's range text is tested
        // below, not every row.
        DynamicObject agingDy = agingentity.get(idx);
        Map<String, Object> customParam = queryParam.getCustomParam();
        // 存入参数
        customParam.put("pageId", view.getPageId());
        if (orgs != null && orgs.size() > 0) {
            if (filterCondition.getDate("q_period") == null) {
                view.showTipNotification(
                        ResManager.loadKDString("查询期间有误，请重新选择查询期间。", "FaAmortisedCostPlugin_14", "fi-fa-report", new Object[0]));
                return false;
            }

            if (!StringUtils.isNotBlank(agingDy.getString("overdueage"))) {
                view.showTipNotification(ResManager.loadKDString("到期租赁负债有空值，请删除空行或填写对应年数后查询。", "FaAmortisedCostPlugin_17",
                        "fi-fa-report", new Object[0]));
                return false;
            }
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("请先选择核算组织。", "FaAmortisedCostPlugin_3", "fi-fa-report", new Object[0]));
        return false;
    }

    /**
     * Only edits of bar_year are handled. The flag test comes after super, so the base handling
     * still runs for rolled-back values.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        // 重新设置原值(不触发propertyChanged)
        if (!isPropertyChanged) {
            return;
        }

        // 输入年数,计算账龄分析范围
        if (propName.equals("bar_year")) {
            ChangeData changeData = e.getChangeSet()[0];

            // Only the first change in the set is read, and the new year is unboxed as Integer.
            int yearValue = (Integer) changeData.getNewValue();
            // 获取原值
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            DynamicObjectCollection agingentity = model.getEntryEntity("agingentity");
            int size = agingentity.size();
            // Only rows with a neighbour on both sides are checked here. The new year must be
            // above the previous row's year and, when the next row's is not 0 (open), below it.
            // Example: neighbours 1 and 5 accept 2, 3 or 4.
            if (rowIndex > 0 && rowIndex < size - 1) {
                // 上一行年数
                DynamicObject preDy = agingentity.get(rowIndex - 1);
                int preYear = preDy.getInt("bar_year");

                // 下一行年数
                DynamicObject nextDy = agingentity.get(rowIndex + 1);
                int nextYear = nextDy.getInt("bar_year");

                // 校验提示输入的是否符合逻辑
                if ((yearValue >= nextYear && nextYear != 0) || yearValue <= preYear) {
                    this.getView().showTipNotification(ResManager.loadKDString("填入年数必须大于上一行年数且小于下一行年数，请重新设置",
                            "FaAmortisedCostPlugin_6", "fi-fa-report", new Object[0]));

                    // 变更回原值
                    rollbackValue("bar_year", oldValue, rowIndex);
                    return;
                }
            }
            // Rows that pass are handed to updateAgingDay. That method uses the grid's current row
            // index, not changeData's rowIndex, so both must point at the same row.
            this.updateAgingDay("bar_year", "overdueage", oldValue, yearValue);
        }
    }

    /**
     * 更新账龄天数
     *
     * @param fieldKey       天数主键
     * @param updateFieldKey 更新字段
     * @param oldVal         原值
     * @param newVal         新值
     */
    private void updateAgingDay(String fieldKey, String updateFieldKey, Object oldVal, Object newVal) {
        IDataModel model = this.getModel();

        // 获取当前行索引
        int idx = model.getEntryCurrentRowIndex("agingentity");

        DynamicObjectCollection entity = this.getModel().getEntryEntity("agingentity");

        /*
         索引不在单据体范围内抛出提示
         */
        int rowCount = entity.size();
        // An invalid current row index means the edited row cannot be found, so the value is
        // restored at that index and nothing else changes.
        if (idx < 0 || idx >= rowCount) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("输入行的范围超出单据体大小", "FaAmortisedCostPlugin_7", "fi-fa-report", new Object[0]));
            // 变更回原值
            rollbackValue(fieldKey, oldVal, idx);
            return;
        }

        // 获取范围前缀
        String tagField = fieldKey.equals("bar_year") ? "" : "-";
        int rangeDay = Integer.parseInt(newVal.toString());
        /*
         年数设置不能小于0。
         */
        if (rangeDay < 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("年数不能为负数，请重新设置", "FaAmortisedCostPlugin_8", "fi-fa-report",
                            new Object[0]));

            // 变更回原值
            rollbackValue(fieldKey, oldVal, idx);
            return;
        }

        // 年数为0时清空当前行范围
        if (0 == rangeDay) {
            model.setValue(updateFieldKey, "", idx);
            return;
        }

        // 天数大小无效的提示
        if (idx > 0) {
            // This check also covers the first and last rows, which the middle-row check in
            // propertyChanged skips; equal years are refused as well.
            Integer preRowDay = (Integer) this.getModel().getValue(fieldKey, idx - 1);
            if (preRowDay.compareTo(rangeDay) >= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("本行设置的年数应大于上一行设置的年数。", "FaAmortisedCostPlugin_11",
                        "fi-fa-report", new Object[0]));

                // 变更回原值
                rollbackValue(fieldKey, oldVal, idx);
                return;
            }
        }

        // Only rows before idx are visited first, so curDays ends as the year of row idx-1; for
        // idx 0 it stays 0, giving "0 - N".
        int curDays = 0;
        for (int i = 0; i < rowCount; i++) {
            if (i != idx) {
                DynamicObject row = entity.get(i);
                curDays = row.getInt(fieldKey);
                continue;
            }

            model.setValue(updateFieldKey,
                    String.format(tagField + "%s" + " - " + tagField + "%s", curDays, rangeDay), idx);

            // 按照新设置的年数大小,更新账龄分析范围
            int nextIdx = ++i;
            // When the edited row was the last one, a new open-ended row is appended, and every
            // range cell is locked again, including the new row.
            if (nextIdx >= rowCount) {
                nextIdx = model.createNewEntryRow("agingentity");
                String value = tagField + String.format(ResManager.loadKDString("%s - 不设置", "FaAmortisedCostPlugin_16",
                        "fi-fa-report", new Object[0]), rangeDay);
                model.setValue(updateFieldKey, value, nextIdx);
                // 不可改原始信息
                setAgingEntityEnable();
                break;
            }
            DynamicObject nextRow = entity.get(nextIdx);
            int nextDays = nextRow.getInt(fieldKey);

            // If the following row is not the last, it reads "new year - its year", otherwise it
            // becomes open-ended whatever its stored year. Example: years [1, 3, 0] with row 0 set
            // to 2 gives "0 - 2" and "2 - 3".
            if (nextIdx <= (rowCount - 2)) {
                model.setValue(updateFieldKey,
                        String.format(tagField + "%s" + " - " + tagField + "%s", rangeDay, nextDays), nextIdx);
            } else {
                String value = tagField + String.format(ResManager.loadKDString("%s - 不设置", "FaAmortisedCostPlugin_16",
                        "fi-fa-report", new Object[0]), rangeDay);
                model.setValue(updateFieldKey, value, nextIdx);
            }

            break;
        }
    }

    /**
     * Throwing KDBizException cancels the operation: a row cannot be added while the last year is
     * 0, and row 0 cannot be deleted.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();

        IDataModel model = this.getModel();

        // 获取当前行索引
        int idx = model.getEntryCurrentRowIndex("agingentity");

        DynamicObjectCollection entryEntity = model.getEntryEntity("agingentity");

        // 新增行及删除第一行的校验
        if ("newentry".equals(operate.getOperateKey())) {
            DynamicObject aging = entryEntity.get(entryEntity.size() - 1);
            // The integer year is read as text, so a year of 0, the marker of an open-ended row,
            // compares equal to "0".
            if ("0".equals(aging.getString("bar_year"))) {
                // 本行年数为空时不允许增加行数
                throw new KDBizException(ResManager.loadKDString("填写上一行年数后才可新增行数", "FaAmortisedCostPlugin_10",
                        "fi-fa-report", new Object[0]));
            }
        } else if ("deleteentry".equals(operate.getOperateKey()) && 0 == idx) {
            throw new KDBizException(ResManager.loadKDString("不能删除第一行预置账龄数据", "FaAmortisedCostPlugin_9",
                    "fi-fa-report", new Object[0]));
        }
    }

    /**
     * Repairs the range of the row that moved into the deleted slot, using only the first deleted
     * index. Example: years [1, 3, 5, 0] with row 1 deleted become [1, 5, 0], and row 1 reads "1 -
     * 5".
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        int rowIndex = e.getRowIndexs()[0];
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("agingentity");
        // 删除最下面一行后无须设置账龄范围和根据操作删除行后的递增
        if ("agingentity".equals(e.getEntryProp().getName())) {
            // The deleted row was the last, so no row moved up and there is nothing to repair.
            if (rowIndex == entryEntity.size()) {
                return;
            }

            DynamicObject nextRow = entryEntity.get(rowIndex);
            String nextYear = nextRow.getString("bar_year");
            // Reads row rowIndex-1, which exists only when rowIndex is at least 1;
            // beforeDoOperation refuses deleteentry while the current row is 0.
            DynamicObject preRow = entryEntity.get(rowIndex - 1);
            String preYear = preRow.getString("bar_year");
            // A following year of 0 marks the open last band, so it gets the open-ended template
            // with the previous year.
            if (!"0".equals(nextYear)) {
                model.setValue("overdueage", preYear + " - " + nextYear, rowIndex);
            } else {
                String value = String.format(ResManager.loadKDString("%s - 不设置", "FaAmortisedCostPlugin_16", "fi-fa-report"), preYear);
                model.setValue("overdueage", value, rowIndex);
            }

        }
    }

    /**
     * tool_qing opens fa_qing_amortised_cost in a new main tab, passing the current query params
     * and report columns as Base64-serialized custom params. addnewagbtn locks the range cell of
     * the last row.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 选中动作项标识
        String itemKey = evt.getItemKey();
        if ("tool_qing".equals(itemKey)) {
            IReportView view = this.getView();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fa_qing_amortised_cost");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 将查询参数保存为自定义参数
            ReportQueryParam queryParamQing = this.getQueryParam();
            showParameter.setCustomParam("queryparam", SerializationUtils.serializeToBase64(queryParamQing));
            // 传递报表列
            ReportList reportList = this.getControl("reportlistap");
            List<AbstractReportColumn> columns = reportList.getColumns();
            showParameter.setCustomParam("columns", SerializationUtils.serializeToBase64(columns));
            view.showForm(showParameter);
        } else if ("addnewagbtn".equals(itemKey)) {
            // 新增行时设置不可改状态标识
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("agingentity");
            int size = entryEntity.size();
            // size-1 is the last row present when the click is handled, and its range text is then
            // changed only through year edits.
            this.getView().setEnable(Boolean.FALSE, size - 1, new String[]{"overdueage"});
        }
    }

    /**
     * 更改单元格值
     *
     * @param fieldKey 字段名称
     * @param oldVal   操作前原始值
     * @param idx      当前行索引
     */
    private void rollbackValue(String fieldKey, Object oldVal, int idx) {
        isPropertyChanged = Boolean.FALSE;
        // 原值可能为空,将空置为0
        if (oldVal == null) {
            oldVal = 0;
        }
        this.getModel().setValue(fieldKey, oldVal, idx);
        isPropertyChanged = Boolean.TRUE;
    }

    //查询条件
    private void setVoucherFilterFields(FilterGrid filtergridap) {
        List<String> filterFileds = new ArrayList<>(1);
        filterFileds.add("number");
        filterFileds.add("name");
        filterFileds.add("leaser.name");
        filterFileds.add("assetcat.number");
        filterFileds.add("assetname");
        filterFileds.add("storeplace.name");
        filterFileds.add("contrsigndate");
        filterFileds.add("leasestartdate");
        filterFileds.add("leasestartdate");
        filterFileds.add("freeleasestartdate");
        filterFileds.add("payperiod");
        filterFileds.add("paymethod");
        filterFileds.add("invoicetype");
        filterFileds.add("initconfirmdate");
        filterFileds.add("depremonths");
        filtergridap.setFilterFieldKeys(filterFileds);
    }

    /**
     * 设置分录行默认不可改
     */
    private void setAgingEntityEnable() {
        int rowCount = this.getModel().getEntryRowCount("agingentity");

        for (int i = 0; i < rowCount; i++) {
            this.getView().setEnable(Boolean.FALSE, i, new String[]{"overdueage"});
        }
    }

    /**
     * 具体分析维度角色填入值
     */
    private void fillAgingGroupValues(DynamicObjectCollection rowData) {
        IAppCache appCache = AppCache.get("fa");
        String pageId = this.getView().getPageId();
        // 获取缓存中的值(格式: 合同ID_split_分析维度 : 租赁负债值)
        String dimValueStr = appCache.get(pageId + DIM_VALUE_CACHE, String.class);
        HashMap<String, BigDecimal> rangeValues = new HashMap<>(16);
        if (null != dimValueStr) {
            rangeValues = SerializationUtils.deSerializeFromBase64(dimValueStr);
        }

        // There is nothing to fill when the cache entry is absent, deserializes to null or empty,
        // or the query returned no rows.
        if (rangeValues == null || rangeValues.isEmpty() || rowData.isEmpty()) {
            return;
        }

        // 根据合同ID将租赁负债账龄分析记录值填入动态属性
        for (DynamicObject row : rowData) {
            DynamicObject leaseContract = row.getDynamicObject("leasecontract");
            // masterid is compared as text with the key's id part, so both must use the same
            // string form.
            String masterId = leaseContract.getString("masterid");

            // 遍历设置的分析维度
            for (Map.Entry<String, BigDecimal> entryMap : rangeValues.entrySet()) {
                // 租赁负债值
                BigDecimal leaseLiab = entryMap.getValue();
                // 合同主表ID
                String rangeId = entryMap.getKey().split("_split_")[0];
                // 分析维度
                String rangePeriod = entryMap.getKey().split("_split_")[1];

                if (masterId.equals(rangeId)) {
                    row.set(rangePeriod, leaseLiab);
                }
            }
        }
    }

    /**
     * 处理查询后的数据(填入各种技术字段)
     */
    private void processDataAfterQuery(DynamicObjectCollection rowData) {
        if (rowData.isEmpty()) {
            return;
        }
        Date queryDate = (Date) this.getModel().getValue("q_period");
        DynamicObjectCollection filterOrg = (DynamicObjectCollection) this.getModel().getValue("q_org");
        // Each multi-select entry keeps the chosen org id under fbasedataid_id.
        List<Long> orgIds = filterOrg.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toList());
        Map<String, Object> data = getFormCalData(orgIds, queryDate, new ArrayList<>(rowData), Boolean.FALSE);
        for (DynamicObject row : rowData) {
            DynamicObject leaseContract = row.getDynamicObject("leasecontract");
            long masterId = leaseContract.getLong("masterid");
            DataEntityPropertyCollection properties = row.getDataEntityType().getProperties();
            for (IDataEntityProperty prop : properties) {
                String propName = prop.getName();
                Object value = data.get(masterId + "_split_" + propName);
                if (value != null) {
                    row.set(propName, value);
                }
            }
        }
    }

    /**
     * Contracts with no termination date get no computed values. Those terminated before the query
     * month's first day feed both lease-liability and right-of-use processing. Those terminated
     * within the month feed only lease-liability processing, under masterid.
     * updateLeaseLiabBeginBalance must run after processLeaseLiabData, because it falls back to
     * the rent and interest values that step stored in result.
     */
    public Map<String, Object> getFormCalData(List<Long> orgIds, Date queryDate, List<Object> rowData, Boolean fromQing) {
        Map<String, Object> result = new HashMap<>(rowData.size());

        /*
        提前准备
         */
        // 基准日期
        Date firstDate = DateUtil.getMinDateOfMonth(queryDate);
        Date lastDate = DateUtil.getMaxDateOfMonth(queryDate);
        // 准备合同主表ID
        Set<Long> masterIds = new HashSet<>(rowData.size());
        for (Object row : rowData) {
            long masterId = getContractLongField(row, "masterid", fromQing);
            masterIds.add(masterId);
        }
        Map<Long, Date> terminationDateMap = queryTerminationDate(masterIds);
        updateIsTermination(lastDate, terminationDateMap, result);
        // 分区处理的值
        Set<Long> contractId4LeaseLiab = new HashSet<>(rowData.size());
        Set<Long> contractId4UseRight = new HashSet<>(rowData.size());

        for (Object row : rowData) {
            long masterId = getContractLongField(row, "masterid", fromQing);
            Date terminationDate = terminationDateMap.get(masterId);
            if (terminationDate == null) {
                continue;
            }

            long contractId = getContractLongField(row, "id", fromQing);
            long shareId = getContractLongField(row, "settlesharesrcid", fromQing);
            // A settle-share source id of 0 means none, so the contract's own id selects the
            // interest detail.
            long id4LeaseLiab = shareId == 0 ? contractId : shareId;

            // A negative comparison means termination fell before the first day of the query
            // month.
            if (DateUtil.compareDate(terminationDate, firstDate) < 0) {
                // 处理租赁负债
                contractId4LeaseLiab.add(id4LeaseLiab);
                // 处理使用权资产
                contractId4UseRight.add(masterId);
            } else if (DateUtil.compareDate(terminationDate, firstDate) >= 0
                    && DateUtil.compareDate(terminationDate, lastDate) <= 0) {
                // 处理租赁负债
                contractId4LeaseLiab.add(masterId);
            }
        }

        // 处理租赁负债
        processLeaseLiabData(queryDate, rowData, contractId4LeaseLiab, terminationDateMap, fromQing, result);
        // 更新租赁负债期初数
        updateLeaseLiabBeginBalance(rowData, fromQing, result);

        // 处理使用权资产
        processUseRightData(orgIds, queryDate, rowData, contractId4UseRight, terminationDateMap, fromQing, result);

        return result;
    }


    /**
     * 查询合同表指定合同终止日期
     *
     * @param masterIds 合同主表ID
     * @return 合同 -> 终止日期
     */
    private Map<Long, Date> queryTerminationDate(Set<Long> masterIds) {
        QFilter filter = new QFilter("id", "in", masterIds);
        String selectFields = Fa.comma("id", "leaseterminationdate");
        DynamicObjectCollection contracts = QueryServiceHelper.query("fa_lease_contract", selectFields, filter.toArray());

        Map<Long, Date> terminationDateMap = new HashMap<>(contracts.size());
        for (DynamicObject row : contracts) {
            long id = row.getLong("id");
            Date terminationDate = row.getDate("leaseterminationdate");
            terminationDateMap.put(id, terminationDate);
        }
        return terminationDateMap;
    }

    /**
     * Flags contracts terminated on or before the query month's last day. Others get no key, so
     * their rows keep the queried istermination value.
     */
    private void updateIsTermination(Date lastDate, Map<Long, Date> terminationDateMap, Map<String, Object> result) {
        for (Map.Entry<Long, Date> entry : terminationDateMap.entrySet()) {
            Date terminationDate = entry.getValue();
            if (terminationDate != null && DateUtil.compareDate(terminationDate, lastDate) <= 0) {
                result.put(entry.getKey() + "_split_" + "istermination", Boolean.TRUE);
            }
        }
    }

    /**
     * 处理查询结果集的租赁负债数据
     */
    private void processLeaseLiabData(Date queryDate, List<Object> rowData, Set<Long> contractId4LeaseLiab, Map<Long, Date> terminationDateMap, Boolean fromQing, Map<String, Object> result) {
        QFilter filter = new QFilter("leasecontract", "in", contractId4LeaseLiab);
        Map<Object, DynamicObject> interestDetails = BusinessDataServiceHelper.loadFromCache("fa_interest_detail", filter.toArray());
        Map<Object, DynamicObject> interestDetailMap = interestDetails.values().stream()
                .collect(Collectors.toMap(v -> v.getLong(Fa.id("leasecontract")), v -> v));
        // 查询日期对应的年份
        int queryYear = DateUtil.getDateField(queryDate, Calendar.YEAR);
        // 年初日期
        Date firstDateOfYear = DateUtil.getMinDateOfYear(queryDate);
        // 月初、月末日期
        Date firstDateOfMonth = DateUtil.getMinDateOfMonth(queryDate);
        Date lastDateOfMonth = DateUtil.getMaxDateOfMonth(queryDate);

        for (Object row : rowData) {
            long contractId = getContractLongField(row, "id", fromQing);
            long shareId = getContractLongField(row, "settlesharesrcid", fromQing);
            long id4LeaseLiab = shareId == 0 ? contractId : shareId;
            // Membership is tested with the settle-share id when one exists, matching how the set
            // was filled for contracts terminated before the month.
            if (!contractId4LeaseLiab.contains(id4LeaseLiab)) {
                continue;
            }

            long masterId = getContractLongField(row, "masterid", fromQing);
            // 获取合同终止日,计算年初至该合同最后累计
            Date terminationDate = terminationDateMap.get(masterId);
            // 终止日期对应的年份
            int terminationYear = DateUtil.getDateField(terminationDate, Calendar.YEAR);
            // 终止日期和查询日期在同一年
            boolean isCurYearTermination = terminationYear == queryYear;
            // 判断终止日期在本月
            boolean isCurMonthTermination = DateUtil.compareDate(terminationDate, firstDateOfMonth) >= 0
                    && DateUtil.compareDate(terminationDate, lastDateOfMonth) <= 0;

            // The detail is looked up by the id tested above: the settle-share id when there is one.
            DynamicObject interestDetail = interestDetailMap.get(id4LeaseLiab);
            if (interestDetail == null) {
                continue;
            }
            // 系统切换日期: 只有切换日期为本年时前置累计数计入本年年初年累计
            Date sysSwitchDate = getSysSwitchDate(row, fromQing);
            // The contract's year-to-date initial totals count only when the system switch date
            // lies in the query year.
            boolean isCurYearInit = sysSwitchDate != null && DateUtil.getDateField(sysSwitchDate, Calendar.YEAR) == queryYear;

            // 从利息明细获取：月度利息、租金，年初至今累计利息、租金，累计利息、租金
            Map<String, Object> data = collectionDataFromInterestDetail(interestDetail, terminationDate, isCurYearTermination, isCurMonthTermination, firstDateOfYear, firstDateOfMonth);
            BigDecimal addUpYearRent = (BigDecimal) data.get("rptaddupyearrent");
            BigDecimal addUpYearInterest = (BigDecimal) data.get("rptaddupyearinterest");
            BigDecimal accumRent = (BigDecimal) data.get("rptaccumrent");
            BigDecimal accumInterest = (BigDecimal) data.get("rptaccuminterest");

            /*
            加上年初至今前置累计数，本年期初若不是系统切换日期所在年, 不计算前置累计数
             */
            if (isCurYearInit) {
                BigDecimal initAddUpYearRent = getContractBigDecimalField(row, "addupyearrent", fromQing);
                addUpYearRent = addUpYearRent.add(initAddUpYearRent);

                BigDecimal initAddUpYearInterest = getContractBigDecimalField(row, "addupyearinterest", fromQing);
                addUpYearInterest = addUpYearInterest.add(initAddUpYearInterest);
            }
            /*
            累计数加上前置累计数
             */
            if (sysSwitchDate != null) {
                BigDecimal initAccumRent = getContractBigDecimalField(row, "accumrent", fromQing);
                accumRent = accumRent.add(initAccumRent);

                BigDecimal initAccumInterest = getContractBigDecimalField(row, "accuminterest", fromQing);
                accumInterest = accumInterest.add(initAccumInterest);
            }

            // 存放计算结果
            result.put(masterId + "_split_" + "rent", data.get("rent"));
            result.put(masterId + "_split_" + "interest", data.get("interest"));
            result.put(masterId + "_split_" + "rptaddupyearrent", addUpYearRent);
            result.put(masterId + "_split_" + "rptaddupyearinterest", addUpYearInterest);
            result.put(masterId + "_split_" + "rptaccumrent", accumRent);
            result.put(masterId + "_split_" + "rptaccuminterest", accumInterest);
            result.put(masterId + "_split_" + "finterestdays", data.get("finterestdays"));
        }
    }

    /**
     * Walks the detail entries in stored order and stops at the first entry dated after
     * termination, so the entries must be in ascending date order. Every walked entry adds to the
     * accumulated totals. The year and month totals add only in the termination year or month,
     * from the year's or month's first day.
     */
    private Map<String, Object> collectionDataFromInterestDetail(DynamicObject interestDetail, Date terminationDate,
                                                                 boolean isCurYearTermination, boolean isCurMonthTermination, Date firstDateOfYear, Date firstDateOfMonth) {
        // 当月累计租赁付款额
        BigDecimal monthRent = BigDecimal.ZERO;
        // 当月累计租赁利息
        BigDecimal monthInterest = BigDecimal.ZERO;
        // 当年累计租赁付款额
        BigDecimal addUpYearRent = BigDecimal.ZERO;
        // 当年累计租赁利息
        BigDecimal addUpYearInterest = BigDecimal.ZERO;
        // 累计租赁付款额
        BigDecimal accumRent = BigDecimal.ZERO;
        // 累计租赁利息
        BigDecimal accumInterest = BigDecimal.ZERO;
        // 计息天数
        int interestDays = 0;

        // 计算本年累计数及本月累计数
        DynamicObjectCollection entry = interestDetail.getDynamicObjectCollection("detailentry");
        for (DynamicObject detail : entry) {
            Date date = detail.getDate("date");
            // 跳出终止日之后的分录行
            if (DateUtil.compareDate(date, terminationDate) > 0) {
                // Breaking rather than skipping means later entries are never read, even if some
                // of them are dated earlier.
                break;
            }

            BigDecimal rent = detail.getBigDecimal("leaseliabpay");
            BigDecimal interest = detail.getBigDecimal("leaseliabint");

            accumRent = accumRent.add(rent);
            accumInterest = accumInterest.add(interest);

            // 终止日期所在年份可计算年初至今累计
            if (isCurYearTermination && DateUtil.compareDate(date, firstDateOfYear) >= 0) {
                addUpYearRent = addUpYearRent.add(rent);
                addUpYearInterest = addUpYearInterest.add(interest);
            }

            // 终止日期在本月可计算当月累计
            if (isCurMonthTermination && DateUtil.compareDate(date, firstDateOfMonth) >= 0) {
                monthRent = monthRent.add(rent);
                monthInterest = monthInterest.add(interest);
                // Counts month entries rather than calendar days: one entry per day from the 1st
                // to the 10th gives 10.
                interestDays++;
            }
        }

        Map<String, Object> data = new HashMap<>(16);
        data.put("rent", monthRent);
        data.put("interest", monthInterest);
        data.put("rptaddupyearrent", addUpYearRent);
        data.put("rptaddupyearinterest", addUpYearInterest);
        data.put("rptaccumrent", accumRent);
        data.put("rptaccuminterest", accumInterest);
        data.put("finterestdays", interestDays);
        return data;
    }

    /**
     * Derives the opening liability for every row as end balance plus rent minus interest, e.g.
     * 1000 + 200 - 30 = 1170. Each input comes from the row, or from result when the row's value
     * is null or zero.
     */
    private void updateLeaseLiabBeginBalance(List<Object> rowData, Boolean fromQing, Map<String, Object> result) {
        for (Object row : rowData) {
            long masterId = getContractLongField(row, "masterid", fromQing);
            // 本期期末租赁负债
            BigDecimal endBalance = getRowBigDecimalField(row, "endleaseliab", fromQing, masterId, result);
            // 本期租金付款额
            BigDecimal monthRent = getRowBigDecimalField(row, "rent", fromQing, masterId, result);
            // 本期确认利息
            BigDecimal monthInterest = getRowBigDecimalField(row, "interest", fromQing, masterId, result);
            BigDecimal beginBalance = endBalance.add(monthRent).subtract(monthInterest);
            // 保存本期期初租赁负债
            result.put(masterId + "_split_" + "startleaseliab", beginBalance);
        }
    }

    /**
     * Finds each selected contract's real card by its source bill id and its fin card's
     * need-depreciation flag. It groups card numbers by org, depreciation use and the period of
     * the termination date, then fetches historical or predicted depreciation per group and writes
     * net amounts and depreciation totals under masterid.
     */
    private void processUseRightData(List<Long> orgIds, Date queryDate, List<Object> rowData, Set<Long> contractId4UseRight, Map<Long, Date> terminationDateMap, Boolean fromQing, Map<String, Object> result) {
        // 主账簿
        Map<Long, DynamicObject> mainBookMap = getMainBook(orgIds);
        // 合同对应的实物卡片
        DynamicObjectCollection realCards = queryRealCardByContractId(contractId4UseRight);
        // 财务卡片是否需要计提折旧
        Map<String, Boolean> finCardMap = queryFinCardIsNeedDepre(realCards, mainBookMap);

        // 合同ID -> 资产编码
        Map<Long, String> contractCardMap = new HashMap<>(contractId4UseRight.size());
        for (DynamicObject card : realCards) {
            long srcBillId = card.getLong("srcbillid");
            String number = card.getString("number");
            // One card number per contract is kept; if several real cards share a srcbillid, the
            // last one read wins.
            contractCardMap.put(srcBillId, number);
        }

        // 取历史折旧的资产
        Map<String, Set<String>> depredCardMap = new HashMap<>(contractId4UseRight.size());
        // 取预测折旧的资产
        Map<String, Set<String>> predictCardMap = new HashMap<>(contractId4UseRight.size());

        // 区分历史折旧与预测折旧
        for (Object row : rowData) {
            long masterId = getContractLongField(row, "masterid", fromQing);
            if (!contractId4UseRight.contains(masterId)) {
                continue;
            }
            String number = contractCardMap.get(masterId);
            if (number == null) {
                continue;
            }

            // 财务组织
            long orgId = getOrgId(row, fromQing);
            // The row's org must have an entry in mainBookMap, which holds only filtered orgs
            // flagged ismainbook; the book gives the depreciation use and period type.
            DynamicObject mainBook = mainBookMap.get(orgId);
            // 折旧用途
            long depreUseId = mainBook.getLong("depreuse");

            // 合同终止日期
            Date terminationDate = terminationDateMap.get(masterId);
            // 用合同终止日期获取所在期间
            long periodTypeId = mainBook.getLong("periodtype");
            DynamicObject terminationPeriod = PeriodUtil.getPeriodByDate(terminationDate, "id", periodTypeId);
            long terminationPeriodId = terminationPeriod.getLong("id");

            Boolean isNeedDepre = finCardMap.get(number);
            // The key has the form "org-depreuse-period", e.g. "100-200-300", and getCardDepreData
            // splits it back on "-"; none of the three ids may contain "-".
            String key = orgId + "-" + depreUseId + "-" + terminationPeriodId;
            Set<String> numberSet;
            // A card with no fin card entry gives null here and is grouped for historical
            // depreciation, like one flagged false.
            if (Boolean.TRUE.equals(isNeedDepre)) {
                numberSet = predictCardMap.computeIfAbsent(key, v -> new HashSet<>());
            } else {
                numberSet = depredCardMap.computeIfAbsent(key, v -> new HashSet<>());
            }
            numberSet.add(number);
        }

        Map<String, Map<String, Object>> cardDepreDataMap = getCardDepreData(depredCardMap, predictCardMap);
        // 查询日期对应的年份
        int queryYear = DateUtil.getDateField(queryDate, Calendar.YEAR);
        // year(终止日期) 与查询日期同年时，才有当年累计折旧
        for (Object row : rowData) {
            long masterId = getContractLongField(row, "masterid", fromQing);
            if (!contractId4UseRight.contains(masterId)) {
                continue;
            }
            // 合同终止日期
            Date terminationDate = terminationDateMap.get(masterId);
            // 终止日期对应的年份
            int terminationYear = DateUtil.getDateField(terminationDate, Calendar.YEAR);
            boolean isQueryYearTermination = terminationYear == queryYear;

            // 获取数据
            String number = contractCardMap.get(masterId);
            // Cards missing from the depreciation results leave the row's right-of-use fields
            // untouched.
            Map<String, Object> depreData = cardDepreDataMap.get(number);
            if (depreData == null) {
                continue;
            }

            BigDecimal netAmount = (BigDecimal) depreData.get("netamount");
            BigDecimal monthDepre = BigDecimal.ZERO;
            // Month depreciation is fixed at zero, so the opening and closing net amounts are
            // equal.
            result.put(masterId + "_split_" + "startnetamount", netAmount.add(monthDepre));
            result.put(masterId + "_split_" + "monthdepre", monthDepre);
            // Year-to-date depreciation is reported only when termination falls in the query year,
            // otherwise zero.
            result.put(masterId + "_split_" + "addupyeardepre", !isQueryYearTermination ? BigDecimal.ZERO : depreData.get("addupyeardepre"));
            result.put(masterId + "_split_" + "accumdepre", depreData.get("accumdepre"));
            result.put(masterId + "_split_" + "endnetamount", netAmount);
        }
    }

    /**
     * fromQing rows are flat algo Rows whose contract id column is "leasecontract", while
     * DynamicObject rows hold the field on the nested leasecontract object. fromQing is unboxed,
     * so it must not be null.
     */
    private long getContractLongField(Object row, String field, Boolean fromQing) {
        if (fromQing) {
            if ("id".equals(field)) {
                field = "leasecontract";
            }
            return ((Row) row).getLong(field);
        }
        DynamicObject leaseContract = ((DynamicObject) row).getDynamicObject("leasecontract");
        return leaseContract.getLong(field);
    }

    private BigDecimal getContractBigDecimalField(Object row, String field, Boolean fromQing) {
        if (fromQing) {
            return ((Row) row).getBigDecimal(field);
        }
        DynamicObject leaseContract = ((DynamicObject) row).getDynamicObject("leasecontract");
        return leaseContract.getBigDecimal(field);
    }

    /**
     * A non-zero row value wins. A null or zero value falls back to a result already stored under
     * "masterId_split_field", and otherwise to ZERO.
     */
    private BigDecimal getRowBigDecimalField(Object row, String field, Boolean fromQing, long masterId, Map<String, Object> result) {
        BigDecimal value;
        if (fromQing) {
            value = ((Row) row).getBigDecimal(field);
        } else {
            value = ((DynamicObject) row).getBigDecimal(field);
        }
        if (value == null || BigDecimal.ZERO.compareTo(value) == 0) {
            value = (BigDecimal) result.get(masterId + "_split_" + field);
            value = value == null ? BigDecimal.ZERO : value;
        }
        return value;
    }

    /**
     * Reads the system switch date from the flat row or from the nested contract, by the same rule
     * as the other field readers.
     */
    private Date getSysSwitchDate(Object row, Boolean fromQing) {
        if (fromQing) {
            return ((Row) row).getDate("sysswitchdate");
        }
        DynamicObject leaseContract = ((DynamicObject) row).getDynamicObject("leasecontract");
        return leaseContract.getDate("sysswitchdate");
    }

    /**
     * Flat rows carry the org id directly, while for DynamicObject rows it is read through Fa.id
     * on the contract's org field.
     */
    private long getOrgId(Object row, Boolean fromQing) {
        if (fromQing) {
            return ((Row) row).getLong("org");
        }
        DynamicObject leaseContract = ((DynamicObject) row).getDynamicObject("leasecontract");
        return leaseContract.getLong(Fa.id("org"));
    }

    /**
     * 获取主账簿
     */
    private Map<Long, DynamicObject> getMainBook(List<Long> orgIds) {
        // 财务组织ID -> 主账簿
        String selectFields = Fa.comma("org", "depreuse", "periodtype");
        QFilter[] filters = {new QFilter("org", "in", orgIds), new QFilter("ismainbook", "=", true)};
        DynamicObjectCollection books = QueryServiceHelper.query("fa_assetbook", selectFields, filters);
        return books.stream().collect(Collectors.toMap(v -> v.getLong("org"), v -> v));
    }

    /**
     * Keeps only real cards whose isbak is the character '0' and whose source bill is one of the
     * contracts.
     */
    private DynamicObjectCollection queryRealCardByContractId(Set<Long> contractIds) {
        QFilter[] filters = {new QFilter("isbak", "=", '0'), new QFilter("srcbillid", "in", contractIds)};
        String selectCardFields = Fa.comma("id", "number", "srcbillid");
        return QueryServiceHelper.query("fa_card_real", selectCardFields, filters);
    }

    /**
     * Selects fin cards of the given real cards that have the fixed endperiod value shown and a
     * depreciation use of some main book. The flags are keyed by card number, so two fin cards
     * with one number collapse to the last read.
     */
    private Map<String, Boolean> queryFinCardIsNeedDepre(DynamicObjectCollection realCards, Map<Long, DynamicObject> mainBook) {
        List<Long> realCardIds = realCards.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        Set<Long> depreUseIds = mainBook.values().stream().map(v -> v.getLong("depreuse")).collect(Collectors.toSet());
        QFilter[] finCardFilter = {new QFilter("realcard", "in", realCardIds),
                new QFilter("endperiod", "=", 99999999999L), new QFilter("depreuse", "in", depreUseIds)};
        String selectFields = Fa.comma("number", "isneeddepre");
        DynamicObjectCollection finCards = QueryServiceHelper.query("fa_card_fin", selectFields, finCardFilter);
        Map<String, Boolean> result = new HashMap<>(realCardIds.size());
        for (DynamicObject finCard : finCards) {
            String number = finCard.getString("number");
            // 是否计提折旧
            boolean isNeedDepre = finCard.getBoolean("isneeddepre");
            result.put(number, isNeedDepre);
        }
        return result;
    }

    /**
     * Returns depreciation data keyed by card number. Historical groups go to
     * FaDepreUtil.depreHisCardHandle and predicted groups to DailyDepreImpl.predictPeriodDepe with
     * the period loaded from cache. Predicted results are written after historical ones, so they
     * replace any entry with the same number.
     */
    private Map<String, Map<String, Object>> getCardDepreData(Map<String, Set<String>> depredCardMap,
                                                              Map<String, Set<String>> predictCardMap) {
        Map<String, Map<String, Object>> depreDataMap = new HashMap<>(depredCardMap.size());
        // With no groups there is nothing to query, so an empty map returns without creating
        // DailyDepreImpl.
        if (depredCardMap.size() == 0 && predictCardMap.size() == 0) {
            return depreDataMap;
        }
        // 查历史折旧数据
        for (Map.Entry<String, Set<String>> entry : depredCardMap.entrySet()) {
            String[] splitKey = entry.getKey().split("-");
            long orgId = Long.parseLong(splitKey[0]);
            long depreUseId = Long.parseLong(splitKey[1]);
            long periodId = Long.parseLong(splitKey[2]);

            Map<String, Map<String, Object>> hisDepredData = FaDepreUtil.depreHisCardHandle(orgId, depreUseId, periodId, entry.getValue());
            for (Map<String, Object> depreData : hisDepredData.values()) {
                String number = (String) depreData.get("number");
                depreDataMap.put(number, depreData);
            }
        }

        // 查预测折旧数据
        DailyDepreImpl dailyDepreImpl = new DailyDepreImpl();
        for (Map.Entry<String, Set<String>> entry : predictCardMap.entrySet()) {
            String[] splitKey = entry.getKey().split("-");
            long orgId = Long.parseLong(splitKey[0]);
            long depreUseId = Long.parseLong(splitKey[1]);
            long periodId = Long.parseLong(splitKey[2]);
            DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");

            Map<String, Map<String, Map<String, Object>>> predictResult = dailyDepreImpl.predictPeriodDepe(orgId, depreUseId, period, false, true, entry.getValue());

            for (Map<String, Map<String, Object>> predictEntry : predictResult.values()) {
                // Null or empty inner maps from the prediction are skipped before their records
                // are read.
                if (predictEntry == null || predictEntry.size() == 0) {
                    continue;
                }
                for (Map<String, Object> predictData : predictEntry.values()) {
                    String number = (String) predictData.get("number");
                    depreDataMap.put(number, predictData);
                }
            }
        }
        return depreDataMap;
    }
}
