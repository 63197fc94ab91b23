/*
 * Takes a snapshot of a QuestionnaireView: the respondent id, survey name, screen key, and the
 * string forms of the saved and session data.
 */
package de.jalvivan.q.webcati.model;

import java.io.Serializable;

import quabedex.html.qview.QuestionnaireView;

public class Interview implements Serializable {
	private static final long serialVersionUID = 6696220786717587355L;
	private String id, survey, currentQuestion, startDate, lastActionDate;
	private long casenumber;

	public Interview(QuestionnaireView qv) {
		id = qv.getRespId();
		survey = qv.getSurveyName();
		currentQuestion = qv.getScreenKey();
		startDate = qv.getSavedData().toString();
		lastActionDate = qv.getSessionData().toString();
		// A case id that is not a whole number, such as A12, stores -1 in its place.
		try {
			casenumber = Long.parseLong(qv.getCaseId());
		} catch (NumberFormatException e) {
			casenumber = -1;
		}
	}
}
