package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class InterviewJobTest {

	@Test
	void statusAndFirstScreen() throws Exception {
		try (TestServer server = new TestServer()) {
			assertTrue(server.get("action", "getstatus").startsWith("OK"));
			String page = server.get("action", "startsurvey", "survey", "demo", "idmode", "t");
			assertEquals("car", TestServer.hidden(page, "qname"));
		}
	}
}
