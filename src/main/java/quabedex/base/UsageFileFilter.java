package quabedex.base;

import java.io.File;
import java.io.FilenameFilter;

final class UsageFileFilter implements FilenameFilter {
	/**
	 * Create a new usage filename filter. If the filenames end with '.usg', they are accepted,
	 * and the filter returns true.
	 *  
	 * @param param the owner of the filter.
	 */
	UsageFileFilter(UsageStore param) {}
	
	@Override
	public final boolean accept(File f, String text) {
		// The match ignores case, so "A.USG" is accepted. The directory argument is ignored.
		return text.toLowerCase().endsWith(".usg");
	}
}
