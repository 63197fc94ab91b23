package de.jalvivan.q.voting.state;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.PlusMinusBuffer;

/**
 * Collects exported lines into a PlusMinusBuffer: lines starting with "+" (numeric records) go
 * to its plus lines, lines starting with "-" (open answers) to its minus lines, both without the
 * marker. Any other line is kept as an error.
 */
public class ExportCollector implements ExportContext {
	/** Format code for an export that includes open data. */
	private static final int FORMAT_OPEN_DATA = 2;

	private PlusMinusBuffer buffer;
	private List<String> errors;

	public ExportCollector(PlusMinusBuffer buffer) {
		this.buffer = buffer;
		errors = new LinkedList<String>();
	}

	@Override
	public ExportCollector getWriter() {
		return this;
	}

	/**
	 * Fixed at FORMAT_OPEN_DATA whatever the buffer holds.
	 */
	public int getFormat() {
		return FORMAT_OPEN_DATA;
	}

	/**
	 * Only the first character is stripped: "+12" adds "12" and "++" adds "+". An empty line is
	 * kept as an error.
	 */
	public void writeLine(String line) {
		if (line.startsWith("+"))
			buffer.plusLines.addLine(line.substring(1));
		else if (line.startsWith("-"))
			buffer.minusLines.addLine(line.substring(1));
		else
			errors.add("unexpected export line: " + line);
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	/**
	 * Returns the live list, so entries added later show up in it.
	 */
	public List<String> getErrors() {
		return errors;
	}
}
