// Stand-in for the host platform: the base of form plug-ins; the host calls its events in order.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class AbstractFormPlugin {
	private IFormView view;

	public void setView(IFormView view) { this.view = view; }

	public IFormView getView() { return view; }

	public IDataModel getModel() { return view.getModel(); }

	public <T> T getControl(String key) { return view.getControl(key); }

	public IPageCache getPageCache() { return view.getPageCache(); }

	/** the stand-in fires every item click to every plug-in, so registering is all it takes. */
	public void addItemClickListeners(String... keys) {
	}

	public void initialize() {
	}

	public void registerListener(EventObject e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void propertyChanged(PropertyChangedArgs e) {
	}

	public void itemClick(ItemClickEvent evt) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
	}
}
