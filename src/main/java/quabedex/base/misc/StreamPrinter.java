package quabedex.base.misc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Thread that reads the output of a started process line by line and prints each line with a tag
 * to the console, so that the process never blocks on a full pipe.
 */
public final class StreamPrinter extends Thread {

	private final InputStream stream;
	private final String tag;

	public StreamPrinter(InputStream stream, String tag) {
		this.stream = stream;
		this.tag = tag;
		// A daemon, so a process that never closes its output does not keep the JVM alive.
		setDaemon(true);
	}

	@Override
	public void run() {
		// Decodes with the platform's default charset.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
			String line;
			while ((line = reader.readLine()) != null) {
				System.out.println(tag + "> " + line);
			}
		} catch (IOException e) {
			// The error is printed in place of any further lines, and the thread then ends.
			System.out.println(tag + "> " + e);
		}
	}
}
