package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The admin page in a DOM (node with jsdom, src/test/js): the pages its scripts draw send their forms and links, and
 * what they answer is drawn again (survey status, data download, IDs, quota target, survey file upload).
 */
class AdminPageTest {

	@Test
	void pagesDrawnByTheAdminScriptsSendTheirActions() throws Exception {
		try (TestServer server = new TestServer()) {
			// Two cases give the drawn pages data to show.
			server.uploadCase("demo", "7", "car", "1", "media", "2", "opinion", "a");
			server.uploadCase("demo", "8", "car", "2", "media", "4", "opinion", "b");
			// node must be on the path. An exit code of 0 means the script's checks passed.
			Process node = new ProcessBuilder("node", "admin-page.js", server.url()).directory(new File("src/test/js"))
					.inheritIO().start();
			assertEquals(0, node.waitFor());
		}
	}
}
