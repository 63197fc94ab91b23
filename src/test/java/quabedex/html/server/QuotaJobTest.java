package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Quotas of a survey, counted by a finished interview and managed by the administrator. */
class QuotaJobTest {

	/** "current/target" of the quota in a quota table, or null when the table doesn't list it. */
	private static String row(String page, String quota) {
		// Skips the description cell and captures the next two cells as current and target. The
		// quota name goes into the regex unescaped, so it must hold no regex metacharacters.
		Matcher m = Pattern.compile("quotaid\">" + quota + "</td>\\s*<td[^>]*>[^<]*</td>\\s*<td[^>]*>(\\d+)</td>\\s*<td[^>]*>(\\d+)</td>")
				.matcher(page);
		return m.find() ? m.group(1) + "/" + m.group(2) : null;
	}

	@Test
	void quotaCountedByInterviewAndManaged() throws Exception {
		try (TestServer server = new TestServer()) {
			Path survey = server.home.resolve("surveys/demo");
			// The appended script lines define both quota conditions on the variable car, so one
			// finished interview can meet at most one of them.
			Files.writeString(survey.resolve("text/skript.q"),
					"\nquotavar carowners = car eq 1;\nquotavar nocar = car eq 2;\nquotawritecondition = true;\n",
					StandardOpenOption.APPEND);
			server.login();
			assertTrue(server.get("action", "addquota", "survey", "demo").contains("value=\"uploadquota\""));
			assertTrue(server.get("action", "showquota", "survey", "demo").contains("No quota information available"));
			// a line of five tokens refuses the whole upload
			assertFalse(server.post("action", "uploadquota", "survey", "demo", "filecontent", "ok 1\na 1 \"x\" \"admin\" 5")
					.contains("quotaid"));
			// The fourth token names the user who sees the quota. nocar names none, so the summary
			// further down leaves it out.
			String table = server.post("action", "uploadquota", "survey", "demo", "filecontent",
					"carowners 5 \"Car owners\" \"admin\"\nnocar 3");
			assertEquals("0/5", row(table, "carowners"));
			assertEquals("0/3", row(table, "nocar"));
			// without quotagroups.lst the summary holds one group "default" of the quotas the user sees
			assertTrue(server.get("action", "getjson", "survey", "demo", "document", "quotasummary").replaceAll("\\s+", " ")
					.contains("\"name\": \"default\", \"title\": \"default\", \"hint\": \"default\", \"entries\": [ { \"label\": \"carowners\""));

			String page = server.get("action", "startsurvey", "survey", "demo", "idmode", "t");
			page = server.answer(page, "cars", "1");
			page = server.answer(page, "carcount_1n", "2");
			page = server.answer(page, "media_1m", "1");
			page = server.answer(page, "opiniono", "fine");
			assertTrue(page.contains("qfinishcode"));
			table = server.get("action", "showquota", "survey", "demo");
			// The finished interview meets only the carowners condition: carowners goes from 0/5
			// to 1/5, and nocar stays at 0/3.
			assertEquals("1/5 0/3", row(table, "carowners") + " " + row(table, "nocar"));

			// the summary lists the quotas whose qsr line names the user
			String summary = server.get("action", "adminmenu", "survey", "demo", "summary", "");
			assertEquals("1/5", row(summary, "carowners"));
			assertNull(row(summary, "nocar"));
			assertTrue(server.get("action", "quotamenu", "survey", "demo")
					.contains("\"quotas\":[{\"name\":\"carowners\",\"desc\":\"Car owners\",\"current\":1,\"target\":5"));
			assertTrue(server.post("action", "editquota", "survey", "demo", "num", "2", "var1", "carowners", "edit", "")
					.contains("\"quotas\":[{\"name\":\"carowners\",\"desc\":\"Car owners\",\"current\":1,\"target\":5"));
			table = server.post("action", "changequota", "survey", "demo", "carowners", "7", "carowners_qd_desc", "Owners");
			assertEquals("1/7", row(table, "carowners"));
			assertTrue(table.contains(">Owners</td>"));
			// A delete takes effect only together with confirm.
			table = server.post("action", "editquota", "survey", "demo", "num", "2", "var2", "nocar", "delete", "", "confirm", "yes");
			assertNull(row(table, "nocar"));

			// the recount reads the stored cases: this demo mode server stores none
			assertEquals("0/7", row(server.post("action", "countquota", "survey", "demo"), "carowners"));
			assertEquals("carowners 0 7", Files.readString(survey.resolve("quotavars.lst")).trim());
		}
	}
}
