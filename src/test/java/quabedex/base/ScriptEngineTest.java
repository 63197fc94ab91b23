/*
 * Each test writes a script through parse, which builds a QuestionnaireView with fixed ids and the
 * given preprocessor defines and returns its SurveyInterview. Messages written while the script is
 * read go to the instance LineBuffer, and problems() keeps only the lines that start with Error or
 * Warning. A single TestServer is shared by all tests in the class: it is started before them and
 * closed after them, so each parse overwrites the same skript.q.
 */
package quabedex.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import quabedex.html.qview.EnabledQViewFactory;
import quabedex.html.qview.LineBufferWriter;
import quabedex.html.qview.QuestionnaireView;
import quabedex.html.server.SurveyRequestHandler3;
import quabedex.html.server.TestServer;

/**
 * Scripts read as the server reads a survey's text/skript.q (RessourceAccessImpl.createForm:
 * CommentSkippingReader, Preprocessor, PreprocessorReader, TokenStream) into a SurveyInterview, with the
 * messages collected as the script check collects them. Scripts run as interviews are in
 * ExampleInterviewTest; an unknown command is reported by checkskript2 (SurveyFilesJobTest).
 */
class ScriptEngineTest {

	private static TestServer server;
	/**
	 * JUnit creates a new instance for each test method by default, so every test collects its
	 * messages in a fresh buffer.
	 */
	private final LineBuffer messages = new LineBuffer();

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/**
	 * defines lists the symbols seen by #ifdef, or is null when there are none; the script is
	 * written as UTF-8.
	 */
	private SurveyInterview parse(String[] defines, String... lines) throws Exception {
		Files.write(server.home.resolve("surveys/demo/text/skript.q"), Arrays.asList(lines), StandardCharsets.UTF_8);
		SurveyRequestHandler3 s = server.surveyServer();
		return new QuestionnaireView(s, new EnabledQViewFactory(new LineBufferWriter(messages)), "", s.getSurveyContext(), "demo",
				"9999", "99990001", "", "", "en", defines, null).getRuntime();
	}

	private List<String> problems() {
		List<String> found = new ArrayList<String>();
		// Rewinding makes reading start at the first message even if the buffer was read before.
		messages.rewind();
		while (messages.hasNext()) {
			String line = messages.nextLine();
			if (line.startsWith("Error") || line.startsWith("Warning"))
				found.add(line);
		}
		return found;
	}

	@Test
	void macroIfdefAndInclude() throws Exception {
		// part.q is written before parse so the #include in skript.q can find it in the same text
		// folder.
		Files.write(server.home.resolve("surveys/demo/text/part.q"), Arrays.asList("#yesno(q4 \"Included?\")"));
		// BIKE is defined, so the #ifdef branch declares q2 and the #else branch, and with it q3,
		// is dropped.
		SurveyInterview si = parse(new String[] { "BIKE" },
				"#macro #yesno(&name, &text)",
				"singleq &name;",
				"text = \"&text\";",
				"labels = 1 \"yes\" 2 \"no\";",
				"#endmacro",
				"#yesno(q1 \"Do you own a car?\")",
				"#ifdef BIKE",
				"#yesno(q2 \"Do you own a bike?\")",
				"#else",
				"#yesno(q3 \"never\")",
				"#endif",
				"#include \"part.q\"",
				"block main = (q1 q2 q4);");
		assertEquals(List.of(), problems());
		assertEquals("Do you own a bike?", si.getQuestion("q2").getQuestionText().toString());
		assertEquals("Included?", si.getQuestion("q4").getQuestionText().toString());
		assertNull(si.getQuestion("q3"));
	}

	@Test
	void arraySortOrderListsEveryAnsweredPosition() throws Exception {
		SurveyInterview si = parse(null, "array order[4];", "arraysortorder ord = order;",
				"singleq q1;", "labels = 1 \"yes\" 2 \"no\";", "block main = (q1);");
		QArray order = (QArray) si.findVariable("order");
		order.render(new Value(2), 2);
		order.render(new Value(1), 4);
		// Only the first two lines of the built block are checked.
		LineBuffer lines = si.getSortOrder("ord").buildBlock();
		assertEquals("2", lines.nextLine());
		assertEquals("1", lines.nextLine());
	}

	@Test
	void conditionAndComputeAgainstSetValues() throws Exception {
		SurveyInterview si = parse(null,
				"compute a = 0;",
				"compute b = 0;",
				"compute total = a + b * 2;",
				"decisionvar both = (a gt 3 and b eq 3);",
				"singleq q1;",
				"labels = 1 \"yes\" 2 \"no\";",
				"block main = (q1);");
		// The computed values follow the variables they are set from: total is 4 + 3 * 2 = 10, and
		// both is 1 because 4 gt 3 and 3 eq 3.
		si.findVariable("a").setValue(new Value(4));
		si.findVariable("b").setValue(new Value(3));
		assertEquals(10.0, si.findVariable("total").getValue().value);
		assertEquals(1.0, si.findVariable("both").getValue().value);
		// The condition is parsed from text and must be bound to the interview with init before
		// evaluate can read a and b.
		FilterCondition c = new FilterCondition("a gt 3 and (b eq 3 or b eq 4)");
		c.init(si);
		assertTrue(c.evaluate());
		// With b = 5, neither part of the or holds, and the decision variable both also drops to
		// 0.
		si.findVariable("b").setValue(new Value(5));
		assertFalse(c.evaluate());
		assertEquals(0.0, si.findVariable("both").getValue().value);
	}
}
