/*
 * Writes a multipart/form-data request body by hand onto a URLConnection and returns the server's
 * response stream. The single entry point, post, builds a poster whose constructor opens the
 * connection and sets its headers. Every write then goes through ensureOpen, which fetches the
 * output stream on first use. Each map entry becomes one part, and a closing boundary ends the
 * body before the response is read.
 */
package quabedex.base.datatransfer.requests.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class MultipartPoster {
	private URLConnection connection;
	private OutputStream output = null;

	/**
	 * getOutputStream connects, and request properties can no longer be set after that, so the
	 * constructor sets all headers before the first write.
	 */
	private void ensureOpen() throws IOException {
		if (this.output == null) {
			this.output = this.connection.getOutputStream();
		}
	}

	// schreibt immer ein doppeltes Anfuehrungszeichen
	private void writeQuote(char ch) throws IOException {
		ensureOpen();
		this.output.write(34);
	}

	private void write(String text) throws IOException {
		ensureOpen();
		this.output.write(text.getBytes());
	}

	private void writeNewLine() throws IOException {
		ensureOpen();

		write("\r\n");
	}

	private void writeLine(String text) throws IOException {
		ensureOpen();

		write(text);
		writeNewLine();
	}

	private static Random random = new Random();

	private String boundary;

	private static String randomToken() {
		return Long.toString(random.nextLong(), 36);
	}

	private void writeBoundary() throws IOException {
		write("--");
		write(this.boundary);
	}

	private MultipartPoster(URL url, Proxy proxy) throws IOException {
		Map params = new HashMap();

		// Three random base-36 tokens make it unlikely that the boundary appears inside any part's
		// content.
		this.boundary = ("---------------------------" + randomToken()
				+ randomToken() + randomToken());

		this.connection = (proxy == null ? url.openConnection() : url
				.openConnection(proxy));

		this.connection.setDoOutput(true);
		this.connection.setConnectTimeout(5000);
		this.connection.setReadTimeout(20000);

		this.connection.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + this.boundary);
	}

	/**
	 * The leading line break ends the boundary line written just before.
	 */
	private void writeFieldHeader(String field) throws IOException {
		writeNewLine();
		write("Content-Disposition: form-data; name=\"");
		write(field);
		writeQuote('"');
	}

	private void writeFile(String field, String fileName, InputStream data)
			throws IOException {
		writeBoundary();
		writeFieldHeader(field);
		write("; filename=\"");
		write(fileName);
		writeQuote('"');
		writeNewLine();
		write("Content-Type: ");

		// The type is guessed from the file name's extension; a name with no known type falls back
		// to application/octet-stream.
		String type = URLConnection.guessContentTypeFromName(URLEncoder.encode(
				fileName, "UTF-8"));
		if (type == null) {
			type = "application/octet-stream";
		}

		writeLine(type);
		writeNewLine();

		OutputStream o = this.output;
		InputStream in = data;
		byte[] buffer = new byte[500000];

		synchronized (in) {
			int len;
			// Copies until read returns -1 at end of file.
			while ((len = in.read(buffer, 0, 500000)) >= 0) {
				o.write(buffer, 0, len);
			}
		}

		o.flush();
		writeNewLine();
	}

	public static InputStream post(Proxy proxy, URL url, Map<String, Object> params)
			throws IOException {
		MultipartPoster poster = new MultipartPoster(url, proxy);

		// Parts follow the map's iteration order, which for a HashMap is not the insertion order;
		// a null value throws NullPointerException at toString.
		if (params != null) {
			for (Map.Entry<String, Object> param : params.entrySet()) {
				String key = ((String) param.getKey()).toString();

				Object value = param.getValue();

				if ((value instanceof File)) {
					File file = (File) value;
					FileInputStream stream = new FileInputStream(file);

					poster.writeFile(key, file.getPath(), stream);
					stream.close();
				} else {
					String val = value.toString();
					poster.writeBoundary();
					poster.writeFieldHeader(key);
					poster.writeNewLine();
					poster.writeNewLine();
					poster.writeLine(val);
				}
			}

		}

		// The closing delimiter is "--", the boundary, then "--" and a line break.
		poster.writeBoundary();
		poster.writeLine("--");

		// Closing the stream completes the body before the response is requested.
		poster.output.close();

		return poster.connection.getInputStream();
	}

}
