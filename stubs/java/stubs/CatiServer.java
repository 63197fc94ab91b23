// Stand-in for the CATI server and its dialer (WebCatiHandler); see the class comment.
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stands in for the CATI server and its dialer (WebCatiHandler: POST {catiServ}/webcati/v1/normal/a/<call>, JSON
 * bodies). The address is the catiServ of a case's CATI header ("catiHeader" line of its data file); the login is
 * qonline.cfg catiCust/catiUser/catiPass. CreateSession grants a "gwc" session cookie to that login only; the dialer
 * calls (DialerRecordOn/Off, DialerPlaybackOn/Off) are recorded when they carry a granted cookie; the prequota reads
 * answer from the prequotas a test adds. Started by a test on a free local port, or on its own (main: stubs/bin/start);
 * url() is the catiServ value. Plain HTTP/1.1 on a socket, one request a connection: the client looks for the header
 * name "Set-Cookie" as written, which the JDK's HttpServer would send as "Set-cookie".
 */
public final class CatiServer implements AutoCloseable {

	private final ServerSocket socket;
	private final String customer, login, password;
	private final Set<String> sessions = new CopyOnWriteArraySet<String>();
	private final JsonArray prequotas = new JsonArray(), cells = new JsonArray();
	/** the dialer calls received with a valid session: the call's name and its JSON body */
	public final List<String> calls = new CopyOnWriteArrayList<String>();

	public CatiServer(String customer, String login, String password) throws IOException {
		this(customer, login, password, 0);
	}

	/** @param port the local port, 0 for a free one */
	public CatiServer(String customer, String login, String password, int port) throws IOException {
		this.customer = customer;
		this.login = login;
		this.password = password;
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (!socket.isClosed()) {
				try (Socket connection = socket.accept()) {
					handle(connection);
				} catch (IOException | RuntimeException e) {
					// closed, or a client that went away or sent no HTTP request
				}
			}
		}, "CatiServer");
		thread.setDaemon(true);
		thread.start();
	}

	public String url() {
		return "http://127.0.0.1:" + socket.getLocalPort();
	}

	/** A prequota {@code name} of a study with one cell {@code value}: {@code success} of {@code wanted} reached. */
	public void addPrequota(String study, String name, String value, int success, int wanted) {
		JsonObject quota = new JsonObject();
		quota.addProperty("_id", "pq" + (prequotas.size() + 1));
		quota.addProperty("name", name);
		quota.addProperty("studyID", study);
		prequotas.add(quota);
		JsonObject cell = new JsonObject();
		cell.addProperty("prequotaID", quota.get("_id").getAsString());
		cell.addProperty("value", value);
		cell.addProperty("currentWithSuccess", success);
		cell.addProperty("totalWanted", wanted);
		cells.add(cell);
	}

	private void handle(Socket connection) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
		String call = in.readLine().split(" ")[1].replaceFirst("\\?.*", "").substring("/webcati/v1/normal/a/".length());
		String cookie = null;
		int length = 0;
		for (String line; !(line = in.readLine()).isEmpty();) {
			if (line.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(line.substring(15).trim());
			else if (line.toLowerCase().startsWith("cookie:"))
				cookie = line.substring(7).trim();
		}
		char[] chars = new char[length];
		for (int n = 0; n < length;)
			n += in.read(chars, n, length - n);
		JsonObject body = JsonParser.parseString(new String(chars)).getAsJsonObject();
		JsonObject answer = new JsonObject();
		String setCookie = "";
		boolean ok = false;
		if (call.equals("CreateSession")) {
			ok = customer.equals(text(body, "customerName")) && login.equals(text(body, "login")) && password.equals(text(body, "password"));
			if (ok) {
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				setCookie = "Set-Cookie: gwc=" + session + "; Path=/\r\n";
			}
		} else if (cookie != null && cookie.startsWith("gwc=") && sessions.contains(cookie.substring(4))) {
			ok = true;
			if (call.equals("studyPrequotaListRead"))
				answer.add("data", select(prequotas, "studyID", text(body, "studyID")));
			else if (call.equals("studyPrequotaCellListRead"))
				answer.add("data", select(cells, "prequotaID", text(body, "prequotaID")));
			else
				calls.add(call + " " + body);
		}
		answer.addProperty("success", ok);
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		OutputStream out = connection.getOutputStream();
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n" + setCookie + "Content-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(bytes);
		out.flush();
	}

	private static JsonArray select(JsonArray items, String field, String value) {
		JsonArray result = new JsonArray();
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).getAsJsonObject().get(field).getAsString().equals(value))
				result.add(items.get(i));
		return result;
	}

	private static String text(JsonObject body, String field) {
		return body.has(field) && !body.get(field).isJsonNull() ? body.get(field).getAsString() : null;
	}

	@Override
	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/**
	 * Runs on its own until the process ends, printing each dialer call:
	 * java stubs.CatiServer customer login password [port].
	 */
	public static void main(String[] args) throws Exception {
		CatiServer server = new CatiServer(args[0], args[1], args[2], args.length > 3 ? Integer.parseInt(args[3]) : 0);
		System.out.println("CATI server stand-in: " + server.url() + " (login " + args[0] + "/" + args[1] + ")");
		for (int seen = 0;; Thread.sleep(500))
			for (; seen < server.calls.size(); seen++)
				System.out.println("CATI dialer call: " + server.calls.get(seen));
	}
}
