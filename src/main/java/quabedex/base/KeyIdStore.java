/*
 * Deletes the key_id.lst file of a named survey under the base directory when that file exists.
 */
package quabedex.base;

import java.io.File;

final class KeyIdStore {
	private String baseDir;

	KeyIdStore(String baseDir) {
		this.baseDir = baseDir;
	}

	public final synchronized void deleteKeyFile(String surveyName) {
		String filename = baseDir + "/" + surveyName + "/key_id.lst";

		File f = new File(filename);
		if (f.exists()) {
			f.delete();
		}
	}
}
