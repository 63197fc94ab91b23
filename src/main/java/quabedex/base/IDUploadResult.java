/*
 * Collects the outcome of adding ids and preloads in six string lists: an error log, added and
 * ignored ids, and added, ignored and merged preloads. Results from several steps are combined
 * through merge, which appends each list of the other result to the matching list here, in order
 * and without removing duplicates.
 */
package quabedex.base;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * container class to pass complex result of add ids operation. 
 */
public class IDUploadResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<String> errLog = new LinkedList<String>(),
			idsAdded = new LinkedList<String>(),
			idsIgnored = new LinkedList<String>(),
			preloadsAdded = new LinkedList<String>(),
			preloadsIgnored = new LinkedList<String>(),
			preloadsMerged = new LinkedList<String>();

	/**
	 * The other result is only read; its entries keep their order and are appended after the
	 * existing ones.
	 */
	public final void merge(final IDUploadResult otherResult) {
		for (final String entry : otherResult.errLog)
			errLog.add(entry);
		for (final String entry : otherResult.idsAdded)
			idsAdded.add(entry);
		for (final String entry : otherResult.idsIgnored)
			idsIgnored.add(entry);
		for (final String entry : otherResult.preloadsAdded)
			preloadsAdded.add(entry);
		for (final String entry : otherResult.preloadsIgnored)
			preloadsIgnored.add(entry);
		for (final String entry : otherResult.preloadsMerged)
			preloadsMerged.add(entry);
	}

	/**
	 * Each getter returns the live list, so callers can add entries directly.
	 */
	public final List<String> getErrLog() {
		return errLog;
	}

	public final List<String> getIdsAdded() {
		return idsAdded;
	}

	public final List<String> getIdsIgnored() {
		return idsIgnored;
	}

	public final List<String> getPreloadsAdded() {
		return preloadsAdded;
	}

	public final List<String> getPreloadsIgnored() {
		return preloadsIgnored;
	}

	public final List<String> getPreloadsMerged() {
		return preloadsMerged;
	}

}
