/*
 * Runs the demo survey as a respondent through TestServer and checks the pages that come back. The
 * first test goes forward, back and forward again, switches to German in the middle and reaches
 * the end page; the second opens a stored case read-only by an encrypted key, then cancels a new
 * interview. Each answer is posted from the page before it, so the steps follow the survey's
 * order: car, then carcount only when car is 1, then media and opinion.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import quabedex.base.misc.LicenseCrypto;

/** The demo survey (install/surveys/demo) run through the servlet. */
class InterviewJobTest {

	/**
	 * Finds an input with this name and value whose tag contains checked after them; field and
	 * value go into the pattern unescaped, so any regex metacharacter in them changes the match.
	 */
	private static boolean checked(String page, String field, String value) {
		return Pattern.compile("<input[^>]*name=\"" + field + "\" value=\"" + value + "\"[^>]*checked").matcher(page).find();
	}

	@Test
	void demoRunsToItsEndPageInBothLanguages() throws Exception {
		try (TestServer server = new TestServer()) {
			String page = server.get("action", "startsurvey", "survey", "demo", "idmode", "t");
			// lfd is kept for changelang and for the survey log check at the end.
			String lfd = TestServer.hidden(page, "lfd");
			assertEquals("car", TestServer.hidden(page, "qname"));
			// Sending the first screen with no answer keeps it and adds the error text.
			page = server.answer(page);
			assertEquals("car", TestServer.hidden(page, "qname"));
			assertTrue(page.contains("<div class=\"qerror\">Please answer this question.</div>"), page);
			page = server.answer(page, "cars", "1");
			assertEquals("carcount", TestServer.hidden(page, "qname"));
			// With car 1, the filter lets carcount follow before media.
			page = server.answer(page, "carcount_1n", "3");
			assertEquals("media", TestServer.hidden(page, "qname"));

			// back shows the answers given before, for the numeric and the single question
			page = server.answer(page, "qback", "Back");
			// Two backs from media reach carcount and then car, and each shows its earlier answer.
			assertTrue(page.contains("name=carcount_1n value=\"3\""), page);
			page = server.answer(page, "qback", "Back");
			assertTrue(checked(page, "cars", "1") && !checked(page, "cars", "2"), page);
			// back on the first screen shows it again
			page = server.answer(page, "qback", "Back");
			// On the first screen, back redraws car with answer 1 still checked.
			assertTrue(checked(page, "cars", "1") && !checked(page, "cars", "2"), page);
			// the filter car eq 1 skips carcount
			page = server.answer(page, "cars", "2");
			// Changing car to 2 jumps past carcount straight to media.
			assertEquals("media", TestServer.hidden(page, "qname"));

			// changelang switches the running case, named by lfd and respid, to de.lrs and redraws
			// the current screen with German texts and buttons.
			page = server.get("action", "changelang", "file", "de.lrs", "survey", "demo", "lfd", lfd, "respid", "test");
			assertTrue(page.contains("Welche Medien nutzen Sie?") && page.contains("value=\"Weiter\"") && page.contains("value=\"Zur\u00fcck\""), page);
			page = server.answer(page);
			assertTrue(page.contains("Bitte beantworten Sie diese Frage."), page);
			page = server.answer(page, "media_1m", "1", "media_3m", "3");
			assertEquals("opinion", TestServer.hidden(page, "qname"));
			page = server.answer(page, "qback", "Zur\u00fcck");
			// Back from opinion shows media with 1 and 3 checked and 2 unchecked.
			assertTrue(checked(page, "media_1m", "1") && checked(page, "media_3m", "3") && !checked(page, "media_2m", "2"), page);
			// The media screen is answered again, since back undid that step.
			page = server.answer(page, "media_1m", "1", "media_3m", "3");
			page = server.answer(page, "opiniono", "fine");

			// the end page: finished.msg in template.html, whose chunks without a key (question text, progress) are left out
			assertTrue(page.contains("Thank you for taking part in this survey."), page);
			assertFalse(page.contains("qtextwrap") || page.contains("<progress"), page);
			// After the end, no interview counts as running.
			assertTrue(server.get("action", "getstatus").contains("interviews_current=0"));
			List<String> log = Files.readAllLines(server.home.resolve("surveys/demo/surveylog.lst"));
			// The log line starts with the respid and the lfd and ends with finish 1 opinion.
			assertTrue(log.stream().anyMatch(l -> l.startsWith("test " + lfd + " ") && l.endsWith(" finish 1 opinion")), log.toString());
			// the server runs in demo mode (no licence): the case's data file is written only under a licence
			try (Stream<java.nio.file.Path> files = Files.list(server.home.resolve("surveys/demo"))) {
				// The try closes the Files.list stream, which holds the directory open.
				assertFalse(files.anyMatch(f -> f.getFileName().toString().endsWith(".dat")));
			}
		}
	}

	@Test
	void storedCaseOpensReadOnlyAndCancelEnds() throws Exception {
		try (TestServer server = new TestServer()) {
			// A completed case 7 with media 2 4 m m, so the read-only media screen checks 2 and 4
			// and leaves 1 unchecked.
			Files.write(server.home.resolve("surveys/demo/demo#test#7#20240101#cmpl.dat"), Arrays.asList("\"info\"",
					"\"startDate\" \"01.01.2024/10:00:00\"", "\"endDate\" \"01.01.2024/10:05:00\"", "\"surveyname\" \"demo\"", "\"respID\" \"test\"", "\"id\" \"7\"", "\"current\" \"opinion\"",
					"\"currentPath\" \"main opinion\"", "\"defines\" \"\"", "\"completed\" \"true\"", "\"variables\"",
					"\"car\" \"1\"", "\"carcount\" \"4\"", "\"media\" \"2 4 m m\"", "\"opinion\" \"good\"", "\"pbar\"",
					"\"pbar1\" (4)", "\"pbar2\" ((2)(2)(2)(1))"), StandardCharsets.UTF_8);
			// the case key of a read-only link (printcase builds the same)
			String page = server.get("action", "startreadonly", "survey", "demo", "lfd", LicenseCrypto.encryptPair("7", "demo"),
					"atscreen", "media");
			assertEquals("media", TestServer.hidden(page, "qname"));
			assertTrue(checked(page, "media_2m", "2") && checked(page, "media_4m", "4") && !checked(page, "media_1m", "1"), page);
			// not by its plain case number
			assertEquals("Invalid request: invalid lfd.", server.get("action", "startreadonly", "survey", "demo", "lfd", "7").trim());

			// A new interview, separate from the read-only case.
			page = server.get("action", "startsurvey", "survey", "demo", "idmode", "t");
			String lfd = TestServer.hidden(page, "lfd");
			// Cancel ends the interview with the same end page as a finished one.
			page = server.answer(page, "qcancel", "Cancel");
			assertTrue(page.contains("Thank you for taking part in this survey."), page);
			// After cancel, the registry no longer finds a view for this lfd.
			assertNull(server.surveyServer().getQviewRegistry().findAndRename("demo", lfd, null));

			server.login();
			// After login, the progress of job1 is asked for, and the answer shows 100 percent.
			assertTrue(server.get("action", "progress", "id", "job1").contains("\"percent\":100"));
		}
	}
}
