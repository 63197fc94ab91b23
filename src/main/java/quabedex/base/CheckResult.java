package quabedex.base;

import java.util.LinkedList;
import java.util.List;

/**
 * Result of checking the answers of a screen, handed on to the renderers. enabled stays true while
 * every check passes; a failed check that ends the interview sets dirty and puts its exit code in
 * mode. The messages are collected in entries.
 */
public final class CheckResult {

	public boolean enabled = true;
	public boolean dirty = false;
	public int mode = 0;
	public final List<MediaEntry> entries = new LinkedList<MediaEntry>();

	/**
	 * @return the entries of the given kind that belong to source; all entries of that kind when
	 *         source is null.
	 */
	public List<MediaEntry> findEntries(int kind, String source) {
		List<MediaEntry> found = new LinkedList<MediaEntry>();
		for (MediaEntry entry : entries) {
			// A null source matches every entry of the kind; a non-null source never matches an
			// entry whose source is null.
			if (entry.kind == kind && (source == null || source.equals(entry.source))) {
				found.add(entry);
			}
		}
		return found;
	}

	/**
	 * @return true when a failed check asked to end the interview, so mode holds its exit code.
	 */
	public boolean hasCode() {
		// Only dirty is consulted, so a mode set without dirty is not reported.
		return dirty;
	}
}
