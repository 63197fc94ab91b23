package de.jalvivan.q.webcati;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import quabedex.html.server.TestServer;

/** J17: the WebCATI front end's JSON API (client=webcati). */
class WebCatiJobTest {

	private static final String LOGIN = "\"company\":\"demo\",\"name\":\"admin\",\"password\":\"admin\"";

	private static JsonObject call(TestServer server, String action, String frame) {
		return JsonParser.parseString(server.postBody("application/json", frame, "client", "webcati", "action", action))
				.getAsJsonObject();
	}

	@Test
	void quotasInterviewsAndScreens() throws Exception {
		try (TestServer server = new TestServer()) {
			assertFalse(call(server, "auth", "{\"company\":\"demo\",\"name\":\"admin\",\"password\":\"no\"}").get("success").getAsBoolean());
			assertTrue(call(server, "auth", "{" + LOGIN + "}").get("success").getAsBoolean());
			assertEquals("demo", call(server, "getsurveylist", "{" + LOGIN + "}").getAsJsonArray("data").get(0)
					.getAsJsonObject().get("name").getAsString());

			server.login();
			server.post("action", "uploadquota", "survey", "demo", "filecontent", "young 10 \"under 30\"\nold 20 \"30 and over\"\nall 5");
			JsonObject quotas = call(server, "getquota", "{" + LOGIN + ",\"survey\":\"demo\",\"query\":\"30\",\"limit\":1,\"page\":2}");
			assertEquals(2, quotas.get("total").getAsInt());
			assertEquals("old", quotas.getAsJsonArray("data").get(0).getAsJsonObject().get("name").getAsString());
			JsonArray changed = call(server, "changequota",
					"{" + LOGIN + ",\"survey\":\"demo\",\"data\":[{\"name\":\"young\",\"target\":12},{\"name\":\"old\",\"target\":20}]}")
					.getAsJsonArray("data");
			assertEquals(1, changed.size());
			assertEquals(12, changed.get(0).getAsJsonObject().get("target").getAsInt());

			// an interview: running, then finished
			String page = server.get("action", "startsurvey", "survey", "demo", "idmode", "t");
			String lfd = TestServer.hidden(page, "lfd");
			JsonArray running = call(server, "getcurrentinterviews", "{" + LOGIN + "}").getAsJsonArray("data");
			assertEquals(lfd, running.get(0).getAsJsonObject().get("casenumber").getAsString());
			page = server.answer(page, "cars", "2");
			page = server.answer(page, "media_2m", "1");
			page = server.answer(page, "opiniono", "fine");

			// demo mode stores no case, so a finished interview can't be opened for editing
			JsonObject screens = call(server, "getscreenlist", "{" + LOGIN + ",\"survey\":\"demo\",\"caseid\":\"" + lfd + "\"}");
			assertEquals("Case not existing or in use.", screens.getAsJsonObject("error").get("errorText").getAsString());
		}
	}
}
