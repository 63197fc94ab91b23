package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The server starts from its qonline.cfg and answers the one-line status. */
class StatusJobTest {

	@Test
	void startsFromConfigAndAnswersStatus() throws Exception {
		try (TestServer server = new TestServer("maxIdleSeconds=321", "timeOutCheckInterval=7")) {
			String status = server.get("action", "getstatus");
			// The release and memory figures vary, so only their form is matched. The totals are 0
			// on a fresh server.
			assertTrue(status.matches("OK +release=\\d+ \\| interviews_total=0 interviews_current=0 mem_total=[\\d.]+M "
					+ "mem_free=[\\d.]+M mem_used=[\\d.]+M response_millis=\\d+\\s*"), status);
			// the session timeout and the check interval come from qonline.cfg
			server.login();
			// Shows maxIdleSeconds and timeOutCheckInterval, as given to the constructor.
			assertTrue(server.get("action", "adminmenu", "status", "").contains("<td>321 / 7</td>"));
		}
	}
}
