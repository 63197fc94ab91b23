/*
 * Holds the data for the local survey selection page: a title, a label for the empty case and the
 * survey names, kept in the order addSurvey receives them; the list starts empty.
 */
package de.jalvivan.q.capi.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.UI_PAGE;
import quabedex.base.json.model.Base;

public class SurveyListPage extends Base {

	private static final long serialVersionUID = 5712452279779214339L;

	private final String txt_title = "Please select a survey.",
			txt_no_surveys = "No surveys available";
	
	private List<String> surveys = new LinkedList<>();

	public SurveyListPage() {
		super(UI_PAGE.capisurveylist);
	}
	
	public final void addSurvey(String name) {
		surveys.add(name);
	}
	
}
