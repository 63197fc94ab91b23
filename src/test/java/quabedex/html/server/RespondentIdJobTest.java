/*
 * Tests respondent ID handling on two copies of a one-question survey: one keeps its IDs in list
 * files, the other in a PostgreSQL database named after the survey. survey() builds each copy from
 * the demo survey's files. walk() then runs the same sequence of ID actions on either copy and
 * asserts the same JSON results, so both storage modes are held to one behaviour. clear() confirms
 * clearid with a login. The json, strings and lines helpers turn pages, JSON arrays and downloaded
 * lists into sorted sets for comparison.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Respondent IDs of a survey, in ID list files and in the database "<survey>.config". */
class RespondentIdJobTest {

	private static JsonObject json(String page) {
		return JsonParser.parseString(page).getAsJsonObject();
	}

	/**
	 * Takes array elements that are plain strings or objects with an "id"; the TreeSet sorts them
	 * and drops duplicates, so results do not depend on the server's order (digits sort before
	 * letters, giving "[100, 101, s1]").
	 */
	private static TreeSet<String> strings(JsonElement array) {
		TreeSet<String> set = new TreeSet<String>();
		for (JsonElement e : array.getAsJsonArray())
			set.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString());
		return set;
	}

	/** The IDs of a downloaded list ("id [state [lfd ...]]" lines). */
	private static TreeSet<String> lines(String text) {
		TreeSet<String> set = new TreeSet<String>();
		// Keeps the first space-separated token of each non-blank line, so "s1 active ..." gives
		// s1.
		for (String line : text.split("\n"))
			if (!line.isBlank())
				set.add(line.trim().split(" ")[0]);
		return set;
	}

	private static JsonObject upload(TestServer server, String action, String survey, String content) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("action", action);
		fields.put("survey", survey);
		// The same three fields go with both uploadids and uploadpreloads; the upload result is
		// the uploadResult object of the JSON answer.
		fields.put("multi", "true");
		return json(server.postFile(fields, "file-0", "ids.txt", content.getBytes(StandardCharsets.UTF_8))).getAsJsonObject("uploadResult");
	}

	/** clearid, confirmed by the administrator's login with the given password. */
	private static JsonObject clear(TestServer server, String survey, String password) {
		return json(server.post("action", "clearid", "survey", survey, "company", "demo", "name", "admin", "password", password));
	}

	private static String start(TestServer server, String survey, String idmode, String id) {
		return server.get("action", "startsurvey", "survey", survey, "idmode", idmode, "respid", id);
	}

	/** The ID actions on a survey; single ID s1 is left active by an interview it started. */
	private static void walk(TestServer server, String survey) {
		// Two numeric IDs from the range 100 to 101 can only be 100 and 101.
		JsonObject r = json(server.post("action", "generateids", "survey", survey, "amount", "2", "type", "numeric",
				"rangefrom", "100", "rangeto", "101")).getAsJsonObject("uploadResult");
		assertEquals("[100, 101]", strings(r.get("idsAdded")).toString());
		r = upload(server, "uploadids", survey, "m1\nm2\n");
		assertEquals("[m1, m2]", strings(r.get("idsAdded")).toString());
		// m1 is already a multi ID, so its ID is ignored but its preload is added; s1 (T = s) is
		// new and added as an ID with its preload; bad (T = x) is ignored altogether.
		r = upload(server, "uploadpreloads", survey, "ID;T;city\nm1;m;Berlin\ns1;s;Paris\nbad;x;Rome\n");
		assertEquals("[s1]", strings(r.get("idsAdded")).toString());
		assertEquals("[bad, m1]", strings(r.get("idsIgnored")).toString());
		assertEquals("[m1, s1]", strings(r.get("preloadsAdded")).toString());

		JsonObject table = json(server.post("action", "idspagedatatable", "survey", survey, "draw", "1", "start", "0",
				"length", "10", "single", "true", "multi", "true"));
		// Five IDs in all: 100, 101, m1, m2 and s1.
		assertEquals(5, table.get("recordsTotal").getAsInt());
		JsonArray first = table.getAsJsonArray("data").get(0).getAsJsonArray();
		// Columns 0, 1 and 4 of the first row are the ID, its type and the preloaded city.
		assertEquals("m1 M Berlin", first.get(0).getAsString() + " " + first.get(1).getAsString() + " " + first.get(4).getAsString());
		// The singles list holds the generated IDs and s1; the multis list holds the uploaded m1
		// and m2.
		assertEquals("[100, 101, s1]", lines(server.get("action", "downloadsingles", "survey", survey)).toString());
		assertEquals("[m1, m2]", lines(server.get("action", "downloadmultis", "survey", survey)).toString());

		// interviews started with an uploaded single and multi ID get their preloads; an unknown ID is refused
		assertTrue(start(server, survey, "s", "s1").contains("name=\"cityo\" size=\"20\" value=\"Paris\""));
		assertTrue(start(server, survey, "m", "m1").contains("name=\"cityo\" size=\"20\" value=\"Berlin\""));
		assertTrue(start(server, survey, "s", "nosuch").contains("Invalid respondent ID"));

		// After these calls 100 is finished, 101 is gone and s1 is still active from its
		// interview.
		assertTrue(json(server.post("action", "changerespidstate", "survey", survey, "id", "100", "state", "finished"))
				.get("changed").getAsBoolean());
		assertTrue(json(server.post("action", "removerespid", "survey", survey, "id", "101")).get("removed").getAsBoolean());
		// no case is stored (demo mode): the used IDs disagree with the data
		assertEquals("[100, s1]", strings(json(server.post("action", "validateids", "survey", survey)).get("errEntries")).toString());
		// The preload header keeps ID and city and drops the T column of the uploaded file.
		assertEquals("[\"ID\",\"city\"]", json(server.get("action", "showid", "survey", survey)).get("preloadHeader").toString());
	}

	/** A survey of the one question "city", set up as the demo survey; config.json as given (or none). */
	private static Path survey(TestServer server, String name, String config) throws Exception {
		// The new survey gets five files of the demo survey and its own one-question script; with
		// config null no config.json is written, and the IDs then go to list files, as idListFiles
		// shows.
		Path demo = server.home.resolve("surveys/demo");
		Path survey = server.home.resolve("surveys/" + name);
		Files.createDirectories(survey.resolve("text"));
		for (String file : new String[] { "access.lst", "active.cfg", "title.txt", "idproperties.cfg", "text/template.html" })
			Files.copy(demo.resolve(file), survey.resolve(file));
		Files.writeString(survey.resolve("text/skript.q"), "openq city;\ntext = \"Your city\";\nblock main = (city);\n");
		if (config != null)
			Files.writeString(survey.resolve("config.json"), config);
		return survey;
	}

	@Test
	void idListFiles() throws Exception {
		try (TestServer server = new TestServer()) {
			Path survey = survey(server, "ids", null);
			server.login();
			// The ID test mode starts switched on; changeidstate switches it off, which
			// idproperties.cfg records as testMode=no.
			assertTrue(server.get("action", "idmenu", "survey", "ids").contains("name=\"idtestmode\" id=\"idtestmode\" checked"));
			server.post("action", "changeidstate", "survey", "ids", "idurlname", "respid");
			assertTrue(Files.readString(survey.resolve("idproperties.cfg")).contains("testMode=no"));

			walk(server, "ids");
			// With list files, the single IDs are kept in respo.lst, where s1 stays active.
			assertTrue(Files.readString(survey.resolve("respo.lst")).contains("s1 active "));
			// A wrong password leaves the IDs in place; only the correct login clears them,
			// leaving the singles list empty.
			assertTrue(clear(server, "ids", "wrong").get("msg").getAsString().contains("invalid login"));
			clear(server, "ids", "admin");
			assertEquals("[]", lines(server.get("action", "downloadsingles", "survey", "ids")).toString());
		}
	}

	@Test
	void idTableInDatabase() throws Exception {
		try (TestServer server = new TestServer()) {
			Path survey = survey(server, "iddb", "{\"idSource\":\"database\"}");
			server.login();
			// The database lives outside the temporary folder, so clearing first makes the walk
			// start from an empty ID table.
			clear(server, "iddb", "admin");

			walk(server, "iddb");
			// The database name is the survey name plus ".config", appended to the handler's
			// database host prefix; s1's row must say active.
			try (Connection db = DriverManager.getConnection(SurveyRequestHandler3.getDbHost() + "iddb.config",
					SurveyRequestHandler3.getDbUser(), SurveyRequestHandler3.getDbPassword());
					ResultSet row = db.createStatement().executeQuery("SELECT state FROM respid WHERE id = 's1'")) {
				assertTrue(row.next());
				assertEquals("active", row.getString(1));
			}
			// With the database as the ID source, no respo.lst is written.
			assertTrue(Files.notExists(survey.resolve("respo.lst")));
			clear(server, "iddb", "admin");
			assertEquals("[]", lines(server.get("action", "downloadsingles", "survey", "iddb")).toString());
		} finally {
			// The drop runs in finally, so the database is gone even after a failed assertion; it
			// connects to the postgres database because a PostgreSQL database cannot be dropped
			// while connected to it, and FORCE ends any sessions still open on it.
			try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres")) {
				db.createStatement().executeUpdate("DROP DATABASE IF EXISTS \"iddb.config\" WITH (FORCE)");
			}
		}
	}
}
