/*
 * Extends RequestFrame with a case id and a screen key, both set through setters after
 * construction.
 */
package de.jalvivan.q.webcati;

import quabedex.base.json.model.RequestFrame;

public class GetScreenRequestFrame extends RequestFrame {
	private static final long serialVersionUID = 6787454999655441434L;
	private String caseid, 
	               screen;

	public GetScreenRequestFrame(String custDir, String studyID, String userID, String surName) {
		// Passes null for all three parent arguments, then sets only the survey name through the
		// inherited setSurvey, leaving caseid and screen null until their setters run.
		super(null, null, null);
		setSurvey(surName);
	}
	
	public final String getCaseid() {
		return caseid;
	}
	public final void setCaseid(String caseid) {
		this.caseid = caseid;
	}
	public final String getScreen() {
		return screen;
	}
	public final void setScreen(String screne) {
		this.screen = screne;
	}
}
