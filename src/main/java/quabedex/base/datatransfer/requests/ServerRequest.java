package quabedex.base.datatransfer.requests;

import de.jalvivan.q.capi.CapiActionHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import quabedex.base.LineBuffer;

// Basisklasse um alle Anfragen dieser Klasse abzuschicken
// jede Request implementiert auch eine eigene Auswertung fuer
// die Daten, die als Antwort, also im BufferedReader stehen
public abstract class ServerRequest {
	protected String url = null;
	private String company = null;
	protected String clientName = null, clientPass = null;

	public ServerRequest(String url, String company, String clientName,
			String clientPass) {
		this.url = url;
		this.company = company;
		this.clientName = clientName;
		this.clientPass = clientPass;
	}

	// sammelt Daten f√ºr Abfragen
	public String buildQuery() {
		// Null or empty values are left out; values are URL-encoded. Example: company "c1", client
		// "u", no password give
		// "action=clientrequest&company=c1&clientname=u".
		String strClientRequest = "action=clientrequest";
		if (!CapiActionHandler.isNullOrEmpty(this.company)) {
			strClientRequest += "&company=" + URLEncoder.encode(this.company, StandardCharsets.UTF_8);
		}

		if (!CapiActionHandler.isNullOrEmpty(this.clientName)) {
			strClientRequest += "&clientname=" + URLEncoder.encode(this.clientName, StandardCharsets.UTF_8);
		}

		if (!CapiActionHandler.isNullOrEmpty(this.clientPass)) {
			strClientRequest += "&clientpass=" + URLEncoder.encode(this.clientPass, StandardCharsets.UTF_8);
		}

		return strClientRequest;
	}

	// parst i.d.R. den Inhalt des kompletten Returns
	public void parseResponse(BufferedReader reader) throws IOException {
	}

	// sendet die Abfrage an den Server
	// HTTP POST
	public boolean send(Proxy proxy) throws IOException {
		String strClientRequest = this.buildQuery();
		URL urlServlet = new URL(this.url);
		HttpURLConnection urlConnection = null;

		if (proxy != null) {
			urlConnection = (HttpURLConnection) urlServlet
					.openConnection(proxy);
		} else {
			urlConnection = (HttpURLConnection) urlServlet.openConnection();
		}
		// Waits up to 10 s to connect and 60 s for each read.
		urlConnection.setConnectTimeout(10000);
		urlConnection.setReadTimeout(60000);
		urlConnection.setRequestMethod("POST");
		urlConnection.setDoOutput(true);
		urlConnection.setUseCaches(false);

		OutputStream stream = urlConnection.getOutputStream();
		// Encoded in the platform default charset.
		byte[] bytes = strClientRequest.getBytes();

		stream.write(bytes, 0, bytes.length);
		stream.close();

		boolean bReturn = false;
		InputStream in = urlConnection.getInputStream();
		InputStreamReader isr = new InputStreamReader(in);
		BufferedReader reader = new BufferedReader(isr);

		// parseResponse consumes its lines first, so the "valid" status line must follow them; the
		// base version reads nothing, making the status the first line.
		this.parseResponse(reader);

		String answer = reader.readLine();

		reader.close();
		isr.close();
		in.close();

		// Only an exact "valid" line counts as success; a missing line or any other text returns
		// false.
		if (answer != null) {
			if (answer.equals("valid")) {
				bReturn = true;
			} else {
				bReturn = false;
			}
		} else {
			bReturn = false;
		}

		return bReturn;
	}

	/**
	 * Base requests carry no result; subclasses that parse lines override this.
	 */
	public LineBuffer getResult() {
		return null;
	}

}
