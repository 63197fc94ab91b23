/*
 * Asks for the survey list via action2=getsurveylist and reads the counted reply into its own
 * result.
 */
package quabedex.base.datatransfer.requests.responses;

import java.io.BufferedReader;
import java.io.IOException;

import quabedex.base.LineBuffer;

/**
 * Liefert die Liste der zur Verfuegung stehenden Umfragen zurueck
 *
 */
public final class SurveyListRequest extends ListRequest {

	/**
	 * This field hides ListRequest's field, so getResult is overridden to return this one.
	 */
	private LineBuffer result = null;

	public SurveyListRequest(String url, String company, String clientName,
			String clientPass) {
		super(url, company, clientName, clientPass);
	}

	@Override
	public final void parseResponse(BufferedReader reader) throws IOException {
		String line = null;
		int number = 0;

		this.result = new LineBuffer();

		line = reader.readLine();

		// A missing or non-numeric count, including null at end of stream, leaves number at 0 and
		// so gives an empty list.
		try {
			number = Integer.parseInt(line);
		} catch (NumberFormatException e) {

		}

		for (int i = 0; i < number; i++) {
			line = reader.readLine();
			this.result.addLine(line);
		}
	}

	@Override
	public final String buildQuery() {
		String strClientRequest = super.buildQuery();
		strClientRequest += "&action2=getsurveylist";
		return strClientRequest;
	}

	@Override
	public final LineBuffer getResult() {
		return this.result;
	}
}
