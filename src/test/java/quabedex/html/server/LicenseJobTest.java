package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stubs.LicenseServer;

/**
 * A licence key entered through dolicense reaches the licence server, which refuses it; the
 * server stays in demo mode with its limits.
 */
class LicenseJobTest {

	@Test
	void refusedKeyKeepsDemoMode() throws Exception {
		// Resources close in reverse order, so the licence server outlives the test server that
		// was pointed at it through licenseServerUrl.
		try (LicenseServer licenses = new LicenseServer();
				TestServer server = new TestServer("licenseServerUrl=" + licenses.url())) {
			server.login();
			JsonObject result = JsonParser.parseString(server.post("action", "dolicense", "key", "K-123")).getAsJsonObject();
			assertFalse(result.get("success").getAsBoolean());
			assertTrue(result.get("msg").getAsString().startsWith("The license key is unknown or expired"));
			// Exactly one request: the key is sent once, marked as not cached.
			assertEquals(1, licenses.requests.size());
			assertTrue(licenses.requests.get(0).startsWith("key=K-123&cached=false"));

			// no key: not even asked
			JsonObject empty = JsonParser.parseString(server.post("action", "dolicense")).getAsJsonObject();
			assertEquals("Please enter a valid license key.", empty.get("msg").getAsString());
			// Still one request, because a missing key is refused before the licence server is
			// asked.
			assertEquals(1, licenses.requests.size());

			// demo mode (its other limits: no case data file, InterviewJobTest; the tablet menu, CapiJobTest)
			assertFalse(JsonParser.parseString(server.get("action", "capilogin")).getAsJsonObject().get("licensed").getAsBoolean());
		}
	}
}
