/*
 * Builds the page model for viewing and replacing the variable mapping lines of colmap.lst.
 * Alongside the lines it carries labels, an info message with its CSS class, error log lines and
 * download fields. The array constructor copies the given lines through setColmap, while the
 * no-argument one leaves colmap null until setColmap receives lines. setInfoMessage and
 * setInfoCssByType are independent, so pairing a message with its colour takes both calls.
 */
package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.Ressources;
import quabedex.base.CSS_CLASS;
import quabedex.base.Ressources.MSG_TYPE;
import quabedex.base.enums.UI_PAGE;

/**
 * To create json for GUI
 * 
 *
 */
public class EditColmapPage extends Base {
	private static final long serialVersionUID = -3912323304995331435L;

	@SuppressWarnings("unused")
	private String mainHeader = "Edit variables";
	@SuppressWarnings("unused")
	private String filename = "colmap.lst";
	@SuppressWarnings("unused")
	private String infoMessage = "Here you can generate and/or edit the variable mapping "
			+ "for the output files.<br>Modifying this mapping will also rebuild all "
			+ "data and the GESStabs var.inc.";
	/**
	 * This starts with the TITLE_INFO class, the same class the default branch of setInfoCssByType
	 * picks.
	 */
	@SuppressWarnings("unused")
	private String infoCss = Ressources.cssClassName(CSS_CLASS.TITLE_INFO);
	@SuppressWarnings("unused")
	private String startingDownloadMsg = "Download is starting.";
	@SuppressWarnings("unused")
	private String buttonRebuild = "Rebuild & Save";
	@SuppressWarnings("unused")
	private String buttonDownload = "Download";
	@SuppressWarnings("unused")
	private String buttonUpload = "Upload";
	@SuppressWarnings("unused")
	private String colmapMissing = "... missing colmap.lst";
	@SuppressWarnings("unused")
	private String fileUploadMsg = "Do you really want to upload a file and replace the contents of a possibly existing one?";
	@SuppressWarnings("unused")
	private String selectFileMsg = "Please select a file.";
	@SuppressWarnings("unused")
	private String txt_select_file = "Select file.";
	@SuppressWarnings("unused")
	private String uploadingFile = "Uploading file...";
	
	private boolean triggerDownload;
	private String downloadTmpFile;
	/**
	 * The log starts empty, but setErrLog stores the reference it is given, so the field can
	 * become null or the caller's own list.
	 */
	private List<String> errLog = new LinkedList<>();
	private List<String> colmap;
	
	public EditColmapPage() {
		super(UI_PAGE.editcolmap);
	}
	
	/**
	 * @param colmap
	 */
	public EditColmapPage(String[] colmap) {
		super(UI_PAGE.editcolmap);
		// The list is created here even though setColmap would create it, so colmap stays an empty
		// list rather than null when the array is null or empty.
		this.colmap = new LinkedList<>();
		setColmap(colmap);
	}
	
	/**
	 * Replaces the current lines; null or empty input keeps them
	 * 
	 * @param colmap
	 */
	public final void setColmap(String[] colmap) {
		// Null or empty input returns before clear(), so earlier lines survive. For example,
		// setColmap(new String[0]) after two lines still leaves both lines.
		if (colmap == null || colmap.length == 0)
			return;
		
		//just put them in
		if (this.colmap == null)
			this.colmap = new LinkedList<>();
		// Clearing before adding leaves exactly the given lines, in order and with duplicates. For
		// example, {"a","b"} after {"x"} yields a, b.
		this.colmap.clear();
		for (String binding : colmap)
			this.colmap.add(binding);
	}
	
	/**
	 * Set an individual message.
	 * @param info
	 */
	public final void setInfoMessage(String info) {
		this.infoMessage = info;
	}
	
	/**
	 * Decide over color based on the message type
	 * @param type
	 */
	public final void setInfoCssByType(MSG_TYPE type) {
		// ERROR and WARNING get their own classes, and every other type falls to TITLE_INFO. A
		// null type throws NullPointerException at the switch.
		switch (type) {
		case ERROR:
			this.infoCss = Ressources.cssClassName(CSS_CLASS.ERROR_MSG);
			break;
		case WARNING:
			this.infoCss = Ressources.cssClassName(CSS_CLASS.WARNING_MSG);
			break;
		default:
			this.infoCss = Ressources.cssClassName(CSS_CLASS.TITLE_INFO);
			break;	
		}
	}
	
	public final void setTriggerDownload(boolean value) {
		this.triggerDownload = value;
	}
	
	public final void setDownloadTmpFile(String calledWith) {
		this.downloadTmpFile = calledWith;
	}
	
	public final void setErrLog(List<String> log) {
		this.errLog = log;
	}
}
