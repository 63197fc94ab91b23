/*
 * Models the edit-survey page. It holds the survey name from the constructor, its title, a
 * message, flags for the active state, archiving, languages and a pending download, and a long set
 * of English labels for the page's sections, dialogs and buttons. The other data fields keep their
 * defaults (null or false) until their setters run. No setter exists for the survey name, so it
 * stays fixed for the object's life.
 */
package quabedex.base.json.model;

import quabedex.base.enums.UI_PAGE;

/**
 * To create json for GUI
 * 
 *
 */
public class EditSurveyPage extends Base {
	private static final long serialVersionUID = -3912323304995331435L;

	@SuppressWarnings("unused")
	private String mainHeader = "Edit survey";

	@SuppressWarnings("unused")
	private String survey;
	@SuppressWarnings("unused")
	private String title;
	@SuppressWarnings("unused")
	private String msg;
	/**
	 * All four boolean flags start false, so a page built without calling their setters holds an
	 * inactive survey with archiving, languages and download all off.
	 */
	@SuppressWarnings("unused")
	private boolean active;
	@SuppressWarnings("unused")
	private boolean offerArchiving;
	@SuppressWarnings("unused")
	private boolean offerLanguages;
	@SuppressWarnings("unused")
	private boolean triggerDownload;
	/**
	 * This stays null unless setDownloadTmpFile runs. It is set independently of triggerDownload,
	 * so a caller that wants a download sets both.
	 */
	@SuppressWarnings("unused")
	private String downloadTmpFile;

	@SuppressWarnings("unused")
	private String txtActivate = "Activate";
	@SuppressWarnings("unused")
	private String txtArchive = "Archive";
	@SuppressWarnings("unused")
	private String txtArchiveInfo = "Here you can remove this survey moving it as a Q. project file (.qp) to the archives.";
	@SuppressWarnings("unused")
	private String txtArchiveSurvey = "Archive survey";
	@SuppressWarnings("unused")
	private String txtCancel = "Cancel";
	@SuppressWarnings("unused")
	private String txtCompany = "Company";
	@SuppressWarnings("unused")
	private String txtDeactivate = "Deactivate";
	@SuppressWarnings("unused")
	private String txtDelete = "Delete";
	/**
	 * Like txtResetInfo and txtPrintParamsEx, this label embeds HTML markup, here a line break,
	 * inside the text.
	 */
	@SuppressWarnings("unused")
	private String txtDeleteInfo = "The currently chosen survey will be deleted. This can not be undone.<br>"
			+ "If you really want to delete the survey, please confirm by entering your login information.";
	@SuppressWarnings("unused")
	private String txtDeleteSurvey = "Delete survey";
	@SuppressWarnings("unused")
	private String txtDownloads = "File downloads";
	@SuppressWarnings("unused")
	private String txtExpandedScript = "Expanded script";
	@SuppressWarnings("unused")
	private String txtExport = "Export";
	@SuppressWarnings("unused")
	private String txtExportInfo = "Here you can download a Q. project file (.qp) containing this survey.";
	@SuppressWarnings("unused")
	private String txtExportSurvey = "Export survey";
	@SuppressWarnings("unused")
	private String txtFilesystem = "Filesystem";
	@SuppressWarnings("unused")
	private String txtGeneralSettings = "General settings";
	@SuppressWarnings("unused")
	private String txtIds = "ID settings";
	@SuppressWarnings("unused")
	private String txtLanguages = "Languages";
	@SuppressWarnings("unused")
	private String txtLogfile = "Logfile";
	@SuppressWarnings("unused")
	private String txtLrs = "Language ressource";
	@SuppressWarnings("unused")
	private String txtName = "Name";
	@SuppressWarnings("unused")
	private String txtOk = "OK";
	@SuppressWarnings("unused")
	private String txtPassword = "Password";
	@SuppressWarnings("unused")
	private String txtPrint = "Print";
	@SuppressWarnings("unused")
	private String txtPrintParams = "To get your desired printout you can add additional parameters. "
			+ "For example:";
	/**
	 * Each example parameter starts with an ampersand, in the shape of extra query-string
	 * arguments, and the examples are separated by HTML line breaks.
	 */
	@SuppressWarnings("unused")
	private String txtPrintParamsEx = "&define=YOUR_DEFINE<br>&lrs=MY_LRS_FILE<br>&whitelist=MY_WHITELIST";
	@SuppressWarnings("unused")
	private String txtQuota = "Quota";
	@SuppressWarnings("unused")
	private String txtReporting = "Reporting setup";
	@SuppressWarnings("unused")
	private String txtReset = "Reset";
	@SuppressWarnings("unused")
	private String txtResetInfo = "Do you really want to reset this survey?"
			+ "<ul><li>All data will be deleted</li>"
			+ "<li>Running surveys will be stopped</li>"
			+ "<li>Quota and ID lists will be reset</li>"
			+ "<li>Logfiles will be cleared</li></ul>";
	@SuppressWarnings("unused")
	private String txtResetSurvey = "Reset survey";
	@SuppressWarnings("unused")
	private String txtSave = "Save";
	@SuppressWarnings("unused")
	private String txtScriptCheck = "Check script";
	@SuppressWarnings("unused")
	private String txtStatus = "Status";
	@SuppressWarnings("unused")
	private String txtSure = "Yes, I'm sure.";
	@SuppressWarnings("unused")
	private String txtTitle = "Title";
	@SuppressWarnings("unused")
	private String txtUserAssign = "User assignment";

	/**
	 * Only the survey name is stored; title, msg and downloadTmpFile remain null until their
	 * setters are called.
	 */
	public EditSurveyPage(String survey) {
		super(UI_PAGE.editsurvey);
		this.survey = survey;
	}

	public final void setTitle(String title) {
		this.title = title;
	}
	
	public final void setMsg(String msg) {
		this.msg = msg;
	}
	
	public final void setActive(boolean active) {
		this.active = active;
	}
	
	public final void setOfferArchiving(boolean offer) {
		this.offerArchiving = offer;
	}
	
	/**
	 * This sets only the flag and leaves downloadTmpFile untouched; the file name comes from a
	 * separate setDownloadTmpFile call.
	 */
	public final void setTriggerDownload(boolean value) {
		this.triggerDownload = value;
	}
	
	public final void setDownloadTmpFile(String calledWith) {
		this.downloadTmpFile = calledWith;
	}
	
	public final void setOfferLanguages(boolean offer) {
		this.offerLanguages = offer;
	}
}
