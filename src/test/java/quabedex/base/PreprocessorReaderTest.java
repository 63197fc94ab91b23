/*
 * Feeds lines through PreprocessorReader from a TextSource backed by an iterator, and collects the
 * lines it passes on until it returns null.
 */
package quabedex.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class PreprocessorReaderTest {

	private static List<String> read(String[] defines, String... lines) {
		Iterator<String> it = Arrays.asList(lines).iterator();
		PreprocessorReader reader = new PreprocessorReader(new TextSource() {
			@Override
			public String readText() {
				// null ends the source, and the reader's null ends the loop below.
				return it.hasNext() ? it.next() : null;
			}
		}, defines);
		List<String> out = new ArrayList<String>();
		String s;
		while ((s = reader.readText()) != null)
			out.add(s);
		return out;
	}

	/** #ifdef/#else with a given define: ScriptEngineTest.macroIfdefAndInclude, which reads a script as the server does */
	@Test
	void ifndefAndDefineInTheScript() {
		// With demoversion given, #ifndef drops x; #define local inside the script makes #ifdef
		// local true, and #end closes a block like #endif, leaving a and e.
		assertEquals(List.of("a", "e"),
				read(new String[] { "demoversion" }, "a", "#ifndef demoversion", "x", "#endif", "#define local", "#ifdef local", "e", "#end"));
	}

	@Test
	void nestedInactiveBlockStaysInactiveAfterElse() {
		// Without defines, outer is false, so neither branch of the inner #ifdef and #else is
		// kept; only z follows both #end lines.
		assertEquals(List.of("z"),
				read(null, "#ifdef outer", "#ifdef inner", "a", "#else", "b", "#end", "#end", "z"));
	}
}
