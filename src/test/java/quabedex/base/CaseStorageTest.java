package quabedex.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;

import quabedex.html.server.TestServer;

/**
 * Storage: a case data file saved and loaded through RessourceAccessImpl, and the quota file recounted from
 * it. ID lists in files and in the database: RespondentIdJobTest; the case key's round trip: InterviewJobTest.
 */
class CaseStorageTest {

	/** Case 7 of the demo survey as an interview saves it, completed or broken off. */
	private static SurveyState state(boolean completed, String... variables) {
		// Lines follow the case file's format: a section name, then quoted name/value pairs.
		LineBuffer lines = new LineBuffer();
		for (String line : new String[] { "\"info\"", "\"surveyname\" \"demo\"", "\"respID\" \"r1\"", "\"id\" \"7\"",
				"\"startDate\" \"01.02.2026 10:00:00\"", "\"current\" \"opinion\"", "\"completed\" \"" + completed + "\"",
				"\"cQuota\" \"carowners\"", "\"variables\"", "\"car\" \"1\"", "\"opinion\" \"good\"" })
			lines.addLine(line);
		// Extra variables follow the fixed ones in the variables section.
		for (String line : variables)
			lines.addLine(line);
		return new SurveyState(lines);
	}

	@Test
	void caseFileAndQuotaRecount() throws Exception {
		try (TestServer server = new TestServer()) {
			RessourceAccess ra = server.surveyServer().getResourceAccess();
			// the completed case replaces the break of the same case
			ra.setSurveyEnabled(state(false), false);
			ra.setSurveyEnabled(state(true), false);
			// Only .dat files are counted, so other files of the survey do not affect the count of
			// one.
			File[] stored = server.home.resolve("surveys/demo").toFile().listFiles((d, n) -> n.endsWith(".dat"));
			assertEquals(1, stored.length);
			assertTrue(stored[0].getName().startsWith("demo#r1#7#") && stored[0].getName().endsWith("#cmpl.dat"), stored[0].getName());
			assertTrue(Files.readString(stored[0].toPath()).contains("\"cQuota\" \"carowners\""));

			SurveyState loaded = ra.findSurvey("demo", "7");
			assertEquals("r1", loaded.getRespId());
			assertEquals("[car=1, opinion=good]", loaded.getVariables().toString());

			LinkedList<QuotaEntity> quotas = new LinkedList<QuotaEntity>();
			// The counts given here, 0 and 4, are replaced by the recount: carowners becomes 1
			// from case 7's cQuota, and nocar becomes 0.
			quotas.add(new QuotaEntity("carowners", 0, 5, "Car owners", ""));
			quotas.add(new QuotaEntity("nocar", 4, 5, "", ""));
			ra.setQuotaList("demo", quotas);
			ra.flushItem("demo");
			// the recount sets each quota to the stored cases that name it
			assertEquals("carowners 1 5\nnocar 0 5", Files.readString(server.home.resolve("surveys/demo/quotavars.lst")).trim());
			QuotaEntity first = ra.listAllQuotas("demo").getFirst();
			assertEquals("carowners 1 5 Car owners", first.name + " " + first.current + " " + first.target + " " + first.desc);

			// a backslash in a value comes back as written
			ra.setSurveyEnabled(state(true, "\"path\" \"C:\\temp\""), false);
			assertEquals("[car=1, opinion=good, path=C:\\temp]", ra.findSurvey("demo", "7").getVariables().toString());
		}
	}
}
