/*
 * Runs two tests of the webcati JSON actions. The first checks login, the survey list, quota
 * search, paging and changes, and that a running interview cannot be opened for editing. The
 * second uses a stub CATI server: it patches the demo script so that one screen shows a prequota
 * count and the resume action calls the dialer. It then uploads a completed case whose header
 * names the stub, lists its screens, renders two of them and posts an edited answer back.
 */
package de.jalvivan.q.webcati;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import quabedex.html.server.TestServer;
import stubs.CatiServer;

/** The WebCATI front end's JSON API (client=webcati). */
class WebCatiJobTest {

	private static final String LOGIN = "\"company\":\"demo\",\"name\":\"admin\",\"password\":\"admin\"";

	@Test
	void quotasInterviewsAndScreens() throws Exception {
		try (TestServer server = new TestServer()) {
			assertFalse(server.call("webcati", "auth", "{\"company\":\"demo\",\"name\":\"admin\",\"password\":\"no\"}").get("success").getAsBoolean());
			assertTrue(server.call("webcati", "auth", "{" + LOGIN + "}").get("success").getAsBoolean());
			assertEquals("demo", server.call("webcati", "getsurveylist", "{" + LOGIN + "}").getAsJsonArray("data").get(0)
					.getAsJsonObject().get("name").getAsString());

			server.login();
			// Three quotas are uploaded; only young and old have a quoted description containing
			// 30.
			server.post("action", "uploadquota", "survey", "demo", "filecontent", "young 10 \"under 30\"\nold 20 \"30 and over\"\nall 5");
			// The query matches young and old by description, so total is 2; with limit 1, page 2
			// holds the second match, old, so pages count from 1.
			JsonObject quotas = server.call("webcati", "getquota", "{" + LOGIN + ",\"survey\":\"demo\",\"query\":\"30\",\"limit\":1,\"page\":2}");
			assertEquals(2, quotas.get("total").getAsInt());
			assertEquals("old", quotas.getAsJsonArray("data").get(0).getAsJsonObject().get("name").getAsString());
			// old is posted with the target it already has, so only young, changed to 12, comes
			// back.
			JsonArray changed = server.call("webcati", "changequota",
					"{" + LOGIN + ",\"survey\":\"demo\",\"data\":[{\"name\":\"young\",\"target\":12},{\"name\":\"old\",\"target\":20}]}")
					.getAsJsonArray("data");
			assertEquals(1, changed.size());
			assertEquals(12, changed.get(0).getAsJsonObject().get("target").getAsInt());

			// a running interview is listed, and can't be opened for editing
			String lfd = TestServer.hidden(server.get("action", "startsurvey", "survey", "demo", "idmode", "t"), "lfd");
			JsonArray running = server.call("webcati", "getcurrentinterviews", "{" + LOGIN + "}").getAsJsonArray("data");
			assertEquals(lfd, running.get(0).getAsJsonObject().get("casenumber").getAsString());
			JsonObject screens = server.call("webcati", "getscreenlist", "{" + LOGIN + ",\"survey\":\"demo\",\"caseid\":\"" + lfd + "\"}");
			assertEquals("Case not existing or in use.", screens.getAsJsonObject("error").get("errorText").getAsString());
		}
	}

	/**
	 * A case uploaded from a tablet, with its CATI header, is edited by phone: its screens, one screen as a form with
	 * the stored answers, the form posted back. Loading it runs the script's resume action, whose dialer call goes to
	 * the header's CATI server, and a prequota variable reads its count there.
	 */
	@Test
	void storedCaseEditedByPhoneReachesTheDialer() throws Exception {
		// The stub accepts the same customer, user and password that the server is given as
		// settings.
		try (CatiServer cati = new CatiServer("ACME", "agent", "secret");
				TestServer server = new TestServer("catiCust=ACME", "catiUser=agent", "catiPass=secret")) {
			// The stub holds the prequota region.north for study S1, whose count 3 appears on the
			// last screen below.
			cati.addPrequota("S1", "region", "north", 3, 10);
			Path script = server.home.resolve("surveys/demo/text/skript.q");
			// Replaces the last question's text with the prequota count and adds, before block
			// main, the prequotavar declaration and a resume action that calls the dialer with the
			// case id.
			Files.writeString(script, Files.readString(script).replace("What do you think of this survey?", "North: @insert(region.north)")
					.replace("block main", "prequotavar region.north;\nresumeactionblock = { dialerrecordon(\"case@insert(_caseid)\"); };\nblock main"));
			// The CATI header names the stub's URL together with customer, study, user, queue and
			// aqm ids, and the dialer call must carry those ids.
			assertEquals("valid", server.uploadCaseFile("demo#r7#7#20240101#cmpl.dat", "\"info\"", "\"startDate\" \"01.01.2024/10:00:00\"",
					"\"endDate\" \"01.01.2024/10:05:00\"", "\"respID\" \"r7\"", "\"id\" \"7\"", "\"current\" \"opinion\"", "\"defines\" \"\"",
					"\"saveDate\" \"20240101\"", "\"completed\" \"true\"", "\"catiHeader\" {\"catiServ\":\"" + cati.url()
							+ "\",\"customer\":\"ACME\",\"study\":\"S1\",\"userId\":\"u1\",\"queueId\":\"q1\",\"aqmId\":\"a1\"}",
					"\"variables\"", "\"_finished\" \"1\"", "\"car\" \"1\"", "\"carcount\" \"2\"", "\"media\" \"2 m m m\"", "\"opinion\" \"good\"",
					"\"pbar\"", "\"pbar1\" (4)", "\"pbar2\" ((1)(1)(1)(1))"));
			// The brace is left open, so each call appends its own fields and closes it.
			String frame = "{" + LOGIN + ",\"survey\":\"demo\",\"caseid\":\"7\"";

			// Loading the case for getscreenlist runs the resume action once, which gives one
			// dialer call with "case7", and reads the prequota count for the fourth screen.
			JsonArray screens = server.call("webcati", "getscreenlist", frame + "}").getAsJsonArray("data");
			assertEquals(4, screens.size());
			assertEquals("North: 3", screens.get(3).getAsJsonObject().get("text").getAsString());
			assertEquals(1, cati.calls.size());
			assertTrue(cati.calls.get(0).startsWith("DialerRecordOn {\"aqmID\":\"a1\",\"customerID\":\"ACME\",\"queueID\":\"q1\"")
					&& cati.calls.get(0).contains("case7"), cati.calls.toString());

			String page = server.postBody("application/json", frame + ",\"screen\":\"car\"}", "client", "webcati", "action", "getscreen");
			// The stored answer car=1 is rendered as the checked button.
			assertTrue(page.contains("name=\"cars\" value=\"1\" id='b_id_car1' checked"), page);
			page = server.postBody("application/json", frame + ",\"screen\":\"opinion\"}", "client", "webcati", "action", "getscreen");
			Map<String, String> form = TestServer.pageFields(page);
			assertEquals("postedit", form.get("action"));
			form.put("client", "webcati");
			// An empty answer is refused as unanswered; the form is posted as multipart with an
			// empty file-0.
			form.put("opiniono", "");
			assertTrue(server.postFile(form, "file-0", "", new byte[0]).contains("Please answer this question."));
			form.put("opiniono", "edited by phone");
			// After the success answer, the edited text is stored in the case file.
			assertTrue(server.postFile(form, "file-0", "", new byte[0]).contains("webcatiresponse = {\"success\":true};"));
			assertTrue(Files.readString(server.home.resolve("surveys/demo/demo#r7#7#20240101#cmpl.dat")).contains("\"opinion\" \"edited by phone\""));
		}
	}
}
