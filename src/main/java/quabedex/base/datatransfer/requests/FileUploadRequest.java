/*
 * Sends one local file to the server as a multipart form post through MultipartPoster, together
 * with the client credentials, survey name and transfer type, in place of the URL-encoded post of
 * ServerRequest. Optional lfd and backup values are only included if they are set before send. The
 * upload counts as accepted only when the first response line is "valid".
 */
package quabedex.base.datatransfer.requests;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;

import quabedex.base.datatransfer.requests.multipart.MultipartPoster;

/*
 * Klasse zum Hochladen von Dateien als multipart/form-data
 */
public final class FileUploadRequest extends ServerRequest {
	private String surveyName = null, filePath = null, fileName = null;
	private String lfd = null;
	private FileTransferType fileType = null;
	private boolean backup = false;

	// Konstruktor
	public FileUploadRequest(FileTransferType type, String url,
			String company, String clientName, String clientPass,
			String surveyName, File srcFile) {
		super(url, company, clientName, clientPass);

		this.surveyName = surveyName;
		// Only the path is kept; the file is opened in send, so it must still exist at that point.
		this.filePath = srcFile.getAbsolutePath();
		this.fileName = srcFile.getName();
		this.fileType = type;

		Random random = new Random();
		String boundary = "---------------------------"
				+ Long.toString(random.nextLong(), 36)
				+ Long.toString(random.nextLong(), 36)
				+ Long.toString(random.nextLong(), 36);
	}

	// setter
	public final void setLfd(String str) {
		this.lfd = str;
	}

	public final void setBackup(boolean bBackup) {
		this.backup = bBackup;
	}

	@Override
	public final boolean send(Proxy proxy) throws IOException {
		URL url = new URL(this.url);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("clientname", clientName);
		params.put("clientpass", clientPass);

		params.put("surveyname", surveyName);

		params.put(FileTransferType.getUrlParamName(), fileType.getPValue());
		// A File value makes MultipartPoster stream the file's bytes as a file part instead of a
		// text field.
		params.put("file", new File(filePath));
		params.put("filename", fileName);

		if (this.lfd != null) {
			params.put("lfd", this.lfd);
		}

		if (this.backup) {
			params.put("backup", "backup");
		}

		InputStream res = MultipartPoster.post(proxy, url, params);
		InputStreamReader isr = new InputStreamReader(res);
		BufferedReader reader = new BufferedReader(isr);
		// Only the first line decides the result; an empty response gives null and so false.
		String str = reader.readLine();
		reader.close();
		isr.close();
		res.close();

		if (str != null && str.equals("valid")) {
			return true;
		} else {
			return false;
		}
	}

}
