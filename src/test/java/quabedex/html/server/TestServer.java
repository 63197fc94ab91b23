package quabedex.html.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import javax.servlet.MultipartConfigElement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Runs SurveyServlet in Jetty on a private copy of the installation folder (install/), as web.xml joins it, and
 * talks to it over HTTP with one cookie jar.
 */
public final class TestServer implements AutoCloseable {

	public final Path home;
	public final Path config;
	private final Server jetty;
	private final String base;
	private final HttpClient client;

	/** @param settings qonline.cfg lines added to (or overriding) the installed ones */
	public TestServer(String... settings) throws Exception {
		// Temporary home that close() deletes again, so no test sees another's surveys or users.
		home = Files.createTempDirectory("qtest");
		copy(Paths.get("install"), home);
		config = home.resolve("config");
		StringBuilder cfg = new StringBuilder();
		// Paths written as "=install/..." are pointed at the copy, with backslashes turned into
		// slashes. For example, "x=install/surveys" becomes "x=/tmp/qtest123/surveys".
		for (String line : Files.readAllLines(config.resolve("qonline.cfg")))
			cfg.append(line.replace("=install/", "=" + home.toString().replace('\\', '/') + "/")).append('\n');
		// Extra settings are appended after the installed lines, so a repeated key comes last in
		// the file.
		for (String line : settings)
			cfg.append(line).append('\n');
		Files.write(config.resolve("qonline.cfg"), cfg.toString().getBytes(StandardCharsets.UTF_8));

		jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		// Bound to the loopback address only. The port is left for Jetty to choose.
		connector.setHost("127.0.0.1");
		jetty.addConnector(connector);
		// The SESSIONS option gives the servlet HTTP sessions. The login state lives in the
		// session that the cookie jar carries.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ServletHolder holder = new ServletHolder(SurveyServlet.class);
		holder.setInitParameter("configpath", config.toString());
		// A positive init order loads the servlet during jetty.start(), not on the first request,
		// so a bad configuration fails here.
		holder.setInitOrder(1);
		// Without a multipart config the servlet could not read the uploaded parts of importsurvey
		// or the case uploads. Temporary files go to home.
		holder.getRegistration().setMultipartConfig(new MultipartConfigElement(home.toString()));
		context.addServlet(holder, "/SurveyServlet");
		// the static web content (the admin page's scripts and styles)
		context.setResourceBase("src/main/webapp");
		context.addServlet(DefaultServlet.class, "/");
		jetty.setHandler(context);
		jetty.start();
		// The chosen port is only known once the connector has opened in start().
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/SurveyServlet";
		// One cookie jar for every request. A later login, even as another user, replaces the
		// session cookie, so the tests log the administrator in again before admin actions.
		client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	public String url() {
		return base;
	}

	/** GET with the given name/value pairs. */
	public String get(String... params) {
		return send(HttpRequest.newBuilder(URI.create(base + "?" + form(params))).GET().build()).body();
	}

	/** POST of a url-encoded form. */
	public String post(String... params) {
		return send(HttpRequest.newBuilder(URI.create(base))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form(params))).build()).body();
	}

	/** POST of a multipart form: fields, then one file part named {@code fileField}. */
	public String postFile(Map<String, String> fields, String fileField, String fileName, byte[] content) {
		String boundary = UUID.randomUUID().toString();
		StringBuilder head = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet())
			head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(e.getKey())
					.append("\"\r\n\r\n").append(e.getValue()).append("\r\n");
		head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fileField)
				.append("\"; filename=\"").append(fileName).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		// The head, content and tail are joined as bytes, so binary content such as a zip never
		// goes through a charset.
		byte[] h = head.toString().getBytes(StandardCharsets.UTF_8);
		byte[] t = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] body = new byte[h.length + content.length + t.length];
		System.arraycopy(h, 0, body, 0, h.length);
		System.arraycopy(content, 0, body, h.length, content.length);
		System.arraycopy(t, 0, body, h.length + content.length, t.length);
		return send(HttpRequest.newBuilder(URI.create(base))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body)).build()).body();
	}

	/** POST of a body of the given content type (e.g. JSON); the name/value pairs go into the query string. */
	public String postBody(String contentType, String body, String... params) {
		return send(HttpRequest.newBuilder(URI.create(base + "?" + form(params))).header("Content-Type", contentType)
				.POST(HttpRequest.BodyPublishers.ofString(body)).build()).body();
	}

	/** POST of a JSON request frame to a client API (client=webcati, emaildispatcher); the answer as a JSON object. */
	public com.google.gson.JsonObject call(String client, String action, String frame) {
		return com.google.gson.JsonParser.parseString(postBody("application/json", frame, "client", client, "action", action))
				.getAsJsonObject();
	}

	/** The name/value pairs of a and then those of b. */
	public static String[] concat(String[] a, String... b) {
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/** Logs in as the installed administrator; returns the menu page. */
	public String login() {
		return post("action", "initiallogin", "company", "demo", "name", "admin", "password", "admin");
	}

	/** The value of a hidden input of a page, or null. */
	public static String hidden(String page, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern
				.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
		return m.find() ? m.group(1) : null;
	}

	/** The fields an interview page posts back: action, qname, survey, respid, lfd, _rpass. */
	public static Map<String, String> pageFields(String page) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String name : new String[] { "action", "qname", "survey", "respid", "lfd", "_rpass" })
			fields.put(name, hidden(page, name));
		return fields;
	}

	/** Posts an interview page back with the given answers added to its fields. */
	public String answer(String page, String... answers) {
		Map<String, String> fields = pageFields(page);
		// Six hidden fields times two, plus the answers. A field missing from the page gives null,
		// which URLEncoder.encode rejects with an exception.
		String[] all = new String[fields.size() * 2 + answers.length];
		int i = 0;
		for (Map.Entry<String, String> e : fields.entrySet()) {
			all[i++] = e.getKey();
			all[i++] = e.getValue();
		}
		System.arraycopy(answers, 0, all, i, answers.length);
		return post(all);
	}

	private HttpResponse<String> send(HttpRequest request) {
		try {
			return client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String form(String... params) {
		StringBuilder sb = new StringBuilder();
		// Pairs only: an odd trailing name has no value and is dropped.
		for (int i = 0; i + 1 < params.length; i += 2) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(params[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			// Files.walk yields each folder before its contents, so the target folder exists
			// before its files are copied into it.
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	@Override
	public void close() throws Exception {
		// Jetty stops first so that no request writes into the folder while it is being removed.
		jetty.stop();
		try (Stream<Path> paths = Files.walk(home)) {
			// Reverse order deletes children before their folder. A failed delete is ignored and
			// leaves the file behind.
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/** The survey server the servlet runs (its servlet context's attribute "surveyServer"). */
	public SurveyRequestHandler3 surveyServer() {
		// Null if the servlet has not set the attribute.
		return (SurveyRequestHandler3) ((ServletContextHandler) jetty.getHandler()).getServletContext().getAttribute("surveyServer");
	}

	/**
	 * Uploads a completed case as a tablet sends it (multipart "androiddatarequest": a zip holding the case's data
	 * file) with the given variable name/value pairs; returns the answer ("valid" or "invalid"). A server in demo mode
	 * writes no data file of its own interviews, so the case data jobs get their cases this way.
	 */
	public String uploadCase(String survey, String lfd, String... variables) throws IOException {
		// The file name follows survey#respid#lfd#date#cmpl.dat, with the respid set to "r" plus
		// lfd. For example, survey "demo" with lfd "7" gives demo#r7#7#20240101#cmpl.dat.
		java.util.List<String> lines = new java.util.ArrayList<String>(java.util.List.of("\"info\"", "\"surveyname\" \"" + survey + "\"",
				"\"respID\" \"r" + lfd + "\"", "\"id\" \"" + lfd + "\"", "\"saveDate\" \"20240101\"", "\"completed\" \"true\"", "\"variables\"",
				"\"_caseid\" \"" + lfd + "\"", "\"_respid\" \"r" + lfd + "\"", "\"_finished\" \"1\""));
		// Name/value pairs, as in form(): an odd trailing name is dropped.
		for (int i = 0; i + 1 < variables.length; i += 2)
			lines.add("\"" + variables[i] + "\" \"" + variables[i + 1] + "\"");
		lines.addAll(java.util.List.of("\"routing\"", "\"labels\"", "\"pbar\"", "\"pbar1\" (0)", "\"pbar2\" ()", ""));
		return uploadCaseFile(survey + "#r" + lfd + "#" + lfd + "#20240101#cmpl.dat", lines.toArray(new String[0]));
	}

	/**
	 * Uploads a case data file as a tablet sends it, like uploadCase, with the whole file given: its name
	 * (survey#respid#lfd#date#cmpl.dat) and lines, e.g. with the "defines" and "pbar" lines that loading the case into an
	 * interview reads (SurveyState.serialize writes them). Returns "valid" or "invalid".
	 */
	public String uploadCaseFile(String fileName, String... lines) throws IOException {
		java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
		try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
			out.putNextEntry(new java.util.zip.ZipEntry(fileName));
			out.write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		}
		// The request fields come from the file name: key[0] is the survey and key[2] the case
		// number. A name with fewer than three '#'-separated parts throws here.
		String[] key = fileName.split("#");
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("requesttype", "androiddatarequest");
		fields.put("surveyname", key[0]);
		fields.put("lfd", key[2]);
		return postFile(fields, "file", "case.zip", zip.toByteArray());
	}
}
