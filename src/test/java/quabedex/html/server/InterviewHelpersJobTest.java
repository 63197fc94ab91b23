/*
 * Tests the requests an interview page makes besides answering screens, as well as the admin print
 * actions. The upload test replaces the demo script with one upload question, stores a file
 * through capturemediaupload and deletes it again. The data-list test searches a JSON file and two
 * PostgreSQL place databases; it inserts rows with ids above 90000 and deletes them in a finally
 * block. The print test installs a robot jar under bin, then checks the capture inside the zip the
 * server sends back and the robot's log.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/** The helpers an interview page calls (uploads, data lists, place databases) and the print pages. */
class InterviewHelpersJobTest {

	@Test
	void uploadIsStoredAndDeleted() throws Exception {
		try (TestServer server = new TestServer()) {
			// The script is replaced before startsurvey, so the new interview opens on the doc
			// upload question.
			Files.write(server.home.resolve("surveys/demo/text/skript.q"),
					Arrays.asList("uploadq doc;", "text = \"Your file\";", "extensions = \"pdf txt\";", "block main = (doc);"));
			String page = server.get("action", "startsurvey", "survey", "demo", "idmode", "t");
			String lfd = TestServer.hidden(page, "lfd");
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("action", "capturemediaupload");
			fields.put("survey", "demo");
			fields.put("lfd", lfd);
			fields.put("respid", "test");
			fields.put("openq", "doc");
			fields.put("filename", "note.exe");
			// note.exe is refused because the question allows only pdf and txt; the answer body is
			// the text false.
			assertEquals("false", server.postFile(fields, "file-0", "note.exe", new byte[] { 1 }).trim());
			// fields is reused, so only filename changes between the two posts.
			fields.put("filename", "note.txt");
			assertEquals("true", server.postFile(fields, "file-0", "note.txt", "hello".getBytes()).trim());
			// Worked example: for lfd L the file lands at captured_media/misc/L/L-misc-doc.txt,
			// built from the lfd, the misc folder, the question name and the uploaded file's
			// extension.
			Path stored = server.home.resolve("surveys/demo/captured_media/misc/" + lfd + "/" + lfd + "-misc-doc.txt");
			assertEquals("hello", new String(Files.readAllBytes(stored)));

			// deletemediaupload names the question, not the file, and removes the stored upload.
			assertEquals("true", server.get("action", "deletemediaupload", "survey", "demo", "lfd", lfd, "openq", "doc").trim());
			assertFalse(Files.exists(stored));
		}
	}

	@Test
	void dataListAndPlaceDatabasesAreSearched() throws Exception {
		// Resources close in reverse order, so both database connections close before the server.
		try (TestServer server = new TestServer();
				Connection mid = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/MiDPOI", "postgres", "postgres");
				Connection mil = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/MiLPOI", "postgres", "postgres")) {
			// Two entries, each with a label, a text and an attribute land.
			Files.write(server.home.resolve("surveys/demo/text/cities.json"), Arrays.asList("[{\"label\": 1, \"text\": \"Berlin\","
					+ " \"attributes\": {\"land\": \"BE\"}}, {\"label\": 2, \"text\": \"Bonn\", \"attributes\": {\"land\": \"NW\"}}]"));
			// ON finds Bonn but not Berlin, so the text match ignores case and need not start at
			// the first character.
			assertTrue(server.get("action", "readfromdatalist", "survey", "demo", "name", "cities.json", "param", "text", "input", "ON")
					.matches("\\[\\{\"label\":2,\"text\":\"Bonn\".*\\}\\]"));
			// With matchFromLineStart, the attribute land is searched: be matches only Berlin's
			// BE.
			assertTrue(server.get("action", "readfromdatalist", "survey", "demo", "name", "cities.json", "param", "land", "input", "be",
					"matchFromLineStart", "1").matches("\\[\\{\"label\":1,.*\\}\\]"));
			// value looks an entry up by its label: 2 returns Bonn.
			assertTrue(server.get("action", "readfromdatalist", "survey", "demo", "name", "cities.json", "value", "2")
					.matches("\\[\\{\"label\":2,.*\\}\\]"));

			// Every test row uses an id above 90000, the bound by which the finally block deletes
			// them.
			try (Statement st = mid.createStatement()) {
				st.execute("insert into gemeinden values (90001, 'Bernau'), (90002, 'Bonn')");
				st.execute("insert into strassen values (90001, 'Hauptstr', 'Bernau', 'Mitte', 90001)");
				st.execute("insert into pois values (90001, 'Zoo', 'Mitte', 'Weg 8', 90001)");
			}
			try (Statement st = mil.createStatement()) {
				st.execute("insert into haltestellen values (90001, 'Bernau Bhf')");
				st.execute("insert into pois values (90001, 'Zoo', '16321', 'Bernau', 'Weg 8', 'Mitte')");
				st.execute("insert into gemeinden_de_fr_be values (90001, 3, 'Bruxelles')");
			}
			try {
				// The term bern matches Bernau and not Bonn; the label is the name and the value
				// is the id as a string.
				assertEquals("[{\"label\":\"Bernau\",\"value\":\"90001\"}]",
						server.get("action", "readfrommiddb", "type", "gemeinden", "term", "bern"));
				// The street label joins street, place and district with commas; gkz limits the
				// search to municipality 90001.
				assertEquals("[{\"label\":\"Hauptstr, Bernau, Mitte\",\"value\":\"90001\"}]",
						server.get("action", "readfrommiddb", "type", "strassen", "term", "haupt", "gkz", "90001"));
				// A two-word term, zoo mit, still finds the entry whose name and district hold
				// those words.
				assertEquals("[{\"label\":\"Zoo, Weg 8, Mitte\",\"value\":\"90001\"}]",
						server.get("action", "readfrommiddb", "type", "poi", "term", "zoo mit", "gkz", "90001"));
				assertEquals("[{\"label\":\"Bernau Bhf\",\"value\":\"90001\"}]",
						server.get("action", "readfrommildb", "type", "haltestellen", "term", "bernau b"));
				// This POI label puts the postcode and place in brackets after the name and
				// street.
				assertEquals("[{\"label\":\"Zoo, Weg 8 (16321 Bernau)\",\"value\":\"90001\"}]",
						server.get("action", "readfrommildb", "type", "poi", "term", "zoo mitte"));
				// land 3 picks the row stored with that land value.
				assertEquals("[{\"label\":\"Bruxelles\",\"value\":\"90001\"}]",
						server.get("action", "readfrommildb", "type", "gemeinden_de_fr_be", "term", "brux", "land", "3"));
				// No match gives one entry with the value empty rather than an empty list.
				assertEquals("[{\"label\":\"Keine Suchergebnisse.\",\"value\":\"empty\"}]",
						server.get("action", "readfrommiddb", "type", "gemeinden", "term", "xyz"));
			} finally {
				// The deletes run even when an assertion fails, so the next run starts from the
				// same tables.
				mid.createStatement().execute("delete from gemeinden where gkz > 90000; delete from strassen where idstn > 90000;"
						+ " delete from pois where id > 90000");
				mil.createStatement().execute("delete from haltestellen where id > 90000; delete from pois where id > 90000;"
						+ " delete from gemeinden_de_fr_be where id > 90000");
			}
		}
	}

