/*
 * Reads a counted list of lines from the server's reply into a LineBuffer that getResult returns.
 */
package quabedex.base.datatransfer.requests.responses;

import java.io.BufferedReader;
import java.io.IOException;

import quabedex.base.LineBuffer;
import quabedex.base.datatransfer.requests.ServerRequest;

public class ListRequest extends ServerRequest {
	private LineBuffer result = null;

	public ListRequest(String url, String company, String clientName,
			String clientPass) {
		super(url, company, clientName, clientPass);
	}

	/**
	 * The first line holds a count N, and N lines follow it; a non-numeric count throws
	 * NumberFormatException out of send. ServerRequest.send then reads the line after the list as
	 * its "valid" answer.
	 */
	@Override
	public void parseResponse(BufferedReader reader) throws IOException {
		String line = null;
		int number = 0;

		this.result = new LineBuffer();

		line = reader.readLine();
		number = Integer.parseInt(line);

		for (int i = 0; i < number; i++) {
			line = reader.readLine();
			this.result.addLine(line);
		}
	}

	@Override
	public LineBuffer getResult() {
		return this.result;
	}
}
