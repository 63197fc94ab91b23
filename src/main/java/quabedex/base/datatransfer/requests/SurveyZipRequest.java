/*
 * Posts the client query with the survey and the getandroidsurveyzip action, then copies the raw
 * response body into the file at outputPath. Unlike ServerRequest.send, there is no "valid" line
 * to check; success only means that more than one byte came in the first block and the whole body
 * was written.
 */
package quabedex.base.datatransfer.requests;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public final class SurveyZipRequest extends SurveyRequest {
	private String outputPath = null;

	public SurveyZipRequest(String url, String company, String clientName,
			String clientPass, String survey, String outputPath) {
		super(url, company, clientName, clientPass, survey);
		this.outputPath = outputPath;
	}

	@Override
	public final boolean send(Proxy proxy) throws IOException {
		String strClientRequest = this.buildQuery();
		URL urlServlet = new URL(this.url);
		HttpURLConnection urlConnection = null;

		if (proxy != null) {
			urlConnection = (HttpURLConnection) urlServlet
					.openConnection(proxy);
		} else {
			urlConnection = (HttpURLConnection) urlServlet.openConnection();
		}
		urlConnection.setConnectTimeout(10000);
		// The read timeout applies to each blocking read, so a long download goes on as long as
		// data keeps arriving.
		urlConnection.setReadTimeout(30000);
		urlConnection.setDoOutput(true);
		urlConnection.setRequestMethod("POST");
		urlConnection.setUseCaches(false);

		OutputStream stream = urlConnection.getOutputStream();

		byte[] bytes = strClientRequest.getBytes();
		stream.write(bytes, 0, bytes.length);
		stream.close();

		InputStream inStream = urlConnection.getInputStream();

		// Rueckgabe als Stream --> als ZIP-File speichern
		boolean saved = this.saveZip(inStream);
		inStream.close();

		return saved;
	}

	// Stream als ZIP-File speichern
	private boolean saveZip(InputStream stream) throws IOException {
		int bufferSize = 2048;
		byte[] unit_block = new byte[bufferSize];
		// Anzahl zu lesender Bytes
		int readCount = stream.read(unit_block);
		File outputFile = null;
		boolean bReturn = false;
		OutputStream out = null;

		// Antworten, deren erster Block hoechstens ein Byte umfasst,
		// werden nicht gespeichert
		if (readCount <= 1) {
			return false;
		}

		outputFile = new File(this.outputPath);

		// An existing file at the path is deleted first, so an earlier download is replaced rather
		// than extended.
		if (outputFile.exists()) {
			outputFile.delete();
		}

		out = new FileOutputStream(this.outputPath);

		// The block already read is written first; the loop ends when read returns -1 at end of
		// stream.
		while (readCount > 0) {
			out.write(unit_block, 0, readCount);
			readCount = stream.read(unit_block);
		}

		out.close();

		bReturn = true;

		return bReturn;
	}

	/**
	 * Example result:
	 * "action=clientrequest&company=c1&clientname=u&survey=s1&action2=getandroidsurveyzip", where
	 * the survey part comes from SurveyRequest.
	 */
	@Override
	public final String buildQuery() {
		String strReturn = null;

		strReturn = super.buildQuery();
		strReturn += "&action2=getandroidsurveyzip";

		return strReturn;
	}
}
