// Stand-in for the host platform: the parameters a form is shown with.
package kd.bos.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter implements Serializable {
	private static final long serialVersionUID = 1L;
	private String formId, caption, parentFormId, appId;
	private OperationStatus status;
	private final OpenStyle openStyle = new OpenStyle();
	private final Map<String, Object> customParams = new LinkedHashMap<>();

	public String getFormId() { return formId; }

	public void setFormId(String formId) { this.formId = formId; }

	public String getCaption() { return caption; }

	public void setCaption(String caption) { this.caption = caption; }

	public String getParentFormId() { return parentFormId; }

	public void setParentFormId(String parentFormId) { this.parentFormId = parentFormId; }

	public String getAppId() { return appId; }

	public void setAppId(String appId) { this.appId = appId; }

	public OperationStatus getStatus() { return status; }

	public void setStatus(OperationStatus status) { this.status = status; }

	public OpenStyle getOpenStyle() { return openStyle; }

	public Map<String, Object> getCustomParams() { return customParams; }

	public void setCustomParam(String key, Object value) { customParams.put(key, value); }
}
