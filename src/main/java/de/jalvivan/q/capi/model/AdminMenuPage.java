/*
 * Holds the data for the server login page: fixed label texts, a success flag, a message and the
 * server settings. The page starts with success true and an empty ServerSettings; callers can
 * replace the settings, set a message or mark the page failed.
 */
package de.jalvivan.q.capi.model;

import quabedex.base.enums.UI_PAGE;
import quabedex.base.json.model.Base;

public class AdminMenuPage extends Base {

	private static final long serialVersionUID = -2050931412929975186L;

	private final String txt_enter_login = "Please enter your login information.",
			txt_demo_hint = "Please use the following login to download example surveys: DEMOCORP | demo | omed",
			txt_server = "Server", txt_company = "Company", txt_name = "Name", txt_password = "Password",
			txt_login = "Login", txt_save = "Save", txt_cancel = "Cancel", txt_default_settings = "Server settings";
	
	private boolean success = true;
	private String msg;
	private ServerSettings settings;
	
	public AdminMenuPage() {
		super(UI_PAGE.capiserverlogin);
		// A fresh object, so settings starts non-null until setSettings replaces it.
		settings = new ServerSettings();
	}
	
	public final void setSettings(ServerSettings settings) {
		this.settings = settings;
	}
	
	public final void setMsg(String msg) {
		this.msg = msg;
	}
	
	public final void markFailed(boolean failure) {
		success = false;
	}

}
