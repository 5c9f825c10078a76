// Stand-in for the host platform: an open form (report or list) and its host side. Plug-ins come from the kd-plugins.txt
// resources (`form <formId> <class>`, `query <formId> <class>`); the view keeps what it is asked to show so the launcher
// can print it. A report's row columns that hold objects are declared as an entry `reportlistap` (table `-`) of the form's
// metadata entity (e.g. `leasecontract ref fa_lease_contract`); other columns keep the query's values.
package kd.bos.mvc;

import java.util.*;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Meta;
import kd.bos.stub.Meta.Kind;
import kd.bos.stub.Plugins;

public class FormView implements IReportView, IListView {
	private static final AtomicLong PAGES = new AtomicLong();
	private final String formId, pageId = "page" + PAGES.incrementAndGet();
	private final ListShowParameter showParameter = new ListShowParameter();
	private final FormModel model;
	final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Map<String, Object> controls = new HashMap<>();
	private final Map<String, String> cache = new HashMap<>();
	private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection(), allRows = new ListSelectedRowCollection();
	/** what the view was asked to show, in order: tips, errors, messages, forms. */
	public final List<String> shown = new ArrayList<>();
	/** the last visible / enabled state set for each key (enabled keys as key[row]). */
	public final Map<String, Boolean> visible = new LinkedHashMap<>(), enabled = new LinkedHashMap<>();
	private ReportQueryParam queryParam;

	public FormView(String formId) {
		this.formId = formId;
		this.model = new FormModel(this, formId);
		showParameter.setFormId(formId);
		showParameter.setAppId(formId.contains("_") ? formId.substring(0, formId.indexOf('_')) : formId);
		SessionManager.getCurrent().register(pageId, showParameter);
	}

	/** opens the form: its plug-ins get initialize, registerListener, afterCreateNewData. */
	public void open() throws ReflectiveOperationException {
		for (String c : Plugins.of("form", formId)) {
			AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(c).getDeclaredConstructor().newInstance();
			p.setView(this);
			plugins.add(p);
		}
		EventObject e = new EventObject(this);
		plugins.forEach(AbstractFormPlugin::initialize);
		plugins.forEach(p -> p.registerListener(e));
		plugins.forEach(p -> p.afterCreateNewData(e));
	}

	// ---- what a user does ----

	/** a user enters a value (text converted by the field's type; a multi-reference takes a comma list of ids). */
	public void change(String key, String text, int rowIndex) {
		Meta.Prop p = model.prop(key), entry = model.entryOf(key);
		Object v = convert(p.kind, text.trim());
		if (v != null && (p.kind == Kind.REF || p.kind == Kind.MREF)) {
			List<Object> ids = p.kind == Kind.REF ? List.of(v) : Arrays.asList((Object[]) v);
			if (!ids.isEmpty() && !picked(key, p.target, ids)) {
				shown.add("tip: " + key + "=" + text + " is not in the list the picker offers");
				return;
			}
		}
		if (entry != null) model.setEntryCurrentRowIndex(entry.name, rowIndex);
		model.setValue(key, v, rowIndex);
	}

	private static Object convert(Kind kind, String text) {
		if (text.isEmpty() && kind != Kind.TEXT) return kind == Kind.MREF ? new Long[0] : null;
		switch (kind) {
			case REF: case LONG: return Long.valueOf(text);
			case MREF: return Arrays.stream(text.split(",")).map(s -> Long.valueOf(s.trim())).toArray(Long[]::new);
			case INT: return Integer.valueOf(text);
			case DECIMAL: return new java.math.BigDecimal(text);
			case BOOL: return text.equals("1") || text.equalsIgnoreCase("true");
			case DATE: return new Date(java.sql.Date.valueOf(text).getTime());
			default: return text;
		}
	}

	/** whether the field's picker (its filters after the before-F7 listeners) lists all these ids. */
	private boolean picked(String key, String target, List<Object> ids) {
		List<QFilter> filters = new ArrayList<>(((BasedataEdit) getControl(key)).openPicker(target));
		filters.add(new QFilter("id", "in", new ArrayList<>(ids)));
		return QueryServiceHelper.query(target, "id", filters.toArray(new QFilter[0])).size() == new HashSet<>(ids).size();
	}

