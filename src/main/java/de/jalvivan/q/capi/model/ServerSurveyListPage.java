/*
 * Holds the data for the page listing server surveys for download: fixed confirm-dialog labels, a
 * success flag, a message, the server settings and the survey names. The message starts as a
 * selection prompt and success as true; callers append names with addSurvey and may replace the
 * message or mark the page failed.
 */
package de.jalvivan.q.capi.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.UI_PAGE;
import quabedex.base.json.model.Base;

public class ServerSurveyListPage extends Base {

	private static final long serialVersionUID = -7462667219973971023L;

	private final String txt_download_info = "Do you really want to download/update this study?<br><br>(Existing datasets will be kept).",
			txt_ok = "OK", txt_cancel = "Cancel", txt_title = "Download survey";

	private boolean success = true;
	private String msg = "Please select the survey which you want to download.";
	/**
	 * Unlike AdminMenuPage this starts null until setSettings is called.
	 */
	private ServerSettings settings;
	/**
	 * Keeps names in the order addSurvey receives them; it starts empty.
	 */
	private List<String> surveys = new LinkedList<>();
	
	public ServerSurveyListPage() {
		super(UI_PAGE.capiserversurveylist);
	}
	
	public final void setMsg(String msg) {
		this.msg = msg;
	}
	
	public final void markFailed(boolean failed) {
		success = false;
	}
	
	public final void addSurvey(String name) {
		surveys.add(name);
	}
	
	public final void setSettings(ServerSettings settings) {
		this.settings = settings;
	}
	
}
