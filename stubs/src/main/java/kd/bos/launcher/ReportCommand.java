// Stand-in for the host platform: the launcher's report command,
//   report <form id> [<field>=<value> | <field>[<row>]=<value> | click=<item> | newentry=<entry> | deleteentry=<entry>[<row>] ...]
// It opens the form, runs each word in order as a user would (a value change, a toolbar click, an entry row operation),
// queries, and returns what the view was asked to show (tips, errors, messages, forms), the form's values, the visible
// and enabled states set, and the rows (one line per row, columns name=value; hidden columns left out).
package kd.bos.launcher;

import java.util.*;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.FormModel;
import kd.bos.mvc.FormView;
import kd.bos.report.ReportList;
import kd.bos.stub.Meta;

public class ReportCommand {
	public static String run(String[] words) {
		FormView view = new FormView(words[1]);
		DynamicObjectCollection rows = null;
		try {
			view.open();
			for (int i = 2; i < words.length; i++) {
				int eq = words[i].indexOf('=');
				String key = words[i].substring(0, eq), value = words[i].substring(eq + 1);
				try {
					if (key.equals("click")) view.click(value);
					else if (key.equals("newentry")) view.newEntry(value);
					else if (key.equals("deleteentry")) view.deleteEntry(name(value), row(value));
					else view.change(name(key), value, row(key));
				} catch (RuntimeException e) {
					view.shown.add(error(e));
				}
			}
			rows = view.query();
		} catch (Throwable e) {
			view.shown.add(error(e));
		}
		StringBuilder out = new StringBuilder();
		view.shown.forEach(s -> out.append(s).append('\n'));
		DynamicObject data = view.getModel().getDataEntity();
		StringBuilder entries = new StringBuilder();
		out.append("filter:");
		for (Meta.Prop p : data.getDataEntityType().entity().props) {
			if (p.kind != Meta.Kind.ENTRY) out.append(' ').append(p.name).append('=').append(FormModel.text(data.get(p.name)));
			else {
				int r = 0;
				for (DynamicObject row : data.getDynamicObjectCollection(p.name)) line(entries.append(p.name).append('[').append(r++).append("]:"), row, Set.of());
			}
		}
		out.append('\n').append(entries);
		if (!view.visible.isEmpty()) out.append("visible: ").append(view.visible).append('\n');
		if (!view.enabled.isEmpty()) out.append("enabled: ").append(view.enabled).append('\n');
		if (rows == null) return out.append("no rows").toString();
		Set<String> hidden = new HashSet<>();
		for (AbstractReportColumn c : ((ReportList) view.getControl("reportlistap")).getColumns())
			if (c instanceof ReportColumn && ((ReportColumn) c).isHide()) hidden.add(((ReportColumn) c).getFieldKey());
		if (!hidden.isEmpty()) out.append("hidden columns: ").append(hidden).append('\n');
		for (DynamicObject row : rows) line(out, row, hidden);
		return out.append(rows.size()).append(" row(s)").toString();
	}

	private static void line(StringBuilder out, DynamicObject o, Set<String> hidden) {
		String sep = out.length() == 0 || out.charAt(out.length() - 1) == '\n' ? "" : " ";
		for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
			if (hidden.contains(p.getName()) || p.getName().equals("id") && o.getDataEntityType().entity().table != null) continue;
			out.append(sep).append(p.getName()).append('=').append(FormModel.text(o.get(p.getName())));
			sep = " ";
		}
		out.append('\n');
	}

	private static String name(String word) { return word.contains("[") ? word.substring(0, word.indexOf('[')) : word; }

	private static int row(String word) { return word.contains("[") ? Integer.parseInt(word.substring(word.indexOf('[') + 1, word.indexOf(']'))) : 0; }

	private static String error(Throwable e) {
		if (e instanceof KDBizException) return "error: " + e.getMessage();
		StackTraceElement[] st = e.getStackTrace();
		return "error: " + e + (st.length > 0 ? " at " + st[0] : "");
	}
}
