package quabedex.base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.usage.model.QCase;
import de.jalvivan.q.usage.model.QServer;
import de.jalvivan.q.usage.model.Survey;
import stubs.UsageServer;

/**
 * Usage metering runs only when licensed, so it is not reached through the servlet here. Its
 * rule: usage stored for later is sent again, and kept while the usage server refuses it.
 */
class UsageStoreTest {

	@Test
	void storedUsageIsKeptWhenRefused() throws Exception {
		Path dir = Files.createTempDirectory("usage");
		try (UsageServer usage = new UsageServer()) {
			Company company = new Company("Acme");
			company.addCase(new QServer("tablet"), new Survey("demo"), new QCase(5));
			UsageStore store = new UsageStore(dir.toString());
			assertTrue(store.saveUsage(company));
			// The file names before the send, to compare with those after it.
			String[] stored = dir.resolve("usage").toFile().list();

			// The usage server records the report and refuses it, so the stored files must stay
			// unchanged.
			store.sendStoredUsage(usage.url());
			assertEquals("action=sendusage Acme", usage.reports.get(0));
			assertArrayEquals(stored, dir.resolve("usage").toFile().list());
		} finally {
			// Each folder is emptied first, because File.delete removes no folder that still has
			// files in it.
			for (File f : dir.resolve("usage").toFile().listFiles())
				f.delete();
			dir.resolve("usage").toFile().delete();
			dir.toFile().delete();
		}
	}
}
