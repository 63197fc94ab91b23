package quabedex.base;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A list of text lines with a read cursor. Files are read and written line by line in the given
 * encoding; a null encoding means UTF-8. A byte order mark at the start of a file is dropped when
 * it is read.
 */
public class LineBuffer {

	/**
	 * Lines may be null. The cursor indexes this list, and only rewind, nextLine, skipAll and
	 * loadFile move it.
	 */
	private final List<String> lines = new ArrayList<String>();
	private int position = 0;

	public LineBuffer() {
	}

	public LineBuffer(String[] lines) {
		if (lines != null)
			this.lines.addAll(Arrays.asList(lines));
	}

	/**
	 * Adding lines never moves the cursor, so once the last line has been read, hasNext turns true
	 * again after an add.
	 */
	public final void addLine(String line) {
		lines.add(line);
	}

	public final void addLines(List<String> list) {
		lines.addAll(list);
	}

	public final void addAllLines(LineBuffer other) {
		lines.addAll(other.lines);
	}

	/**
	 * Moves the cursor back to the first line.
	 */
	public final void rewind() {
		position = 0;
	}

	public final boolean hasNext() {
		return position < lines.size();
	}

	/**
	 * @return the line at the cursor, which then moves on; null after the last line.
	 */
	public final String nextLine() {
		// A stored null line also comes back as null; hasNext tells it apart from the end.
		if (position >= lines.size())
			return null;
		return lines.get(position++);
	}

	/**
	 * Moves the cursor past the last line.
	 *
	 * @return the number of lines
	 */
	public final int skipAll() {
		position = lines.size();
		return lines.size();
	}

	public final String lineAt(int index) {
		return lines.get(index);
	}

	public final int size() {
		return lines.size();
	}

	public final boolean isEmpty() {
		return lines.isEmpty();
	}

	public final boolean containsLine(String line) {
		return lines.contains(line);
	}

