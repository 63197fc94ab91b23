// Stand-in for the usage (billing) server (qonline.cfg usageServerUrl); it refuses every report.
package stubs;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the usage (billing) server (qonline.cfg usageServerUrl, posted to by
 * Company.sendUsage with ?action=sendusage and a Java-serialized Company). It reads each report
 * and refuses it (HTTP 503), so the sender must keep its usage. Started by a test on a free local
 * port, or on its own (main: stubs/bin/start); url() is the value for usageServerUrl.
 */
public final class UsageServer implements AutoCloseable {

	private final HttpServer http;
	/** the reports received: the query and the reporting company (its toString) */
	public final List<String> reports = new CopyOnWriteArrayList<String>();

	public UsageServer() throws IOException {
		this(0);
	}

	/** @param port the local port, 0 for a free one */
	public UsageServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/usage", exchange -> {
			try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
				reports.add(exchange.getRequestURI().getQuery() + " " + in.readObject());
			} catch (ClassNotFoundException e) {
				reports.add(exchange.getRequestURI().getQuery() + " " + e);
			}
			byte[] answer = "false".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(503, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/usage";
	}

	@Override
	public void close() {
		http.stop(0);
	}

	/** Runs on its own until the process ends, printing each report: java stubs.UsageServer [port]. */
	public static void main(String[] args) throws Exception {
		UsageServer server = new UsageServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("usage server stand-in: " + server.url());
		for (int seen = 0;; Thread.sleep(500))
			for (; seen < server.reports.size(); seen++)
				System.out.println("usage report refused: " + server.reports.get(seen));
	}
}
