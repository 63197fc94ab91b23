/*
 * Runs two servers in one test: the target's demo survey folder is deleted so that it can receive
 * one, and the sender's server.lst names the target's URL. sendsurvey works in three steps: with
 * no target it lists the servers, with a target it prepares the transfer, and with mode upload and
 * the chosen checkboxes it sends. The second test checks that clientrequest answers in plain-text
 * lines ending in "valid" only when the client's login is given, and answers with an empty body
 * when the password is wrong.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** A survey is sent to another server (a second instance, named in server.lst), which answers clientrequest. */
class SendSurveyJobTest {

	@Test
	void sendSurveyToAnotherServer() throws Exception {
		try (TestServer target = new TestServer(); TestServer server = new TestServer()) {
			try (Stream<Path> paths = Files.walk(target.home.resolve("surveys/demo"))) {
				// Reverse order deletes each file before its folder, since File.delete does not
				// remove a folder that still has entries.
				paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
			Files.write(server.config.resolve("server.lst"), (target.url() + "\n").getBytes(StandardCharsets.UTF_8));
			server.login();
			// A stored case gives the transfer a data file that the chosen options must leave
			// behind.
			assertEquals("valid", server.uploadCase("demo", "9", "cars", "1"));

			assertTrue(server.post("action", "sendsurvey", "survey", "demo").contains("<option>" + target.url() + "</option>"));
			assertTrue(server.post("action", "sendsurvey", "survey", "demo", "target", target.url()).contains("Survey transfer ready..."));
			String sent = server.post("action", "sendsurvey", "survey", "demo", "target", target.url(), "mode", "upload",
					"cb_textfolder", "on", "cb_configs", "on", "cb_mediafolder", "on");
			assertTrue(sent.contains("The survey was successfully transferred"), sent);
			// The script on the target must match the sender's byte for byte, read as text.
			assertEquals(Files.readString(server.home.resolve("surveys/demo/text/skript.q")),
					Files.readString(target.home.resolve("surveys/demo/text/skript.q")));
			// "Media folder" without "Datasets": no case comes along
			assertFalse(Files.exists(target.home.resolve("surveys/demo/demo#r9#9#20240101#cmpl.dat")));

			// the target now runs it: no second transfer
			assertTrue(server.post("action", "sendsurvey", "survey", "demo", "target", target.url())
					.contains("not possible as long as the selected survey is active on the target system"));
		}
	}

	@Test
	void clientRequestsNeedTheClientsLogin() throws Exception {
		try (TestServer server = new TestServer()) {
			String[] login = { "action", "clientrequest", "company", "demo", "clientname", "admin", "clientpass", "admin" };
			// In both list answers the first line counts the lines that follow before "valid": 1
			// for the single survey demo here, 2 for the quota's two lines below.
			assertEquals("1\ndemo\nvalid\n", server.post(TestServer.concat(login, "action2", "getsurveylist")));
			server.login();
			server.post("action", "uploadquota", "survey", "demo", "filecontent", "young 10 \"under 30\"");
			// The uploaded quota line "young 10 "under 30"" comes back as "young 0 10" and its
			// label "under 30".
			assertEquals("2\nyoung 0 10\nunder 30\nvalid\n", server.post(TestServer.concat(login, "action2", "getquotalist", "survey", "demo")));
			assertEquals("SURVEY_ACTIVE\nvalid\n", server.post(TestServer.concat(login, "action2", "requestsurveyupload", "survey", "demo")));
			// A wrong client password gives an empty body, not an error page.
			assertEquals("", server.post("action", "clientrequest", "company", "demo", "clientname", "admin", "clientpass", "no",
					"action2", "getsurveylist"));
		}
	}
}
