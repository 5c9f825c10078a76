// Stand-in for the host platform: a form's view, which keeps what it is asked to show.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
	String getPageId();

	String getEntityId();

	IDataModel getModel();

	FormShowParameter getFormShowParameter();

	<T> T getControl(String key);

	IPageCache getPageCache();

	void showTipNotification(String msg);

	void showErrorNotification(String msg);

	void showMessage(String msg, String detail, MessageTypes type);

	void showForm(FormShowParameter parameter);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, int rowIndex, String... keys);
}
