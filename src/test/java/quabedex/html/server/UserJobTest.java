/*
 * Exercises user administration through the test server's HTTP actions: adding a user with an
 * access level, assigning a survey, what that login may then do, editing and removal. A second
 * test checks that a reduced-access user cannot create, change or delete administrators. Each test
 * runs one TestServer in try-with-resources, and logins replace each other on its session, so
 * server.login() must come before every admin step that follows a user login.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Users, their roles and their surveys. */
class UserJobTest {

	/**
	 * Matched as a substring of each refused action's page, so the text must stay exact.
	 */
	private static final String REFUSED = "This function is not available for your login or currently disabled.";

	private static String loginRita(TestServer server) {
		// From here on the server's calls run with rita's rights until server.login() is called
		// again.
		return server.post("action", "initiallogin", "company", "acme", "name", "rita", "password", "pw1");
	}

	@Test
	void addAssignEditAndRemoveUser() throws Exception {
		try (TestServer server = new TestServer()) {
			server.login();
			assertTrue(server.get("action", "edituserconfig", "add", "").contains("<option name=\"uaccess\" value=\"rep\">"));
			// An empty password is rejected and nothing is saved, so the next call is the one that
			// creates the user.
			assertTrue(server.post("action", "saveuser", "ucompany", "acme", "uname", "rita", "upassword", "", "uaccess", "rep")
					.contains("Please enter at least company, name, password and access-level."));
			assertTrue(server.post("action", "saveuser", "ucompany", "acme", "uname", "rita", "upassword", "pw1", "uaccess", "rep")
					.contains("<label for=\"acme_rita\" class=\"\">Reporting</label>"));
			// The user file stores the id as company_name and the password with a "sha:" prefix
			// rather than as entered.
			assertTrue(Files.readString(server.config.resolve("users.lst")).contains("id=acme_rita;company=acme;name=rita;password=sha:"));

			// without an assignment the survey isn't hers
			assertFalse(loginRita(server).contains("demo (Demo survey)"));
			server.login();
			assertTrue(server.get("action", "userassign", "survey", "demo").contains("name=\"access\" value=\"acme_rita\" >"));
			// The form repeats access once per checked user, here admin and acme_rita.
			assertTrue(server.post("action", "saveuserassign", "survey", "demo", "access", "admin", "access", "acme_rita")
					.contains("\"msg\":\"User assignment saved.\""));
			assertTrue(server.get("action", "userassign", "survey", "demo").contains("name=\"access\" value=\"acme_rita\" checked"));

			// a reporting login sees the survey and its statistics, but may not manage surveys or users
			assertTrue(loginRita(server).contains("demo (Demo survey)"));
			assertTrue(server.get("action", "surveystats", "survey", "demo").contains("<h1>Statistics (demo)</h1>"));
			assertTrue(server.post("action", "createsurvey", "name", "x", "title", "x", "model", "standard").contains(REFUSED));
			assertTrue(server.get("action", "edituserconfig", "add", "").contains(REFUSED));
			assertTrue(server.get("action", "exportdbtable", "survey", "demo").contains(REFUSED));

			// edited with the masked password the login stays; removed, it's gone
			server.login();
			assertTrue(server.get("action", "edituserconfig", "selectuser", "acme_rita", "edit", "").contains("name=\"uidtoedit\" value=\"acme_rita\""));
			// "*****" is the masked password the edit form shows; the login that follows with pw1
			// proves the stored password is kept.
			assertTrue(server.post("action", "saveuser", "uidtoedit", "acme_rita", "ucompany", "acme", "uname", "rita", "upassword", "*****",
					"uid", "acme_rita", "uaccess", "rep_export").contains(">Reporting + Export</label>"));
			assertTrue(loginRita(server).contains("Logged in (acme/rita)"));
			server.login();
			// Removal is a GET naming the user in selectuser together with the delete flag.
			assertTrue(server.get("action", "edituserconfig", "selectuser", "acme_rita", "delete", "").contains("User removed."));
			assertTrue(loginRita(server).contains("Login invalid."));
		}
	}

	/** A regular user manages users, but no administrator, and sees only the surveys assigned to him. */
	@Test
	void regularUserMayNotTouchAdministrators() throws Exception {
		try (TestServer server = new TestServer()) {
			server.login();
			// The reply is not checked; the login below fails if the user was not created.
			server.post("action", "saveuser", "ucompany", "acme", "uname", "ron", "upassword", "pw2", "uaccess", "reduced");
			String menu = server.post("action", "initiallogin", "company", "acme", "name", "ron", "password", "pw2");
			assertTrue(menu.contains("Logged in (acme/ron)") && !menu.contains("demo (Demo survey)"));
			// No survey is assigned to ron, so his overview is empty.
			assertTrue(server.get("action", "adminmenu", "overview", "").contains("There are no surveys running currently."));
			// uidtoedit admin targets the existing administrator.
			assertTrue(server.post("action", "saveuser", "uidtoedit", "admin", "ucompany", "demo", "uname", "admin", "upassword", "x",
					"uaccess", "reduced").contains("You don't have the permissions to do this."));
			// Creating a new user with full access is refused as well.
			assertTrue(server.post("action", "saveuser", "ucompany", "acme", "uname", "boss", "upassword", "pw3", "uaccess", "full")
					.contains("You don't have the permissions to do this."));
			assertTrue(server.get("action", "edituserconfig", "selectuser", "admin", "delete", "").contains("You don't have the permissions to do this."));
			// A reporting user is still allowed, so the refusals above come from the access level
			// asked for, not from user management itself.
			assertTrue(server.post("action", "saveuser", "ucompany", "acme", "uname", "tom", "upassword", "pw3", "uaccess", "rep")
					.contains("<label for=\"acme_tom\""));
			// The refused delete left the administrator's entry in the user file.
			assertTrue(Files.readString(server.config.resolve("users.lst")).contains("id=admin;"));
			assertTrue(server.login().contains("Logged in (demo/admin)"));
		}
	}
}
