// Stand-in for the host platform: the open pages of the session, by page id.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;

public class SessionManager {
	private static final SessionManager CURRENT = new SessionManager();
	private final Map<String, FormShowParameter> pages = new HashMap<>();

	public static SessionManager getCurrent() { return CURRENT; }

	public FormShowParameter getFormShowParameter(String pageId) { return pages.get(pageId); }

	void register(String pageId, FormShowParameter parameter) { pages.put(pageId, parameter); }
}
