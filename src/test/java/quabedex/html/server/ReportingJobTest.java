/*
 * Drives the reporting actions end to end on the demo survey, each step building on the state the
 * previous one left. Two interviews, one answered to the end, feed the statistics page and its
 * JSON form. Two uploaded cases then feed the surveydata JSON and the GTC tables, which need the
 * column map and var.inc rebuilt and a tab file uploaded before gtctables runs. A second tab file,
 * once assigned to the login, replaces the first as the one run, and a broken version of it brings
 * up the tabulator's error report.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Statistics, JSON reports, the native data and the GTC tables (stubs/bin/gtc stands in for the tabulator). */
class ReportingJobTest {

	/**
	 * The label is matched as the cell just before a statsabsolute cell, with any whitespace
	 * between the two cells; the result is null when no row matches, so assertEquals then fails
	 * with null instead of throwing.
	 */
	private static String stat(String page, String label) {
		java.util.regex.Matcher m = java.util.regex.Pattern
				.compile("statsdesc\">" + label + "</td>\\s*<td class=\"statsabsolute\">(\\d+)</td>").matcher(page);
		return m.find() ? m.group(1) : null;
	}

	@Test
	void statisticsJsonAndTables() throws Exception {
		try (TestServer server = new TestServer("gtcApp=" + Paths.get("stubs/bin/gtc").toAbsolutePath())) {
			// Deleting the log first makes the counts below start from this test's own interviews.
			Files.deleteIfExists(server.home.resolve("surveys/demo/surveylog.lst"));
			server.login();
			String page = server.get("action", "startsurvey", "survey", "demo", "idmode", "t");
			// Each answer posts the page returned by the previous one, so the three answers go in
			// on the survey's pages in order and finish the first interview.
			server.answer(server.answer(server.answer(page, "cars", "2"), "media_1m", "1"), "opiniono", "fine");
			server.get("action", "startsurvey", "survey", "demo", "idmode", "t");
			String stats = server.get("action", "surveystats", "survey", "demo");
			// Two starts, only the first answered to the end: started 2, running 1, completed 1.
			assertEquals("2", stat(stats, "Interviews started"));
			assertEquals("1", stat(stats, "Interviews running"));
			assertEquals("1", stat(stats, "Interviews completed"));
			assertEquals("1", stat(stats, "opinion"));
			assertTrue(server.get("action", "getjson", "survey", "demo", "document", "surveystats")
					.contains("{ \"key\": \"total\", \"label\": \"Interviews started\", \"abs\": 2, \"prz\": 100.0 },"));
			assertTrue(server.get("action", "getjson", "survey", "demo", "document", "surveycontent")
					.contains("\"questionText\": \"Do you own a car?\""));

			// tables of the cases' data
			server.uploadCase("demo", "7", "car", "1", "media", "2 4 m m", "opinion", "a");
			// Two cases with lfd 7 and 8; requesting datafile 8 must return that case's opinion
			// "b".
			server.uploadCase("demo", "8", "car", "2", "media", "4 m m m", "opinion", "b");
			assertTrue(server.get("action", "getjson", "survey", "demo", "document", "surveydata", "datafile", "8")
					.contains("\"text\": \"b\""));
			// Both tab files below include var_tabs.inc, so the column map and var.inc are rebuilt
			// from the script before any table is run.
			server.get("action", "rebuildcolmap", "survey", "demo");
			server.get("action", "rebuildvarinc", "survey", "demo");
			Map<String, String> upload = Map.of("action", "gtcfileupload", "survey", "demo");
			server.postFile(upload, "file-0", "a.tab", "#include var_tabs.inc\nhtml = tables;\ntable = car;\ntable = media;\n".getBytes());
			// As the two tab files here show, a result key is the left side of the output line
			// with its spaces dropped: "html" here, "exceloutashtml" for "excelout as html".
			assertTrue(server.get("action", "gtctables", "survey", "demo").contains("\"err\":[],\"results\":[\"html\"]"));
			String tables = server.get("action", "showgtctable", "survey", "demo", "tabletype", "html");
			assertTrue(tables.contains("<p>Cases: 2</p>"), tables);
			// Case 7 has media "2 4 m m" and case 8 has "4 m m m": code 2 occurs once and code 4
			// twice, giving n 1 and 2.
			assertTrue(tables.contains("<th>media</th><th>n</th></tr>\n<tr><td>2</td><td>1</td></tr>\n<tr><td>4</td><td>2</td></tr>\n</table>"), tables);

			// the tab file assigned to the login is the one listed and run
			server.postFile(upload, "file-0", "b.tab", "#include var_tabs.inc\nexcelout as html = xl;\ntable = car;\n".getBytes());
			// Assigning b.tab to the login makes it the tab file that gtctables runs next, in
			// place of a.tab.
			assertTrue(server.post("action", "savegtctableassign", "survey", "demo", "tab_admin", "b.tab").contains("\"tabFilename\":\"b.tab\",\"tabExists\":true"));
			assertTrue(server.get("action", "gtctables", "survey", "demo").contains("\"results\":[\"exceloutashtml\"]"));
			// The Excel output starts with "PK", the ZIP signature.
			assertTrue(server.get("action", "showgtctable", "survey", "demo", "tabletype", "exceloutashtml").startsWith("PK"));

			// the tabulator's errors are shown
			server.postFile(upload, "file-0", "b.tab", "#include var_tabs.inc\nhtml = t;\ntable = nosuch;\n".getBytes());
			String errors = server.get("action", "showgtctable", "survey", "demo", "tabletype", "html");
			assertTrue(errors.contains("GTC error report") && errors.contains("table variable nosuch is not defined"), errors);
		}
	}
}
