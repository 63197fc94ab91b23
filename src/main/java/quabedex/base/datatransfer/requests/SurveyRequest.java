/*
 * Adds the survey name to the shared client query for requests that concern one survey.
 */
package quabedex.base.datatransfer.requests;

/**
 * Klasse fuer Anfragen, die ueber einen Parameter "survey" verfuegen
 */
public class SurveyRequest extends ServerRequest {
	private String survey = null;

	SurveyRequest(String url, String company, String clientName,
			String clientPass, String survey) {
		super(url, company, clientName, clientPass);
		this.survey = survey;
	}

	/**
	 * Example: survey "s1" appends "&survey=s1" to the base query; the value is appended as given.
	 */
	@Override
	public String buildQuery() {
		String strClientRequest = super.buildQuery();
		strClientRequest += "&survey=" + this.survey;
		return strClientRequest;
	}
}
