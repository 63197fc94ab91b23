/*
 * Tests the admin status page and the session timeout against running interviews. The first test
 * starts and answers one interview, finds it on the activity page by its lfd, and freezes it.
 * After that the page lists no interviews, getstatus counts none, and the survey log holds a
 * cancel line for it. The second test lets a started interview sit idle past a one-second limit
 * and polls getstatus until the count drops.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The server activity page, freezing interviews, and the session timeout. */
class ServerStateJobTest {

	@Test
	void activityPageListsAndFreezesInterviews() throws Exception {
		try (TestServer server = new TestServer()) {
			String page = server.get("action", "startsurvey", "survey", "demo", "idmode", "t");
			// The lfd read from the page's hidden field identifies the interview; the checkbox
			// value on the activity page is the survey name and lfd joined by a space.
			String lfd = TestServer.hidden(page, "lfd");
			server.answer(page, "cars", "1");
			server.login();
			String status = server.get("action", "adminmenu", "status", "");
			assertTrue(status.contains("name=\"cb_interviews\" value=\"demo " + lfd + "\"") && status.contains("<td>carcount</td>")
					&& status.contains("style='width:50%;'"), status);

			assertTrue(server.post("action", "freezeinterviews", "cb_interviews", "demo " + lfd).contains("1 interview(s) frozen"));
			assertFalse(server.get("action", "adminmenu", "status", "").contains("cb_interviews\" value="));
			assertTrue(server.get("action", "getstatus").contains("interviews_current=0"));
			// The frozen interview's log line begins with "test" and its lfd and ends with the
			// cancel entry at its last question.
			assertTrue(Files.readAllLines(server.home.resolve("surveys/demo/surveylog.lst")).stream()
					.anyMatch(l -> l.startsWith("test " + lfd + " ") && l.endsWith(" cancel 0 carcount")));
		}
	}

	@Test
	void idleInterviewTimesOut() throws Exception {
		// One-second idle limit and one-second check interval keep the wait short.
		try (TestServer server = new TestServer("maxIdleSeconds=1", "timeOutCheckInterval=1")) {
			server.get("action", "startsurvey", "survey", "demo", "idmode", "t");
			String status = server.get("action", "getstatus");
			assertTrue(status.contains("interviews_current=1"), status);
			// Polls every 100 ms for at most 50 rounds, about 5 seconds, until the interview is
			// gone; the 1200 ms sleep after that adds more than one check interval before the
			// final assertion.
			for (int i = 0; i < 50 && status.contains("interviews_current=1"); i++) {
				Thread.sleep(100);
				status = server.get("action", "getstatus");
			}
			Thread.sleep(1200);
			status = server.get("action", "getstatus");
			assertTrue(status.contains("interviews_current=0"), status);
		}
	}
}