	public void click(String itemKey) {
		ItemClickEvent e = new ItemClickEvent(this, itemKey);
		plugins.forEach(p -> p.itemClick(e));
	}

	private void operate(String operateKey) {
		BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate(operateKey));
		plugins.forEach(p -> p.beforeDoOperation(args));
	}

	/** the entry operation newentry: beforeDoOperation, then a new row (the current row). */
	public void newEntry(String entryKey) {
		operate("newentry");
		model.setEntryCurrentRowIndex(entryKey, model.createNewEntryRow(entryKey));
	}

	/** the entry operation deleteentry on a row: beforeDoOperation, delete, afterDeleteRow. */
	public void deleteEntry(String entryKey, int rowIndex) {
		model.setEntryCurrentRowIndex(entryKey, rowIndex);
		operate("deleteentry");
		model.deleteEntryRow(entryKey, rowIndex);
		model.setEntryCurrentRowIndex(entryKey, Math.max(0, Math.min(rowIndex, model.getEntryRowCount(entryKey) - 1)));
		AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs((EntryProp) model.getDataEntity().getDataEntityType().getProperty(entryKey), new int[]{rowIndex});
		plugins.forEach(p -> p.afterDeleteRow(args));
	}

	/**
	 * The query: verifyQuery (false stops: returns null), beforeQuery, the query plug-in, afterCreateColumn, then the rows
	 * handed to processRowData.
	 */
	public DynamicObjectCollection query() throws Throwable {
		queryParam = newQueryParam();
		List<AbstractReportFormPlugin> reports = new ArrayList<>();
		for (AbstractFormPlugin p : plugins) if (p instanceof AbstractReportFormPlugin) reports.add((AbstractReportFormPlugin) p);
		for (AbstractReportFormPlugin p : reports) if (!p.verifyQuery(queryParam)) return null;
		reports.forEach(p -> p.beforeQuery(queryParam));
		List<String> q = Plugins.of("query", formId);
		if (q.isEmpty()) throw new IllegalStateException("no query plug-in registered for " + formId);
		AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(q.get(0)).getDeclaredConstructor().newInstance();
		DataSet ds = plugin.query(queryParam, null);
		String[] names = ds.getRowMeta().getFieldNames();
		List<AbstractReportColumn> columns = new ArrayList<>();
		for (String n : names) columns.add(new ReportColumn(n));
		((ReportList) getControl("reportlistap")).setColumns(columns);
		CreateColumnEvent e = new CreateColumnEvent(this, queryParam, columns);
		reports.forEach(p -> p.afterCreateColumn(e));
		Meta.Entity rowEntity = Meta.rowEntity(Arrays.asList(names));
		Meta.Prop declared = Meta.entity(formId).prop("reportlistap");
		if (declared != null && declared.kind == Kind.ENTRY) {
			for (Meta.Prop d : declared.entry.props) {
				Meta.Prop p = rowEntity.prop(d.name);
				if (p != null) { p.kind = d.kind; p.target = d.target; }
			}
		}
		DynamicObjectType type = new DynamicObjectType(rowEntity, null);
		DynamicObjectCollection rows = new DynamicObjectCollection(type);
		for (Row r : ds) {
			DynamicObject o = new DynamicObject(type);
			for (int i = 0; i < names.length; i++) o.load(rowEntity.prop(names[i]), r.get(i));
			rows.add(o);
		}
		reports.forEach(p -> p.processRowData("reportlistap", rows, queryParam));
		return rows;
	}

	/** the filter of a query: every head field of the form with its value; a multi-reference as the referenced objects. */
	private ReportQueryParam newQueryParam() {
		ReportQueryParam p = new ReportQueryParam();
		for (Meta.Prop f : Meta.entity(formId).props) {
			Object v = model.getDataEntity().get(f.name);
			if (f.kind == Kind.MREF) {
				List<DynamicObject> objs = new ArrayList<>();
				for (DynamicObject o : (DynamicObjectCollection) v) objs.add(o.getDynamicObject("fbasedataid"));
				v = new DynamicObjectCollection(kd.bos.entity.EntityMetadataCache.getDataEntityType(f.target), objs);
			}
			if (f.kind != Kind.ENTRY) p.getFilter().addFilterItem(f.name, v);
		}
		return p;
	}

	// ---- IReportView / IListView ----

	@Override
	public ReportQueryParam getQueryParam() { return queryParam == null ? queryParam = newQueryParam() : queryParam; }

	@Override
	public String getPageId() { return pageId; }

	@Override
	public String getEntityId() { return formId; }

	@Override
	public FormModel getModel() { return model; }

	@Override
	public FormShowParameter getFormShowParameter() { return showParameter; }

	/** a field with a reference is a BasedataEdit, filtergrid* a FilterGrid, reportlistap the ReportList, others grids. */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getControl(String key) {
		return (T) controls.computeIfAbsent(key.toLowerCase(), k -> {
			Meta.Prop f = model.field(k);
			if (f != null && (f.kind == Kind.REF || f.kind == Kind.MREF)) return new BasedataEdit();
			if (k.startsWith("filtergrid")) return new FilterGrid();
			return k.equals("reportlistap") ? new ReportList() : new AbstractGrid();
		});
	}

	@Override
	public IPageCache getPageCache() {
		return new IPageCache() {
			public String get(String key) { return cache.get(key); }

			public void put(String key, String value) { cache.put(key, value); }

			public void remove(String key) { cache.remove(key); }
		};
	}

	/**
	 * In the platform this shows a tip notification to the user; this stub shows nothing and only
	 * appends "tip: " plus the message to shown, which ReportCommand prints.
	 */
	@Override
	public void showTipNotification(String msg) { shown.add("tip: " + msg); }

	/**
	 * In the platform this shows an error notification to the user; here the text is only appended
	 * to shown with an "error: " prefix.
	 */
	@Override
	public void showErrorNotification(String msg) { shown.add("error: " + msg); }

	/**
	 * In the platform this opens a message box; here the message type is ignored and only
	 * "message: msg | detail" is recorded.
	 */
	@Override
	public void showMessage(String msg, String detail, MessageTypes type) { shown.add("message: " + msg + " | " + detail); }

	/**
	 * In the platform showForm opens the described form; this stub opens nothing and records a
	 * one-line summary instead, cutting any custom parameter value longer than 40 characters to
	 * its first 16 characters, so a 100-character value prints as those 16 then "...(100 chars)".
	 */
	@Override
	public void showForm(FormShowParameter p) {
		StringBuilder sb = new StringBuilder("form: ").append(p.getFormId());
		if (p.getOpenStyle().getShowType() != null) sb.append(" showType=").append(p.getOpenStyle().getShowType());
		if (p.getOpenStyle().getTargetKey() != null) sb.append(" target=").append(p.getOpenStyle().getTargetKey());
		if (p.getCaption() != null) sb.append(" caption=").append(p.getCaption());
		if (p.getStatus() != null) sb.append(" status=").append(p.getStatus());
		if (p instanceof BaseShowParameter) sb.append(" pk=").append(((BaseShowParameter) p).getPkId());
		p.getCustomParams().forEach((k, v) -> {
			String s = String.valueOf(v);
			sb.append(' ').append(k).append('=').append(s.length() > 40 ? s.substring(0, 16) + "...(" + s.length() + " chars)" : s);
		});
		shown.add(sb.toString());
	}

	/**
	 * In the platform this changes control visibility on the page; here each key's flag is only
	 * stored in visible, a later call for the same key replacing the earlier one.
	 */
	@Override
	public void setVisible(Boolean visible, String... keys) { for (String k : keys) this.visible.put(k, visible); }

	@Override
	public void setEnable(Boolean enable, int rowIndex, String... keys) { for (String k : keys) enabled.put(k + "[" + rowIndex + "]", enable); }

	@Override
	public ListSelectedRowCollection getSelectedRows() { return selectedRows; }

	@Override
	public ListSelectedRowCollection getCurrentListAllRowCollection() { return allRows; }
}
