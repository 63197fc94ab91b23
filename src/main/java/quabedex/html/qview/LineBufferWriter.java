package quabedex.html.qview;

import quabedex.base.LineBuffer;
import quabedex.base.TextPrinter;

/**
 * Printer that collects the factory's output in a line buffer instead of a stream, so that the
 * script check can read the messages back line by line.
 */
public final class LineBufferWriter extends TextPrinter {

	private final LineBuffer lines;

	private String pending = "";

	public LineBufferWriter(LineBuffer lines) {
		// There is no stream: all output goes to the line buffer.
		super(null);
		this.lines = lines;
	}

	/**
	 * Text printed without a line end waits for the next println.
	 */
	@Override
	public void print(String text) {
		// Text still pending when printing stops never reaches the buffer.
		pending += text;
	}

	@Override
	public void println(String text) {
		lines.addLine(pending + text);
		pending = "";
	}
}
