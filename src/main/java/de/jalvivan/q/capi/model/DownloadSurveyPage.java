/*
 * Result page for a survey download: the constructor's flag sets both success and the fixed
 * message shown with the OK label, e.g. false yields "Couldn't connect to server.".
 */
package de.jalvivan.q.capi.model;

import quabedex.base.enums.UI_PAGE;
import quabedex.base.json.model.Base;

public class DownloadSurveyPage extends Base {

	private static final long serialVersionUID = 4050597830484767500L;

	private final String txt_ok = "OK";
	
	private boolean success = true;
	private String msg;

	public DownloadSurveyPage(boolean success) {
		super(UI_PAGE.capidownloadsurvey);
		this.success = success;
		msg = success ? "Download successful." : "Couldn't connect to server.";
	}
}
