package quabedex.base.datatransfer.requests.responses;

import java.io.BufferedReader;
import java.io.IOException;

import quabedex.base.LineBuffer;
import quabedex.base.Ressources;

public final class SurveyUploadRequest extends SurveyDetailRequest {

	private LineBuffer result = null;

	public SurveyUploadRequest(String url, String company, String clientName,
			String clientPass, String survey) {
		super(url, company, clientName, clientPass, survey);
	}

	@Override
	public final void parseResponse(BufferedReader reader) throws IOException {
		this.result = new LineBuffer();
		String line = reader.readLine();

		// An empty response is recorded as NACK so getReturnCode always finds a code.
		if (line == null) {
			this.result.addLine(Ressources.SU_RETURN_CODE.NACK.toString());
			return;
		}

		// Only the first line is kept; send then reads the next line as its "valid" status.
		this.result.addLine(line);
	}

	// buildQuery is responsible for the specific requests
	// depending on the calling class
	@Override
	public final String buildQuery() {
		String strClientRequest = super.buildQuery();
		strClientRequest += "&action2=requestsurveyupload";

		return strClientRequest;
	}

	@Override
	public final LineBuffer getResult() {
		return this.result;
	}

	/**
	 * Rueckgabewerte des Servers (Code und evtl. Zusatzinformationen) in einem
	 * enum zurueckgeben
	 * 
	 * @return Code des Codes (not null, ggf. "NACK")
	 */
	public final Ressources.SU_RETURN_CODE getReturnCode() {
		// result is set only by parseResponse, so call this after send.
		String code = null;

		if (this.result.size() > 0) {
			code = this.result.lineAt(0);
		}

		if (code == null) {
			return Ressources.SU_RETURN_CODE.NACK;
		}

		// A code that names no constant makes valueOf throw IllegalArgumentException.
		return Ressources.SU_RETURN_CODE.valueOf(code);
	}

}
