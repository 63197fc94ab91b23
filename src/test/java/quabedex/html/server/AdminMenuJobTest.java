/*
 * Checks the admin session flow of a TestServer in order: login form, a refused password, a
 * successful login, the admin menu and each of its sub-pages, then logout, after which the admin
 * action reports a session timeout. A second test starts the server with adminSecureOnly=yes and
 * checks that admin answers carry only the SSL notice while an interview still starts.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Log in, the admin menu and its sub-pages, log out. */
class AdminMenuJobTest {

	@Test
	void loginMenuPagesAndLogout() throws Exception {
		try (TestServer server = new TestServer()) {
			// Before login, the login action returns the form whose hidden action is initiallogin.
			assertTrue(server.get("action", "login").contains("value=\"initiallogin\""));
			assertTrue(server.post("action", "initiallogin", "company", "demo", "name", "admin", "password", "wrong")
					.contains("Login invalid."));

			// login() returns the menu page, so the logged-in user and the survey selector are
			// checked from it.
			String menu = server.login();
			assertTrue(menu.contains("Logged in (demo/admin)"));
			// The option text joins the survey name and its title.
			assertTrue(menu.contains("<option value=\"demo\" selected>demo (Demo survey)</option>"));
			assertTrue(server.get("action", "admin", "survey", "demo").contains("value=adminmenu"));

			// the sub-pages; status, summary and androidmenu are in ServerStateJobTest, QuotaJobTest and AndroidJobTest
			Map<String, String> pages = new LinkedHashMap<String, String>();
			pages.put("surveyoverview", "<h1>Survey overview (demo)</h1>");
			pages.put("start", "\"page\":\"startinterview\"");
			pages.put("edit", "\"page\":\"editsurvey\"");
			pages.put("overview", "<h1>Overview (Currently running surveys)</h1>");
			pages.put("sendsurvey", "<option>http://localhost:8080/SurveyServlet</option>");
			pages.put("exportdata", "\"page\":\"exportdata\"");
			pages.put("new", "\"models\":[\"standard\"]");
			pages.put("userconfig", "<h1>User assignment</h1>");
			pages.put("doc", "\"page\":\"doc\"");
			// Each sub-page is requested with its key as an empty parameter; the key is also the
			// assertion message, so a failure names the page.
			for (Map.Entry<String, String> page : pages.entrySet())
				assertTrue(server.get("action", "adminmenu", "survey", "demo", page.getKey(), "").contains(page.getValue()),
						page.getKey());
			// the translation pages belong to servlet builds only: this build answers nothing
			assertTrue(server.get("action", "adminmenu", "survey", "demo", "translation", "").isEmpty());

			assertTrue(server.get("action", "logout").contains("value=\"initiallogin\""));
			// After logout the session is gone, so the admin action answers with a timeout instead
			// of the menu.
			assertTrue(server.get("action", "admin").contains("session timeout"));
		}
	}

	/** adminSecureOnly=yes: the admin requests are answered over SSL only; interviews still run. */
	@Test
	void adminOnlyOverSecureConnection() throws Exception {
		try (TestServer server = new TestServer("adminSecureOnly=yes")) {
			assertTrue(server.login().contains("only get a response with a secured internet connection (SSL)"));
			assertTrue(server.get("action", "getstatus").contains("secured internet connection"));
			// Starting an interview is not an admin request, so it still returns the first
			// question, car.
			assertTrue(server.get("action", "startsurvey", "survey", "demo", "idmode", "t").contains("name=\"qname\" value=\"car\""));
		}
	}
}
