/*
 * Holds the data for a survey's main menu page: fixed labels for buttons and dialogs, the survey
 * and its title, a message with a success flag, the next case number, cancelled case numbers,
 * counts of completed interviews and media files, a licence flag and a log list. The no-argument
 * constructor passes null, so log stays null unless a list is given. All other fields are filled
 * through setters and addCancelled.
 */
package de.jalvivan.q.capi.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.UI_PAGE;
import quabedex.base.json.model.Base;

public class SurveyMainMenuPage extends Base {

	private static final long serialVersionUID = 2973266807509780252L;

	private final String txt_title = "Survey main menu",
			txt_cancel = "Cancel",
			txt_cancelled = "Cancelled interviews",
			txt_completed = "Completed interviews",
			txt_delete = "Delete", txt_delete_case = "Delete case",
			txt_delete_info = "Do you really want to delete this case?",
			txt_license_info = "Your version of Q. CAPI is not licensed.<br>No datasets are created.<br><br>Do you want to continue?",
			txt_mediafiles = "Media files (Audio|Video|Photo)",
			txt_next_case = "Next case",
			txt_no_data_for_upload = "There are no uploadable data files.",
			txt_ok = "OK", txt_resume = "Resume",
			txt_start_interview = "Start interview",
			txt_start_interviews = "Start interviews", txt_testmode = "Test mode",
			txt_testmode_info = "You've started an interview in test mode.<br><br>Do you want to continue?",
			txt_upload = "Upload", txt_upload_data = "Upload data";

	private String survey, title, msg;
	/**
	 * Stays 0 until setNextCase is called.
	 */
	private long nextCase;
	/**
	 * licensed defaults to false until setLicensed is called.
	 */
	private boolean success = true, licensed;
	/**
	 * cancelled starts as an empty list; log is the caller's list itself, not a copy, so later
	 * changes to that list show here.
	 */
	private List<String> cancelled = new LinkedList<>(), log;
	private int numAudio, numCompleted, numPhoto, numVideo;

	public SurveyMainMenuPage() {
		this(null);
	}

	public SurveyMainMenuPage(List<String> filelogs) {
		super(UI_PAGE.capisurveymainmenu);
		// May be null.
		log = filelogs;
	}

	public final void setSurvey(String survey) {
		this.survey = survey;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void setMsg(String msg) {
		this.msg = msg;
	}

	public final void markFailed(boolean failed) {
		success = false;
	}

	public final void setNextCase(long nextCase) {
		this.nextCase = nextCase;
	}

	/**
	 * Appends in call order and accepts repeated case numbers.
	 */
	public final void addCancelled(String caseNum) {
		cancelled.add(caseNum);
	}

	public final void setNumAudio(int recordings) {
		numAudio = recordings;
	}

	public final void setNumCompleted(int completed) {
		numCompleted = completed;
	}

	public final void setNumPhoto(int photos) {
		numPhoto = photos;
	}

	public final void setNumVideo(int videos) {
		numVideo = videos;
	}

	public final void setLicensed(boolean licensed) {
		this.licensed = licensed;
	}

}
