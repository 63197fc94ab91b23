/*
 * Creates a fresh database on a local PostgreSQL server and starts a TestServer whose jdbcUrl
 * prefix points to it. The test then calls the SurveyRequestHandler's translation methods directly
 * through call, which fakes the servlet request, response and uploaded file with dynamic proxies.
 * The steps build on each other: native texts are loaded, German is added, texts are translated,
 * an LRS file is merged and translators are assigned. The stored state is then read back through a
 * separate DatabaseAccess. The finally block drops the database whether or not an assertion
 * failed.
 */
package de.jalvivan.q.translation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.translation.model.LANGUAGE;
import quabedex.base.User;
import quabedex.html.server.SurveyRequestHandler;
import quabedex.html.server.TestServer;

/**
 * The translation project of a survey (JPA on PostgreSQL; the database "<jdbcUrl>translation", here a fresh
 * qtest_translation that the test drops). This build (HTML_CAPI) keeps the translation actions from the dispatch; the
 * handler methods the dispatch would call are run directly.
 */
class TranslationJobTest {

	/**
	 * The lambdas below call handler methods that throw checked exceptions, which this interface
	 * allows.
	 */
	private interface HandlerCall {
		void run(HttpServletRequest req, HttpServletResponse res) throws Exception;
	}

	/** Runs a handler method on a request of the given parameters (and an uploaded file-0); returns its JSON answer. */
	private static JsonObject call(HandlerCall call, String file, String... params) throws Exception {
		// Parameters come as name and value pairs; because the loop needs i + 1 < length, a
		// trailing name without a value is dropped, and a repeated name keeps its last value.
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i + 1 < params.length; i += 2)
			values.put(params[i], params[i + 1]);
		ClassLoader loader = TranslationJobTest.class.getClassLoader();
		// Without a file there is no part. Otherwise the part answers only getInputStream, with a
		// new stream of the text's UTF-8 bytes on every call, and null for everything else.
		Part part = file == null ? null : (Part) Proxy.newProxyInstance(loader, new Class<?>[] { Part.class },
				(p, m, a) -> m.getName().equals("getInputStream") ? new ByteArrayInputStream(file.getBytes(StandardCharsets.UTF_8)) : null);
		// getParameter reads the map and gives null for unknown names; only getPart("file-0")
		// returns the part, and every other method returns null.
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(loader, new Class<?>[] { HttpServletRequest.class },
				(p, m, a) -> m.getName().equals("getParameter") ? values.get(a[0])
						: m.getName().equals("getPart") && "file-0".equals(a[0]) ? part : null);
		StringWriter out = new StringWriter();
		// Each getWriter call wraps the same StringWriter; a PrintWriter over a Writer adds no
		// buffer, so everything written reaches out without a flush.
		HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(loader, new Class<?>[] { HttpServletResponse.class },
				(p, m, a) -> m.getName().equals("getWriter") ? new PrintWriter(out) : null);
		call.run(req, res);
		// The handler's whole output must form one JSON object.
		return JsonParser.parseString(out.toString()).getAsJsonObject();
	}

	@Test
	void translationProject() throws Exception {
		// Dropping first keeps a database left by an aborted run from making CREATE fail; WITH
		// (FORCE) ends any open sessions on it.
		sql("DROP DATABASE IF EXISTS qtest_translation WITH (FORCE)");
		sql("CREATE DATABASE qtest_translation");
		// The prefix ends in qtest_, so the server's translation database is the one just created.
		try (TestServer server = new TestServer("jdbcUrl=jdbc:postgresql://127.0.0.1:5432/qtest_")) {
			server.login();
			// Both actions answer "not available" through the dispatch, which is why the handler
			// methods are called directly below.
			assertTrue(server.get("action", "dotranslation", "survey", "demo", "lang", "de").contains("not available"));
			assertTrue(server.get("action", "translation", "survey", "demo").contains("not available"));

			SurveyRequestHandler h = server.surveyServer().getResponseWriter();
			User admin = server.surveyServer().getResourceAccess().createDataRef("demo", "admin", "admin");
			// the handler methods of: rebuildnativelang, addlanguage, dotranslation, savetranslation
			JsonObject page = call((q, r) -> h.saveLanguageAssign(q, r, "demo"), null, "lang", "en");
			Map<String, String> texts = new HashMap<String, String>();
			// Each nativeTexts entry holds a key and a nested text object whose text field is the
			// wording; texts maps the key to the wording.
			page.getAsJsonArray("nativeTexts").forEach(t -> texts.put(t.getAsJsonObject().get("key").getAsString(),
					t.getAsJsonObject().getAsJsonObject("text").get("text").getAsString()));
			assertEquals("Do you own a car?", texts.get("car_qqtext"));
			page = call((q, r) -> h.addLanguage(q, r, "demo", admin), null, "lang", "de");
			assertEquals("en", page.get("nativeLanguage").getAsString());
			assertTrue(page.getAsJsonObject("languages").has("de"));
			page = call((q, r) -> h.showTranslation(q, r, "demo"), null, "lang", "de");
			assertTrue(page.getAsJsonObject("nativeTexts").has("car_qqtext"));
			page = call((q, r) -> h.saveTranslation(q, r, "demo"), null, "lang", "de", "key", "car_qqtext", "text", "Haben Sie ein Auto?");
			assertEquals("Translation saved.", page.get("msg").getAsString());
			// a wording used by several texts: the page offers to translate the others, which "autotranslation" does
			page = call((q, r) -> h.saveTranslation(q, r, "demo"), null, "lang", "de", "key", "car_qscr_back", "text", "Zurück");
			assertTrue(page.get("autotranslation").getAsBoolean());
			page = call((q, r) -> h.saveTranslation(q, r, "demo"), null, "lang", "de", "key", "car_qscr_back", "text", "Zurück",
					"autotranslation", "on");
			assertEquals(4, page.getAsJsonArray("translations").size());

			// lrs2translation: a line without a space refuses the file; existing translations stay without overwrite
			page = call((q, r) -> h.deleteLang(q, r, "demo", admin), "car_vl_1 ja\ncar_vl_2\n", "lang", "de");
			assertEquals("Couldn't read LRS file.", page.get("msg").getAsString());
			// car_qqtext already has a German text and is kept, so only car_vl_1 is merged, giving
			// "1 translations merged."
			page = call((q, r) -> h.deleteLang(q, r, "demo", admin), "car_vl_1 ja\ncar_qqtext Auto?\n", "lang", "de");
			assertEquals("1 translations merged.", page.get("msg").getAsString());
			// settranslators, translation
			call((q, r) -> h.uploadNativeLang(q, r, "demo", admin), null, "lang", "de", "translators", "[\"admin\"]");
			page = call((q, r) -> h.showTranslationMain(r, "demo", admin), null);
			assertEquals("[\"admin\"]", page.getAsJsonObject("languages").get("de").toString());

			// lang2lrs, downloadnativelang
			call((q, r) -> h.setTranslators(q, r, "demo", admin), null, "lang", "de");
			// de.lrs holds "key text" lines: the saved, the merged and the autotranslated
			// wordings.
			String lrs = Files.readString(server.home.resolve("surveys/demo/text/de.lrs"));
			assertTrue(lrs.contains("car_qqtext Haben Sie ein Auto?") && lrs.contains("car_vl_1 ja")
					&& lrs.contains("opinion_qscr_back Zurück"), lrs);
			page = call((q, r) -> h.setTranslationEnabled(r, "demo", true), null);
			// downloadTmpFile names a file under root/tmp_download that holds the English native
			// texts.
			assertTrue(Files.readString(server.home.resolve("root/tmp_download/" + page.get("downloadTmpFile").getAsString()))
					.contains("car_qqtext Do you own a car?"));

			// the round trip: a new persistence unit reads what the handler stored
			DatabaseAccess db = new DatabaseAccess(false);
			assertEquals("ja", db.findNativeText("demo", "car_vl_1").getText().findTranslation(LANGUAGE.de).getText());
			assertEquals("[admin]", db.findAssignedTranslators("demo", LANGUAGE.de).toString());
		} finally {
			sql("DROP DATABASE IF EXISTS qtest_translation WITH (FORCE)");
		}
	}

	/**
	 * Connects to the postgres database, because a database cannot be created or dropped over a
	 * connection to itself.
	 */
	private static void sql(String statement) throws Exception {
		try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "postgres")) {
			db.createStatement().executeUpdate(statement);
		}
	}
}
