package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import stubs.LicenseServer;

/**
 * J19: a licence key entered through dolicense reaches the licence server, which refuses it; the
 * server stays in demo mode with its limits.
 */
class LicenseJobTest {

	@Test
	void refusedKeyKeepsDemoMode() throws Exception {
		try (LicenseServer licenses = new LicenseServer();
				TestServer server = new TestServer("licenseServerUrl=" + licenses.url())) {
			server.login();
			JsonObject result = JsonParser.parseString(server.post("action", "dolicense", "key", "K-123")).getAsJsonObject();
			assertFalse(result.get("success").getAsBoolean());
			assertTrue(result.get("msg").getAsString().startsWith("The license key is unknown or expired"));
			assertEquals(1, licenses.requests.size());
			assertTrue(licenses.requests.get(0).startsWith("key=K-123&cached=false"));

			// no key: not even asked
			JsonObject empty = JsonParser.parseString(server.post("action", "dolicense")).getAsJsonObject();
			assertEquals("Please enter a valid license key.", empty.get("msg").getAsString());
			assertEquals(1, licenses.requests.size());

			// demo mode: the tablet pages say so
			JsonObject login = JsonParser.parseString(server.get("action", "capilogin")).getAsJsonObject();
			assertFalse(login.get("licensed").getAsBoolean());
			JsonObject menu = JsonParser.parseString(server.get("action", "capisurveymainmenu", "survey", "demo")).getAsJsonObject();
			assertFalse(menu.get("licensed").getAsBoolean());
			// and a finished interview leaves no case data
			String page = server.get("action", "startsurvey", "survey", "demo", "idmode", "t");
			page = server.answer(server.answer(page, "cars", "2"), "media_2m", "1");
			assertTrue(server.answer(page, "opiniono", "fine").contains("qfinishcode"));
			assertFalse(String.join(" ", server.home.resolve("surveys/demo").toFile().list()).contains(".dat"));
		}
	}
}
