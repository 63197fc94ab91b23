/*
 * Works through the file and script actions of the demo survey in order, each on the state the
 * previous one left. A saved note is read back and deleted, a file in another encoding is read
 * through encoding.lst, and the script is checked, expanded and exported. The column map and
 * var.inc are then rebuilt, downloaded and uploaded, and a tab file is uploaded. download() links
 * the JSON answers that name a temporary file to the downloadfile action. The second test writes a
 * broken script and reads the check report.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The survey's files and script: file menu, read/write/delete, checks, expansions and exports. */
class SurveyFilesJobTest {

	/** The file a JSON page offers for download (fetched with action downloadfile). */
	static String download(TestServer server, String page) {
		// Takes the temporary file name from the page's JSON and fetches it; a page that names no
		// file fails with the page itself as the message.
		Matcher m = Pattern.compile("\"downloadTmpFile\":\"([^\"]+)\"").matcher(page);
		assertTrue(m.find(), page);
		return server.get("action", "downloadfile", "filename", m.group(1));
	}

	@Test
	void filesScriptAndExports() throws Exception {
		try (TestServer server = new TestServer()) {
			server.login();
			assertTrue(server.get("action", "filemenu", "survey", "demo")
					.contains("href=\"SurveyServlet?survey=demo&action=getfile&filename=skript.q\""));
			assertTrue(server.get("action", "getfile", "survey", "demo", "filename", "skript.q").contains("singleq car;"));
			// A file name that reaches out of the text folder with ".." yields an empty answer.
			assertTrue(server.get("action", "getfile", "survey", "demo", "filename", "../access.lst").isEmpty());
			server.post("action", "savefile", "survey", "demo", "filename", "note.txt", "filecontent", "hello", "save", "");
			assertEquals("hello", server.get("action", "getfile", "survey", "demo", "filename", "note.txt").trim());
			// a saved text is written in UTF-8; a file encoding.lst gives another encoding is read in that one
			server.post("action", "savefile", "survey", "demo", "filename", "note.txt", "filecontent", "Gr\u00fc\u00dfe", "save", "");
			assertEquals("Gr\u00fc\u00dfe", new String(Files.readAllBytes(server.home.resolve("surveys/demo/text/note.txt")), StandardCharsets.UTF_8).trim());
			// Written as ISO-8859-1 bytes, so reading it as UTF-8 would not give the umlauts back.
			Files.write(server.home.resolve("surveys/demo/text/old.txt"), "Gr\u00fc\u00dfe\n".getBytes(StandardCharsets.ISO_8859_1));
			// APPEND without CREATE needs encoding.lst to exist already in the installed demo
			// survey.
			Files.write(server.home.resolve("surveys/demo/text/encoding.lst"), "old.txt=ISO-8859-1\n".getBytes(), StandardOpenOption.APPEND);
			// Reads through the handler's resource access directly, not over HTTP, and takes the
			// first line.
			assertEquals("Gr\u00fc\u00dfe", server.surveyServer().getResourceAccess().loadField("demo", "old.txt").nextLine());
			// The delete branch is sent with both the delete and the confirm field.
			server.post("action", "savefile", "survey", "demo", "filename", "note.txt", "delete", "", "confirm", "");
			assertTrue(Files.notExists(server.home.resolve("surveys/demo/text/note.txt")));
			// the server has no desktop to open a file on
			assertTrue(server.get("action", "openfile", "survey", "demo", "location", "text", "filename", "skript.q")
					.contains("select the default application"));
			server.get("action", "startsurvey", "survey", "demo", "idmode", "t");
			// Starting an interview leaves the log ending with a start entry at lfd 0.
			assertTrue(server.get("action", "getlogfile", "survey", "demo").matches("(?s).* start 0 noq\\s*"));

			assertTrue(server.get("action", "checkskript2", "survey", "demo").contains("Script check finished successfully! (4 Screens)"));
			assertTrue(server.get("action", "expandskript", "survey", "demo").contains("block main = (car carcount media opinion);"));
			assertTrue(server.get("action", "createlrs", "survey", "demo").contains("car_qqtext Do you own a car?"));
			assertTrue(server.get("action", "exportjson", "survey", "demo").contains("{\"name\":\"car\",\"text\":\"Do you own a car?\",\"type\":\"singleq\""));
			// The exported survey is a ZIP, starting with "PK".
			assertTrue(download(server, server.get("action", "exportsurvey", "survey", "demo")).startsWith("PK"));

			// column map and var.inc: built from the script, downloaded, uploaded
			assertTrue(server.get("action", "rebuildcolmap", "survey", "demo").contains("\"car 532 1 1 0 s\",\"carcount.1 533 2 1 #0 s\""));
			String colmap = download(server, server.get("action", "downloadcolmap", "survey", "demo"));
			assertTrue(server.postFile(Map.of("action", "uploadcolmap", "survey", "demo"), "file-0", "colmap.lst",
					colmap.replace("opinion open", "opinion 540 20 1 text t").getBytes()).contains("\"opinion 540 20 1 text t\""));
			assertTrue(server.get("action", "editcolmap", "survey", "demo").contains("\"opinion 540 20 1 text t\""));
			String varinc = server.get("action", "rebuildvarinc", "survey", "demo");
			assertTrue(varinc.contains("\"SingleQ car \\u003d 532 1;\""));
			assertTrue(varinc.contains("#carcount(\\\"carcount.1\\\" \\\"cars\\\" 533 2)\""));
			// The downloaded var.inc is plain text, so the "=" appears as is.
			assertTrue(download(server, server.get("action", "downloadvarinc", "survey", "demo")).contains("MultiQ media = 535 4 1;"));
			assertTrue(server.get("action", "editvarinc", "survey", "demo").contains("\"varIncExists\":true"));

			assertTrue(server.postFile(Map.of("action", "gtcfileupload", "survey", "demo"), "file-0", "a.tab", "html = t;".getBytes())
					.contains("\"msg\":\"1 file(s) uploaded.\""));
			// Files from gtcfileupload land in the survey's gtc folder.
			assertTrue(Files.exists(server.home.resolve("surveys/demo/gtc/a.tab")));
		}
	}

	@Test
	void scriptCheckReportsErrors() throws Exception {
		try (TestServer server = new TestServer()) {
			server.login();
			// The script has an unknown command foo and a block naming q2, which is never defined.
			Files.writeString(server.home.resolve("surveys/demo/text/skript.q"),
					"singleq q1;\ntext = \"A\";\nlabels = 1 \"a\" 2 \"b\";\nfoo bar;\nblock main = (q1 q2);\n");
			String report = server.get("action", "checkskript2", "survey", "demo");
			// A failed check reports "?" in place of the screen count.
			assertTrue(report.contains("Script check finished with errors! (? Screens)"));
			assertTrue(report.contains("<a href='#err1'>Error: Unknown command: foo</a>"));
			assertTrue(report.contains("Warning: block/question q2 not found!"));
		}
	}
}
