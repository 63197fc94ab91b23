package quabedex.base;

import java.io.PrintStream;

/**
 * Text output of the logger and the stores. Everything goes through print and println, so a
 * subclass that overrides these two (for example one that collects the lines) also gets the
 * exceptions passed to printObject.
 */
public class TextPrinter {

	private final PrintStream out;

	public TextPrinter(PrintStream out) {
		this.out = out;
	}

	public void print(String text) {
		out.print(text);
	}

	public void println(String text) {
		out.println(text);
	}

	/**
	 * Prints an exception and its stack trace, one line per frame.
	 */
	public void printObject(Exception e) {
		// Goes through println, not the stream, so an overriding subclass gets the trace lines
		// too. Only this exception's frames are printed.
		println(e.toString());
		for (StackTraceElement frame : e.getStackTrace()) {
			println("\tat " + frame);
		}
	}
}
