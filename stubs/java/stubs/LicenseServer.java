// Stand-in for the licence server (qonline.cfg licenseServerUrl); it always refuses.
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the licence server (qonline.cfg licenseServerUrl, asked by
 * LicenseInformation.requestLicense). It always refuses: every key is unknown, no licence is
 * granted. Started by a test on a free local port, or on its own (main: stubs/bin/start); url() is the value for
 * licenseServerUrl.
 */
public final class LicenseServer implements AutoCloseable {

	private final HttpServer http;
	/** the form bodies of the requests received ("key=...&cached=..."), in order */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	public LicenseServer() throws IOException {
		this(0);
	}

	/** @param port the local port, 0 for a free one */
	public LicenseServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/license", exchange -> {
			requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = "unknown key".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(403, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/license";
	}

	@Override
	public void close() {
		http.stop(0);
	}

	/** Runs on its own until the process ends, printing each request: java stubs.LicenseServer [port]. */
	public static void main(String[] args) throws Exception {
		LicenseServer server = new LicenseServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("licence server stand-in: " + server.url());
		for (int seen = 0;; Thread.sleep(500))
			for (; seen < server.requests.size(); seen++)
				System.out.println("licence request refused: " + server.requests.get(seen));
	}
}
