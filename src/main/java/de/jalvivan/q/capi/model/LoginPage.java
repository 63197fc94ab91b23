/*
 * Holds the data for the interviewer login page: fixed labels, a release date and revision, and
 * licence details. It starts with license_state "Demo Version" and licensed false; callers fill in
 * licensee, licence end, lfd and the state through the setters.
 */
package de.jalvivan.q.capi.model;

import quabedex.base.enums.UI_PAGE;
import quabedex.base.json.model.Base;

public class LoginPage extends Base {

	private static final long serialVersionUID = 6171276617577344339L;

	private String licensee, license_end, license_state;
	private boolean licensed;
	private long lfd;
	
	private final String txt_interviewer_login = "LOGIN AS INTERVIEWER",
			txt_webserver_login = "WEBSERVER LOGIN",
			release_date = "2017/04/06",
			txt_id = "ID",
			txt_license_dialog_title = "App Licensing",
			txt_license_dialog_text = "Please enter a license key and press OK.";

	private final int revision = 2216;

	public LoginPage() {
		super(UI_PAGE.capilogin);
		// Default text until setLicenseState overwrites it.
		license_state = "Demo Version";
	}

	public final void setLicensee(String licensee) {
		this.licensee = licensee;
	}

	public final void setLicenseEnd(String licenseEnd) {
		this.license_end = licenseEnd;
	}

	public final void setLfd(long lfd) {
		this.lfd = lfd;
	}

	public final void setLicenseState(String licenseState) {
		this.license_state = licenseState;
	}

	public final void markLicensed(boolean licensed) {
		this.licensed = true;
	}


}
