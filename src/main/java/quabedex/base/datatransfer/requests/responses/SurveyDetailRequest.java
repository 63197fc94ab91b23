/*
 * A list request whose query also names one survey.
 */
package quabedex.base.datatransfer.requests.responses;

/**
 * Listenanfrage mit Parameter "survey"
 */
public class SurveyDetailRequest extends ListRequest {
	private String survey = null;

	public SurveyDetailRequest(String url, String company, String clientName,
			String clientPass, String survey) {
		super(url, company, clientName, clientPass);
		this.survey = survey;
	}

	/**
	 * Example: survey "s1" turns the base query into "...&clientname=u&survey=s1".
	 */
	@Override
	public String buildQuery() {
		String strClientRequest = super.buildQuery();
		strClientRequest += "&survey=" + this.survey;
		return strClientRequest;
	}

}
