// Stand-in for the screenshot robot <binPath>/robot.jar (printcase, printinterview); see the class comment.
package stubs;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Stands in for the screenshot robot <binPath>/robot.jar that the server runs as
 * {@code java -jar robot.jar <binPath> capture <url> <target folder> <delay ms> <width px>}
 * (RessourceAccessImpl.cropFile). It loads the page at the url after the delay and stores what it
 * got in the target folder as capture.html (the real robot draws it as an image); each run adds a
 * line to <binPath>/robot.log. Exit code 0 when the page came with status 200.
 */
public final class Robot {

	public static void main(String[] args) throws Exception {
		if (args.length < 6 || !args[1].equals("capture")) {
			System.err.println("usage: robot.jar <dir> capture <url> <target> <delay> <width>");
			System.exit(2);
		}
		Path log = Paths.get(args[0], "robot.log");
		Thread.sleep(Long.parseLong(args[4]));
		int status;
		try {
			HttpResponse<String> page = HttpClient.newHttpClient().send(
					HttpRequest.newBuilder(URI.create(args[2])).GET().build(),
					HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			status = page.statusCode();
			Path target = Files.createDirectories(Paths.get(args[3]));
			Files.write(target.resolve("capture.html"), page.body().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			status = -1;
		}
		Files.write(log, ("capture " + args[2] + " width " + args[5] + ": " + status + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		System.exit(status == 200 ? 0 : 1);
	}
}
