/*
 * Calls the mail dispatcher's JSON actions through TestServer.call, with the login fields in each
 * body. The test refuses a wrong password, lists demo as an active survey, and reads ID states
 * from a respo.lst written beforehand.
 */
package de.jalvivan.q.maildispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import quabedex.html.server.TestServer;

/** The mail dispatcher's JSON API (client=emaildispatcher). */
class MailDispatcherJobTest {

	private static final String LOGIN = "\"company\":\"demo\",\"name\":\"admin\",\"password\":\"admin\"";

	@Test
	void surveyListAndIdStates() throws Exception {
		try (TestServer server = new TestServer()) {
			// Each line holds an ID and its state; b2's trailing number does not show up in the
			// answer, which carries only the state word.
			Files.write(server.home.resolve("surveys/demo/respo.lst"), "a1 fresh\nb2 finished 7\n".getBytes(StandardCharsets.UTF_8));

			// a wrong password and no session yet: refused
			JsonObject refused = server.call("emaildispatcher", "getsurveylist", "{\"company\":\"demo\",\"name\":\"admin\",\"password\":\"x\"}");
			assertFalse(refused.get("success").getAsBoolean());

			// The action name is also accepted in mixed case.
			JsonObject list = server.call("emaildispatcher", "GetSurveyList", "{" + LOGIN + "}");
			assertTrue(list.get("success").getAsBoolean());
			JsonObject demo = list.getAsJsonArray("data").get(0).getAsJsonObject();
			assertEquals("demo", demo.get("name").getAsString());
			assertTrue(demo.get("active").getAsBoolean());

			JsonObject states = server.call("emaildispatcher", "getidstates", "{" + LOGIN + ",\"survey\":\"demo\",\"ids\":[\"a1\",\"b2\",\"zz\"]}");
			JsonObject data = states.getAsJsonObject("data");
			assertEquals("fresh", data.get("a1").getAsString());
			assertEquals("finished", data.get("b2").getAsString());
			// An ID missing from the file gets no entry at all rather than an empty state.
			assertFalse(data.has("zz"));

			// sendmail with nothing but the login answers success false.
			assertFalse(server.call("emaildispatcher", "sendmail", "{" + LOGIN + "}").get("success").getAsBoolean());
		}
	}
}
