/*
 * Runs two TestServer instances as a tablet and the server it talks to, and drives the tablet
 * through its CAPI actions. The tablet stores the server's URL, then logs in to list and download
 * the demo survey, uploads its own cases, resumes and deletes a broken-off case, and reports wrong
 * credentials. Each step reads the tablet's JSON answer and then checks files under both home
 * folders. The order matters: the tablet's survey folder is emptied first, and every later step
 * relies on the downloaded script.
 */
package de.jalvivan.q.capi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import quabedex.html.server.TestServer;

/** The tablet pages; the tablet's "server" is a second instance. */
class CapiJobTest {

	/**
	 * Parses a page as a single JSON object; an answer that is not one throws, so the test fails
	 * outside any assertion.
	 */
	private static JsonObject json(String page) {
		return JsonParser.parseString(page).getAsJsonObject();
	}

	@Test
	void tabletDownloadsASurveyFromItsServer() throws Exception {
		try (TestServer remote = new TestServer(); TestServer tablet = new TestServer()) {
			try (Stream<Path> paths = Files.walk(tablet.home.resolve("surveys/demo"))) {
				// Reverse order puts deeper paths before their parents, so each file is deleted
				// before its folder and the tablet starts without a demo survey.
				paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
			// The URL alone is refused as missing content; the next post adds company and name and
			// is stored.
			assertEquals("Missing content.", json(tablet.post("action", "capisaveserversettings", "url", remote.url())).get("msg").getAsString());
			JsonObject saved = json(tablet.post("action", "capisaveserversettings", "url", remote.url(), "company", "demo", "name", "admin"));
			assertEquals("Successfully saved.", saved.get("msg").getAsString());
			assertEquals(remote.url(), json(tablet.get("action", "capiserverlogin")).getAsJsonObject("settings").get("url").getAsString());

			// TestServer.concat puts these login fields before each action that reaches the
			// remote, because the settings saved above were posted without a password.
			String[] login = { "company", "demo", "name", "admin", "password", "admin" };
			// a case of the server's own and a media file of the survey
			assertEquals("valid", remote.uploadCase("demo", "9", "cars", "1"));
			// The media file is written straight into the remote's media folder, so the download
			// can be checked for bringing it along.
			Files.createDirectories(remote.home.resolve("media/demo"));
			Files.writeString(remote.home.resolve("media/demo/logo.png"), "image");
			JsonObject list = json(tablet.post(TestServer.concat(login, "action", "capigetserversurveylist")));
			assertEquals("demo", list.getAsJsonArray("surveys").get(0).getAsString());
			assertEquals("Download successful.", json(tablet.post(TestServer.concat(login, "action", "capidownloadsurvey", "survey", "demo"))).get("msg").getAsString());
			assertEquals(Files.readString(remote.home.resolve("surveys/demo/text/skript.q")),
					Files.readString(tablet.home.resolve("surveys/demo/text/skript.q")));
			// the media folder comes along, the server's cases don't
			assertEquals("image", Files.readString(tablet.home.resolve("media/demo/logo.png")));
			// The remote's own case 9 must not be copied to the tablet.
			assertFalse(Files.exists(tablet.home.resolve("surveys/demo/demo#r9#9#20240101#cmpl.dat")));

			assertEquals("demo", json(tablet.get("action", "capiinterviewerlogin")).getAsJsonArray("surveys").get(0).getAsString());
			JsonObject menu = json(tablet.get("action", "capisurveymainmenu", "survey", "demo"));
			assertEquals("Demo survey", menu.get("title").getAsString());
			assertFalse(menu.get("licensed").getAsBoolean());
			// a case on the tablet goes up to its server
			assertEquals("valid", tablet.uploadCase("demo", "5", "cars", "2"));
			JsonObject uploaded = json(tablet.post("action", "capiuploaddata", "survey", "demo"));
			// The third argument shows the whole JSON answer if the log line differs.
			assertEquals("uploading case 5 successful!", uploaded.getAsJsonArray("log").get(0).getAsString(), uploaded.toString());
			assertTrue(Files.exists(remote.home.resolve("surveys/demo/demo#r5#5#20240101#cmpl.dat")));
			// a case broken off on the tablet resumes at its screen; capidelete closes it and moves it to deleted/
			assertEquals("valid", tablet.uploadCaseFile("demo#r6#6#20240101#brk.dat", "\"info\"", "\"startDate\" \"01.01.2024/10:00:00\"",
					"\"respID\" \"r6\"", "\"id\" \"6\"", "\"current\" \"media\"", "\"defines\" \"\"", "\"variables\"", "\"car\" \"2\"",
					"\"media\" \"2 m m m\"", "\"pbar\"", "\"pbar1\" (2)", "\"pbar2\" ((1)(-1))"));
			// The uploaded break file sets the current screen to media and media's answer to 2, so
			// resuming case 6 must render that screen with option 2 checked.
			String resumed = tablet.get("action", "capiresume", "survey", "demo", "lfd", "6");
			// (?s) lets .* span line breaks, and [^>]* keeps checked inside the same tag as value
			// 2.
			assertTrue(resumed.contains("name=\"qname\" value=\"media\"")
					&& resumed.matches("(?s).*name=\"media_2m\" value=\"2\"[^>]*checked.*"), resumed);
			assertTrue(json(tablet.get("action", "capidelete", "survey", "demo", "lfd", "6")).get("success").getAsBoolean());
			assertNull(tablet.surveyServer().getQviewRegistry().findAndRename("demo", "6", null));
			assertTrue(String.join(" ", tablet.home.resolve("surveys/demo/deleted").toFile().list()).contains("demo#r6#6#")
					&& !String.join(" ", tablet.home.resolve("surveys/demo").toFile().list()).contains("#6#"));

			// A wrong password is reported as a failed connection, not as a login error.
			JsonObject wrong = json(tablet.post("action", "capigetserversurveylist", "company", "demo", "name", "admin", "password", "no"));
			assertEquals("Couldn't connect to server.", wrong.get("msg").getAsString());

			// a download again keeps the tablet's unsent case; one that fails says so
			assertEquals("valid", tablet.uploadCase("demo", "8", "cars", "2"));
			// Case 8 was stored on the tablet but not uploaded, so downloading the survey again
			// must leave its file in place.
			assertTrue(json(tablet.post(TestServer.concat(login, "action", "capidownloadsurvey", "survey", "demo"))).get("success").getAsBoolean());
			assertTrue(Files.exists(tablet.home.resolve("surveys/demo/demo#r8#8#20240101#cmpl.dat")));
			// The same download with a wrong password answers success false and the connection
			// message.
			JsonObject failed = json(tablet.post("action", "capidownloadsurvey", "company", "demo", "name", "admin", "password", "no", "survey", "demo"));
			assertFalse(failed.get("success").getAsBoolean());
			assertEquals("Couldn't connect to server.", failed.get("msg").getAsString());
		}
	}
}
