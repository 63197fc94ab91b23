/*
 * Each test writes a script into the demo survey of its own TestServer and starts an interview
 * with a startsurvey request. It then submits answers through server.answer and reads the hidden
 * qname field to see which question the server shows next. To check stored data, the
 * QuestionnaireView is looked up in the registry by survey name and by the lfd hidden field of the
 * first page, and createState(...).serialize() gives the case as text. The try-with-resources
 * block closes the server at the end of each test.
 */
package quabedex.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import quabedex.html.qview.QuestionnaireView;
import quabedex.html.server.TestServer;

/**
 * A script of a single and a filtered numeric question run as the server runs a survey; a numeric answer that fails
 * its format or an assertion is asked again, and the finished case holds the values the server stores. A grid
 * question shows its answer cells on its first display; html settings render without a colour list or a multigrid
 * rule class; a jump set at run time is stored with the case until it is taken.
 */
class ExampleInterviewTest {

	@Test
	void formatCheckAndTheStoredCase() throws Exception {
		try (TestServer server = new TestServer()) {
			// q2 is filtered by q1 eq 1, and its single label 1 carries the nf2 format, so its
			// answer field is q2_1n.
			Files.write(server.home.resolve("surveys/demo/text/skript.q"), Arrays.asList(
					"datawritecondition = true;",
					"opennumformat nf2 = 1 2 0 0 0 99 \"Please enter 0-99\";",
					"singleq q1;", "text = \"Do you own a car?\";", "labels = 1 \"yes\" 2 \"no\";",
					"numq q2;", "text = \"How many cars?\";", "labels = 1 \"cars\" format nf2;", "flt = q1 eq 1;",
					"assert q2.1 ne 7;", "block main = (q1 q2);"));
			String page = server.get("action", "startsurvey", "survey", "demo", "idmode", "t");
			String lfd = TestServer.hidden(page, "lfd");
			// Answering yes meets q2's filter, so the next page must show q2 rather than the end
			// of the interview.
			page = server.answer(page, "q1s", "1");
			assertEquals("q2", TestServer.hidden(page, "qname"));
			// 150 is outside the range the nf2 message asks for, so q2 is shown again with that
			// message in a qerror div.
			page = server.answer(page, "q2_1n", "150");
			assertEquals("q2", TestServer.hidden(page, "qname"));
			assertTrue(page.contains("<div class=\"qerror\">Please enter 0-99</div>"), page);
			// an assertion without a message asks again too
			page = server.answer(page, "q2_1n", "7");
			assertEquals("q2", TestServer.hidden(page, "qname"));
			// The view is looked up while the interview is still running and is kept so the stored
			// case can be read after the last answer.
			QuestionnaireView view = server.surveyServer().getQviewRegistry().findAndRename("demo", lfd, null);
			page = server.answer(page, "q2_1n", "3");
			assertTrue(page.contains("Thank you for taking part in this survey."), page);
			// the case as printReport stores it for a finished interview
			String data = view.createState(true).serialize().toString();
			// The trailing newline pins each value to its end, so that "\"q2.1\" \"3\"" would not
			// also match a stored 31; currentPath holds the block and the last screen shown.
			for (String line : new String[] { "\"completed\" \"true\"", "\"currentPath\" \"main q2\"", "\"q1\" \"1\"", "\"q2.1\" \"3\"" })
				assertTrue(data.contains(line + "\n"), data);
		}
	}

	@Test
	void gridShowsItsAnswerCellsOnFirstDisplay() throws Exception {
		try (TestServer server = new TestServer()) {
			Files.write(server.home.resolve("surveys/demo/text/skript.q"), Arrays.asList(
					"datawritecondition = true;",
					"singlegridq g1;", "text = \"Rate\";", "labels = 1 \"tea\" 2 \"coffee\";",
					"gridlabels = 1 \"good\" 2 \"bad\";", "block main = (g1);"));
			String page = server.get("action", "startsurvey", "survey", "demo", "idmode", "t");
			// The second cell's radio button is already in the first page, before any answer has
			// been given.
			assertTrue(page.contains("<input type=\"radio\" name=\"g1_2_1sg\" value=\"2\""), page);
			String lfd = TestServer.hidden(page, "lfd");
			QuestionnaireView view = server.surveyServer().getQviewRegistry().findAndRename("demo", lfd, null);
			// Both cells are answered in one submit; field g1_X_1sg is stored as variable g1.X.1,
			// as the assertion below checks.
			page = server.answer(page, "g1_1_1sg", "1", "g1_2_1sg", "2");
			assertTrue(page.contains("Thank you for taking part in this survey."), page);
			String data = view.createState(true).serialize().toString();
			assertTrue(data.contains("\"g1.1.1\" \"1\"\n") && data.contains("\"g1.2.1\" \"2\"\n"), data);
		}
	}

	@Test
	void layoutAndGridModeSettingsWithoutTheirExtrasStillRender() throws Exception {
		try (TestServer server = new TestServer()) {
			Files.write(server.home.resolve("surveys/demo/text/skript.q"), Arrays.asList(
					"datawritecondition = true;", "html {layout = 2; multigridq = plain; selectmode = deselect;};",
					"singleq q1;", "text = \"One\";", "labels = 1 \"yes\" 2 \"no\";",
					"multigridq g1;", "text = \"Rate\";", "labels = 1 \"tea\" 2 \"coffee\";",
					"gridlabels = 1 \"good\" 2 \"bad\";", "block main = (q1 g1);"));
			String page = server.get("action", "startsurvey", "survey", "demo", "idmode", "t");
			// With the layout setting the radio input is written with unquoted attributes, unlike
			// the quoted form in the first test.
			assertTrue(page.contains("<input type=radio name=q1s"), page);
			page = server.answer(page, "q1s", "1");
			assertEquals("g1", TestServer.hidden(page, "qname"));
			// Even with multigridq = plain and no rule class, the grid's cell fields with the mg
			// suffix are rendered.
			assertTrue(page.contains("g1_2_1mg"), page);
		}
	}

	@Test
	void nextScreenJumpIsStoredWithTheCaseUntilTaken() throws Exception {
		try (TestServer server = new TestServer()) {
			Files.write(server.home.resolve("surveys/demo/text/skript.q"), Arrays.asList(
					"datawritecondition = true;", "startactionblock = { setnextscreen(q1, q3); };",
					"singleq q1;", "text = \"One\";", "labels = 1 \"yes\" 2 \"no\";",
					"singleq q2;", "text = \"Two\";", "labels = 1 \"yes\" 2 \"no\";",
					"singleq q3;", "text = \"Three\";", "labels = 1 \"yes\" 2 \"no\";",
					"block main = (q1 q2 q3);"));
			String page = server.get("action", "startsurvey", "survey", "demo", "idmode", "t");
			QuestionnaireView view = server.surveyServer().getQviewRegistry().findAndRename("demo", TestServer.hidden(page, "lfd"), null);
			// Before any answer, the state already holds the jump from q1 to q3 that the start
			// action block set.
			assertTrue(view.createState(false).serialize().toString().contains("\"nextScreens\" [{\"screenName\":\"q1\",\"target\":\"q3\"}]"));
			page = server.answer(page, "q1s", "1");
			// Answering q1 takes the stored jump, so q2 is skipped.
			assertEquals("q3", TestServer.hidden(page, "qname"));
			// Once taken, the jump is removed, and the stored list is empty.
			assertTrue(view.createState(false).serialize().toString().contains("\"nextScreens\" []"));
		}
	}
}
