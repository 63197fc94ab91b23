/*
 * Checks that action getremotecontentbyurl relays a page fetched over http and refuses anything
 * else. A JDK HttpServer on a free loopback port answers /page with text built from the request's
 * query, and the servlet's reply must equal that text. A file URI into the server's own config
 * folder and a string that is not a URL both get "invalid url parameter". The page server is
 * stopped in finally, after the TestServer has closed.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** action=getremotecontentbyurl fetches a page for another server, only over http(s). */
class RemoteContentJobTest {

	@Test
	void fetchesHttpPagesOnly() throws Exception {
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/page", exchange -> {
			// Echoing the query back ("page for x=1") shows that the query string reaches the
			// remote page unchanged.
			byte[] body = ("page for " + exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		page.start();
		try (TestServer server = new TestServer()) {
			String url = "http://127.0.0.1:" + page.getAddress().getPort() + "/page?x=1";
			assertEquals("page for x=1", server.get("action", "getremotecontentbyurl", "url", url));
			// no login needed, but no local files either
			assertEquals("invalid url parameter", server.get("action", "getremotecontentbyurl", "url",
					server.config.resolve("users.lst").toUri().toString()));
			assertEquals("invalid url parameter", server.get("action", "getremotecontentbyurl", "url", "no url"));
		} finally {
			page.stop(0);
		}
	}
}
