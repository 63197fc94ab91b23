package quabedex.base;

import java.io.File;

/**
 * The lists a survey keeps about fetched data files (datafetchid.lst and dfid_&lt;lfd&gt;.lst, see
 * FileStore.save); they are dropped when the survey's data is deleted.
 */
final class SurveyCache {
	private String baseDir;

	SurveyCache(String baseDir) {
		this.baseDir = baseDir;
	}

	/**
	 * Deletes only datafetchid.lst and names like dfid_12.lst (not dfid_a.lst). A missing folder
	 * does nothing.
	 */
	public final synchronized void clear(String survey) {
		File[] files = RessourceAccessImpl.buildPath(baseDir, survey).listFiles();
		if (files == null)
			return;

		for (File f : files) {
			String name = f.getName();
			if (f.isFile() && (name.equals("datafetchid.lst") || name.matches("dfid_\\d+\\.lst")))
				f.delete();
		}
	}
}