	/** Builds <binPath>/robot.jar from the stand-in stubs.Robot, as the server runs it. */
	private static void installRobot(Path jar) throws Exception {
		// With Main-Class set to stubs.Robot, the jar runs with java -jar.
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "stubs.Robot");
		Files.createDirectories(jar.getParent());
		// Robot.class is read from the classpath next to stubs.Robot and written under its package
		// path, where Main-Class looks for it.
		try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file, manifest);
				InputStream in = stubs.Robot.class.getResourceAsStream("Robot.class")) {
			out.putNextEntry(new JarEntry("stubs/Robot.class"));
			in.transferTo(out);
		}
	}

	/** The content of the capture in a zip the server sends. */
	private static String capture(byte[] zip) throws Exception {
		// Returns the first entry whose name ends in /capture.html, or null when the zip has none.
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				if (e.getName().endsWith("/capture.html"))
					return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		return null;
	}

	@Test
	void printPages() throws Exception {
		try (TestServer server = new TestServer()) {
			// The robot jar must be in place before any print action runs it.
			installRobot(server.home.resolve("bin/robot.jar"));
			// A completed case 7 with car 2, written directly as the data file that printcase
			// reads.
			Files.write(server.home.resolve("surveys/demo/demo#test#7#20240101#cmpl.dat"), Arrays.asList("\"info\"",
					"\"startDate\" \"01.01.2024/10:00:00\"", "\"endDate\" \"01.01.2024/10:05:00\"", "\"surveyname\" \"demo\"",
					"\"respID\" \"test\"", "\"id\" \"7\"", "\"currentPath\" \"main opinion\"", "\"defines\" \"\"", "\"completed\" \"true\"",
					"\"variables\"", "\"car\" \"2\"", "\"pbar\"", "\"pbar1\" (4)", "\"pbar2\" ((2)(-1)(2)(1))"));
			server.login();
			assertTrue(server.get("action", "printquestionnaire", "survey", "demo").contains("<title>demo</title>"));
			// the print link's &lrs=FILE gives the questionnaire in that language
			assertTrue(server.get("action", "getjson", "document", "surveycontent", "survey", "demo", "lrs", "de.lrs")
					.contains("\"questionText\": \"Besitzen Sie ein Auto?\""));

			HttpClient http = HttpClient.newHttpClient();
			// printcase carries its login in the URL and answers with a zip, so it is fetched with
			// an HttpClient as bytes.
			String printcase = server.url() + "?action=printcase&survey=demo&lfd=7&lcompany=demo&lname=admin&lpass=admin";
			String shot = capture(http.send(HttpRequest.newBuilder(URI.create(printcase)).build(),
					HttpResponse.BodyHandlers.ofByteArray()).body());
			// The capture shows the stored answer: cars with value 2 checked.
			assertTrue(shot.contains("Do you own a car?") && shot.matches("(?s).*name=\"cars\" value=\"2\"[^>]*checked.*"), shot);

			// The answer is a zip, whose bytes begin with PK.
			assertTrue(server.get("action", "printinterview", "survey", "demo", "width", "800", "delay", "0", "url",
					server.url() + "?action=getstatus").startsWith("PK"));
			// robot.log records the fetched URL, the width 800 and the status 200.
			assertTrue(Files.readString(server.home.resolve("bin/robot.log")).contains("action=getstatus width 800: 200"));
		}
	}
}
