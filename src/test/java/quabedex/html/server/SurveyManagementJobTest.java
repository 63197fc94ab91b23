/*
 * Takes a survey through its management actions in one sequence on one server. It is created from
 * the standard model and retitled, then its reporting is cut down to the quota sheet, which
 * changes its menu. It is archived to a project file and removed, imported back from that file,
 * and refused a second import. Last, the demo survey's reset removes its log, and deleting s2
 * succeeds only with a valid login.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** Create a survey from the model, set its state and reporting, archive, import and delete it. */
class SurveyManagementJobTest {

	@Test
	void createConfigureArchiveImportDelete() throws Exception {
		try (TestServer server = new TestServer()) {
			server.login();
			// The model copies a script that defines q1 into the new survey.
			assertTrue(server.post("action", "createsurvey", "name", "s2", "title", "Second", "model", "standard")
					.contains("\"msg\":\"The survey was created.\",\"success\":true"));
			assertTrue(Files.readString(server.home.resolve("surveys/s2/text/skript.q")).contains("singleq q1;"));
			// The setstatus and reset calls differ in the names of their empty fields, setstatus
			// here against reset and sure below.
			assertTrue(server.post("action", "setsurveystatus", "survey", "s2", "setstatus", "", "status", "1", "title", "New title")
					.contains("\"msg\":\"Title and state saved\""));
			assertTrue(server.get("action", "admin", "survey", "s2").contains(">s2 (New title)</option>"));
			// the model survey has its statistics page
			assertTrue(server.get("action", "surveystats", "survey", "s2").contains("<td class=\"statsdesc\">Interviews started</td>"));

			// reporting: only the quota sheet stays in the menu
			assertTrue(server.post("action", "savereporting", "survey", "s2", "quota", "on").contains("Reporting settings saved."));
			assertTrue(server.get("action", "editreporting", "survey", "s2")
					.contains("[{\"type\":\"overview\",\"activated\":false},{\"type\":\"quota\",\"activated\":true},"));
			String menu = server.get("action", "admin", "survey", "s2");
			// With the overview off, the menu has the summary entry but no surveyoverview entry.
			assertTrue(menu.contains("showInFrame('qmenu', 'summary')") && !menu.contains("showInFrame('qmenu', 'surveyoverview')"));
			// The overview page still answers when called directly.
			assertTrue(server.get("action", "surveyoverview", "survey", "s2").contains("<h1>Survey overview (s2)</h1>"));

			// archived as a project file and removed; imported back from that file
			assertTrue(server.post("action", "archivesurvey", "survey", "s2").contains("successfully archived"));
			Path project = server.home.resolve("archive/s2/s2.qp");
			assertTrue(Files.exists(project));
			assertFalse(Files.exists(server.home.resolve("surveys/s2")));
			// The project file carries the title set above, which the import returns.
			assertTrue(server.postFile(Collections.singletonMap("action", "importsurvey"), "file-0", "s2.qp", Files.readAllBytes(project))
					.contains("\"title\":\"New title\",\"msg\":\"The survey was imported.\",\"success\":true"));
			assertTrue(Files.exists(server.home.resolve("surveys/s2/text/skript.q")));
			// Importing the same file a second time is refused, since s2 now exists again.
			assertTrue(server.postFile(Collections.singletonMap("action", "importsurvey"), "file-0", "s2.qp", Files.readAllBytes(project))
					.contains("A survey with this name already exists."));

			// reset clears the survey's log; deleting asks for the login again
			server.get("action", "startsurvey", "survey", "demo", "idmode", "t");
			assertTrue(Files.exists(server.home.resolve("surveys/demo/surveylog.lst")));
			assertTrue(server.post("action", "setsurveystatus", "survey", "demo", "reset", "", "sure", "").contains("\"msg\":\"Survey reset\""));
			assertFalse(Files.exists(server.home.resolve("surveys/demo/surveylog.lst")));
			// A wrong password cancels the delete and leaves the folder in place.
			assertTrue(server.post("action", "deletesurvey", "survey", "s2", "company", "demo", "name", "admin", "password", "x")
					.contains("cancelled because of an invalid login"));
			assertTrue(Files.exists(server.home.resolve("surveys/s2")));
			assertTrue(server.post("action", "deletesurvey", "survey", "s2", "company", "demo", "name", "admin", "password", "admin")
					.contains("The survey was successfully deleted."));
			assertFalse(Files.exists(server.home.resolve("surveys/s2")));
		}
	}
}