	public final String[] toArray() {
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * @return the lines joined with "\n", without a line break after the last one.
	 */
	@Override
	public String toString() {
		return String.join("\n", lines);
	}

	/**
	 * Replaces each "$name" in the lines by the value that the tree holds under that name (the
	 * names in the tree are written with or without the leading '$'). Where several names match
	 * at one place the longest wins; unknown names stay as they are, and replaced text is not
	 * searched again.
	 *
	 * @param values NamedValue (or other Named) entries; a value is written with its toString()
	 * @return a new buffer with the replaced lines
	 */
	public final LineBuffer substitute(NameTree values) {
		List<String> keys = new ArrayList<String>();
		List<String> texts = new ArrayList<String>();
		for (Iterator it = values.iterator(); it.hasNext();) {
			Named entry = (Named) it.next();
			// Keys always start with '$', so a tree name of "x" or "$x" both match "$x" in a line.
			String key = entry.getName().startsWith("$") ? entry.getName() : "$" + entry.getName();
			Object value = entry instanceof NamedValue ? ((NamedValue) entry).getValue()
					: entry instanceof DataEntity ? ((DataEntity) entry).getValue() : entry;
			keys.add(key);
			// A null value is written as the empty string, so its "$x" vanishes from the line.
			texts.add(value == null ? "" : value.toString());
		}
		LineBuffer result = new LineBuffer();
		for (String line : lines) {
			// Null lines and lines without '$' are copied as they are.
			if (line == null || line.indexOf('$') < 0) {
				result.addLine(line);
				continue;
			}
			StringBuilder sb = new StringBuilder();
			int from = 0, at;
			while ((at = line.indexOf('$', from)) >= 0) {
				int best = -1;
				// Example: with keys "$a" and "$ab", the text "$abc" matches both and "$ab" wins.
				// Among equal lengths, the first key in tree order wins.
				for (int k = 0; k < keys.size(); k++) {
					if (line.startsWith(keys.get(k), at) && (best < 0 || keys.get(k).length() > keys.get(best).length()))
						best = k;
				}
				// No key matches here, so the '$' is copied and the search resumes after it. "$$a"
				// keeps the first '$' and replaces "$a".
				if (best < 0) {
					sb.append(line, from, at + 1);
					from = at + 1;
				} else {
					sb.append(line, from, at).append(texts.get(best));
					// Jumping past the key in the source line keeps inserted text from being
					// searched again.
					from = at + keys.get(best).length();
				}
			}
			sb.append(line.substring(from));
			result.addLine(sb.toString());
		}
		return result;
	}

	/**
	 * Lays the lines out as table columns, one line per cell group: a column holds at most
	 * rowsPerColumn lines (no limit when it is 0 or less), and a new column also starts at every
	 * line index in columnBreaks. Rows of shorter columns are filled with cellsPerEntry empty
	 * cells.
	 *
	 * @return one buffer per table row, holding one line per column
	 */
	public final LineBuffer[] splitRows(int rowsPerColumn, Set<Integer> columnBreaks, int cellsPerEntry) {
		List<List<String>> columns = new ArrayList<List<String>>();
		List<String> column = new ArrayList<String>();
		for (int i = 0; i < lines.size(); i++) {
			boolean full = rowsPerColumn > 0 && column.size() >= rowsPerColumn;
			boolean forced = columnBreaks != null && columnBreaks.contains(i);
			if (!column.isEmpty() && (full || forced)) {
				columns.add(column);
				column = new ArrayList<String>();
			}
			column.add(lines.get(i));
		}
		if (!column.isEmpty())
			columns.add(column);
		int rowCount = 0;
		for (List<String> c : columns)
			rowCount = Math.max(rowCount, c.size());
		StringBuilder empty = new StringBuilder();
		// A cellsPerEntry of 0 or less gives an empty filler string.
		for (int i = 0; i < cellsPerEntry; i++)
			empty.append("<td></td>");
		// An empty buffer gives an empty array.
		LineBuffer[] rows = new LineBuffer[rowCount];
		for (int r = 0; r < rowCount; r++) {
			rows[r] = new LineBuffer();
			for (List<String> c : columns)
				rows[r].addLine(r < c.size() ? c.get(r) : empty.toString());
		}
		return rows;
	}

	public final void writeTo(PrintWriter out) {
		for (String line : lines)
			out.println(line);
	}

	/**
	 * Replaces the content by the lines of a file.
	 *
	 * @param encoding charset name, null for UTF-8
	 */
	public final void loadFile(String path, String encoding) throws IOException {
		// Lines are collected separately first, so a read error leaves the current content and
		// cursor unchanged.
		List<String> read = new ArrayList<String>();
		// An unknown charset name throws UnsupportedEncodingException, which is an IOException.
		try (BufferedReader reader = new BufferedReader(encoding == null
				? new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)
				: new InputStreamReader(new FileInputStream(path), encoding))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Only the first line is checked for the mark.
				if (read.isEmpty() && line.startsWith("\uFEFF"))
					line = line.substring(1);
				read.add(line);
			}
		}
		lines.clear();
		lines.addAll(read);
		position = 0;
	}

	/**
	 * Same as loadFile, but an error is printed to the handler instead of thrown.
	 */
	public final void loadFileWithHandler(String path, String encoding, TextPrinter handler) {
		try {
			loadFile(path, encoding);
		} catch (IOException e) {
			handler.printObject(e);
		}
	}

	/**
	 * Writes the lines to a file in UTF-8, replacing its content.
	 */
	public final void writeFile(String path) throws IOException {
		write(new File(path), null, false);
	}

	/**
	 * Writes the lines to a file in the given encoding (null for UTF-8), replacing its content.
	 */
	public final void writeFileWithEncoding(String path, String encoding) throws IOException {
		write(new File(path), encoding, false);
	}

	/**
	 * Same as writeFileWithEncoding, but an error is printed to the handler instead of thrown.
	 */
	public final void writeFileWithEncoding(String path, String encoding, TextPrinter handler) {
		try {
			write(new File(path), encoding, false);
		} catch (IOException e) {
			handler.printObject(e);
		}
	}

	/**
	 * Same as writeFile, but an error is printed to the handler instead of thrown.
	 */
	public final void writeFileWithHandler(String path, TextPrinter handler) {
		writeFileWithEncoding(path, null, handler);
	}

	/**
	 * Appends the lines to a file in UTF-8; the file is created if it does not exist.
	 */
	public final void appendFile(String path) throws IOException {
		write(new File(path), null, true);
	}

	/**
	 * Appends the lines to a file in the given encoding (null for UTF-8); the file is created if
	 * it does not exist.
	 */
	public final void appendToFile(File file, String encoding) throws IOException {
		write(file, encoding, true);
	}

	private void write(File file, String encoding, boolean append) throws IOException {
		// Opening the stream creates or truncates the file before the encoding is checked.
		FileOutputStream stream = new FileOutputStream(file, append);
		Writer writer;
		try {
			writer = encoding == null ? new OutputStreamWriter(stream, StandardCharsets.UTF_8)
					: new OutputStreamWriter(stream, encoding);
		} catch (IOException e) {
			// The writer could not be built, so nothing else would close the stream.
			stream.close();
			throw e;
		}
		try (BufferedWriter out = new BufferedWriter(writer)) {
			for (String line : lines) {
				out.write(line);
				// newLine writes the platform line separator, unlike the "\n" used by toString.
				out.newLine();
			}
		}
	}
}
