/*
 * Exercises the case-data admin actions on a TestServer. One test uploads a case and walks it
 * through view, edit, export, download, observation of a live interview and deletion; the other
 * fills a database table from a survey script and exports it. Later steps depend on earlier ones:
 * data downloads need the column map and rebuilt base files, and the second open-text export needs
 * the tag the first one returned. The database test drops the database it created in its finally
 * block, even when an assertion fails.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** A survey's case data: list, view, edit, export, download, rebuild, observe and delete. */
class CaseDataJobTest {

	@Test
	void editExportObserveAndDeleteCases() throws Exception {
		try (TestServer server = new TestServer()) {
			server.login();
			// uploadCase returns the server's verdict on the case; media holds four values, two of
			// them m.
			assertEquals("valid", server.uploadCase("demo", "7", "car", "1", "carcount.1", "2", "media", "2 4 m m", "opinion", "tablet case"));
			String page = server.get("action", "editnative", "survey", "demo");
			// The native list names the case by its respondent id r7, not by its case number 7.
			assertTrue(page.contains("\"respid\":\"r7\""), page);
			page = server.get("action", "editcase", "survey", "demo", "lfd", "7");
			assertTrue(page.contains("\"opinion\":\"tablet case\""), page);
			// savevariable changes one variable of the stored case; the next editcase read
			// confirms it.
			assertTrue(server.post("action", "savevariable", "survey", "demo", "lfd", "7", "name", "opinion", "value", "edited")
					.contains("\"msg\":\"The variable was saved.\""));
			assertTrue(server.get("action", "editcase", "survey", "demo", "lfd", "7").contains("\"opinion\":\"edited\""));

			// exports are made from the base files, which need the column map
			assertTrue(server.get("action", "downloaddata", "survey", "demo", "format", "CSVGTC").contains("Please create a valid column ascii mapping"));
			// The column map has to exist before rebuilddata, and the rebuilt base files before
			// any data download.
			server.get("action", "rebuildcolmap", "survey", "demo");
			page = server.get("action", "rebuilddata", "survey", "demo");
			// One completed case and an empty error log show that the rebuild read the uploaded
			// file.
			assertTrue(page.contains("\"numCompleted\":1,") && page.contains("\"errLog\":[]"), page);
			String csv = SurveyFilesJobTest.download(server, server.get("action", "downloaddata", "survey", "demo", "format", "CSVGTC"));
			// Worked example: car 1, carcount 2, media 2 4 m m and the edited opinion give
			// ;1;2;2;4;;;"edited"; so each m becomes an empty field.
			assertTrue(csv.contains(";\"r7\";") && csv.contains(";1;2;2;4;;;\"edited\";"), csv);
			assertTrue(SurveyFilesJobTest.download(server, server.get("action", "downloaddata", "survey", "demo", "format", "ASCII"))
					.contains(" r7 "));
			// open texts: remembered exports are left out later
			page = server.get("action", "exportopenmedia", "survey", "demo", "format", "CSV", "remember", "", "description", "batch1");
			// Exporting with remember and a description makes the page list a tag under exportTags
			// that ends in that description.
			assertTrue(SurveyFilesJobTest.download(server, page).contains("7;\"edited\";"));
			// The tag text before batch1 is not fixed, so it is captured from the page instead of
			// being built.
			Matcher tag = Pattern.compile("\"exportTags\":\\[\"([^\"]+ batch1)\"\\]").matcher(page);
			assertTrue(tag.find(), page);
			// Excluding that tag leaves case 7 out of the second export.
			assertFalse(SurveyFilesJobTest.download(server, server.get("action", "exportopenmedia", "survey", "demo", "format", "CSV",
					"exclude", tag.group(1))).contains("7;\"edited\";"));
			// downloads are served only from the download folder
			assertFalse(server.get("action", "downloadfile", "filename", "../config/users.lst").contains("password="));

			// a running interview can be watched
			String screen = server.get("action", "startsurvey", "survey", "demo", "idmode", "t");
			// A new interview, separate from case 7, gets its own lfd, which the observer requests
			// name.
			String lfd = TestServer.hidden(screen, "lfd");
			server.answer(screen, "cars", "1");
			// Without last, the observer shows the screen after the answered one (carcount); with
			// last, it shows the answered cars screen with choice 1 checked.
			assertTrue(server.get("action", "getobserverdata", "survey", "demo", "lfd", lfd).contains("name=carcount_1n"));
			assertTrue(server.get("action", "getobserverdata", "survey", "demo", "lfd", lfd, "last", "").contains("name=\"cars\" value=\"1\" id='b_id_car1' checked"));
			// An unknown lfd gets this fixed text rather than a page.
			assertEquals("CASE DOESN'T EXIST", server.get("action", "getobserverdata", "survey", "demo", "lfd", "999"));

			// Deleting the only case leaves an empty datasets object and moves its data file into
			// deleted/.
			assertTrue(server.post("action", "deletecase", "survey", "demo", "lfd", "7").contains("\"datasets\":{}"));
			assertTrue(Files.exists(server.home.resolve("surveys/demo/deleted/demo#r7#7#20240101#cmpl.dat")));
		}
	}

	/** exportdbtable: the table a script's databaseconnection fills (a PostgreSQL database named after the survey). */
	@Test
	void exportDatabaseTable() throws Exception {
		try (TestServer server = new TestServer()) {
			server.login();
			// The survey is created and its status set before its script is replaced and an
			// interview is started.
			server.post("action", "createsurvey", "name", "atestdb", "title", "DB", "model", "standard");
			server.post("action", "setsurveystatus", "survey", "atestdb", "setstatus", "", "status", "1", "title", "DB");
			// The script's databaseconnection db1 names table answers with car and opinion, and
			// cmplactionblock inserts the case once the interview completes.
			Files.writeString(server.home.resolve("surveys/atestdb/text/skript.q"),
					"databaseconnection db1 = (\"answers\", (car opinion));\nsingleq car;\ntext = \"Car?\";\nlabels = 1 \"yes\" 2 \"no\";\n"
							+ "openq opinion;\ntext = \"Opinion?\";\ncmplactionblock = { todb(db1, \"@insert(_caseid)\"); };\n"
							+ "block main = (car opinion);\n");
			String page = server.get("action", "startsurvey", "survey", "atestdb", "idmode", "t");
			String lfd = TestServer.hidden(page, "lfd");
			// Answering car and then opinion completes the interview, which runs the insert.
			server.answer(server.answer(page, "cars", "1"), "opiniono", "from the db");

			page = server.get("action", "exportdbtable", "survey", "atestdb", "connection", "1", "table", "answers");
			// The page lists the tables known for connection 1, here only answers.
			assertTrue(page.contains("\"dbTables\":{\"1\":[\"answers\"]}"), page);
			String csv = SurveyFilesJobTest.download(server, page);
			// Both @id and @sys_caseid hold the lfd; car is a bare number and @opinion a quoted
			// text.
			assertTrue(csv.contains("@id;@sys_caseid;car;@opinion;") && csv.contains("\"" + lfd + "\";\"" + lfd + "\";1;\"from the db\";"), csv);
			// A table the connection does not have gives an error-log entry instead of a file.
			assertTrue(server.get("action", "exportdbtable", "survey", "atestdb", "connection", "1", "table", "other")
					.contains("\"errLog\":[\"DB table not found.\"]"));
		} finally {
			// The database has the survey's name; WITH (FORCE) ends open sessions so that the drop
			// is not blocked by a connection the server still holds.
			try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres")) {
				db.createStatement().executeUpdate("DROP DATABASE IF EXISTS atestdb WITH (FORCE)");
			}
		}
	}
}
