package quabedex.base.misc;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Objects;

import quabedex.html.server.SurveyRequestHandler3;

/**
 * The licence state of the installation: remaining time in ms (&lt;0 licence server not reached,
 * 0 unknown or expired, &gt;0 licensed), licensee, case number range, key and expiration date.
 * It is stored as check.lic (RessourceAccess.isLicenseValid/getLicense).
 */
public final class LicenseInformation implements Serializable {
	private static final long serialVersionUID = 6094135468350914727L;

	/**
	 * The record of the last activation in this run (save/loadStored); it is kept in memory only,
	 * so no file can stand in for it.
	 */
	private static LicenseInformation stored;

	public long timeRemaining;
	public String company;
	public long lfd;
	public String key;
	public Date expirationDate;

	public LicenseInformation(String key, long timeRemaining) {
		this.key = key;
		this.timeRemaining = timeRemaining;
		// The date is fixed at construction, so changing timeRemaining later leaves it unchanged.
		// With -1 it lies one millisecond in the past.
		this.expirationDate = new Date(System.currentTimeMillis() + timeRemaining);
	}

	/**
	 * Asks the licence server named by the qonline.cfg setting licenseServerUrl about the key
	 * (POST key and cached to &lt;url&gt;?action=requestlicense). Without a setting or without an
	 * answer the result is a connection error (-1). This build reads no licence grant from the
	 * answer: an answering server leaves the licence unknown (0), so the server runs in demo mode.
	 */
	public static LicenseInformation requestLicense(Proxy proxy, String key, boolean cached) {
		// It starts at -1, so every early return reports a connection error.
		LicenseInformation info = new LicenseInformation(key, -1L);
		String server = SurveyRequestHandler3.getLicenseServerUrl();
		if (server == null || server.isEmpty() || key == null) {
			return info;
		}

		HttpURLConnection connection = null;
		try {
			URL url = new URL(String.format("%s?action=requestlicense", server));
			connection = (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			// Connect and read each wait up to 30 s, so an unreachable server can block the caller
			// for about a minute.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (Writer out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
				// The key is form-encoded; cached is sent as true or false.
				out.write("key=" + URLEncoder.encode(key, "UTF-8") + "&cached=" + cached);
			}
			// Reading the response code sends the request and waits for the answer. Only then does
			// the server count as reached; the body is not read.
			connection.getResponseCode();
			info.timeRemaining = 0L;
		} catch (IOException e) {
			// Any I/O failure maps to -1, including a timeout or a malformed URL, since
			// MalformedURLException is an IOException.
			info.timeRemaining = -1L;
		} finally {
			if (connection != null) {
				// The connection is released on both the success and the failure path.
				connection.disconnect();
			}
		}
		return info;
	}

	/**
	 * @return the record saved by the last activation of this run, or null
	 */
	public static synchronized LicenseInformation loadStored() {
		return stored;
	}

	/**
	 * Keeps this record as the one of the last activation.
	 */
	public boolean save() {
		// Locks the class, the same monitor that the static synchronized loadStored uses.
		synchronized (LicenseInformation.class) {
			stored = this;
		}
		return true;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LicenseInformation)) {
			return false;
		}
		LicenseInformation other = (LicenseInformation) o;
		// expirationDate is compared too, so two records for the same key made at different
		// moments are not equal.
		return timeRemaining == other.timeRemaining && lfd == other.lfd && Objects.equals(company, other.company)
				&& Objects.equals(key, other.key) && Objects.equals(expirationDate, other.expirationDate);
	}

	@Override
	public int hashCode() {
		return Objects.hash(timeRemaining, company, lfd, key, expirationDate);
	}
}
