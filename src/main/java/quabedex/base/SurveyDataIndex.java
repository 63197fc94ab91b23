package quabedex.base;

import java.util.LinkedList;

/**
 * The data files (completes and breaks) of a survey, one entry per case.
 */
final class SurveyDataIndex {

	static final class Entries extends LinkedList<DataIdentifier> {
		private static final long serialVersionUID = 1L;

		public final int count() {
			return size();
		}
	}

	final Entries entries = new Entries();

	/**
	 * Copies the store's identifiers once, so later changes in the store are not seen here.
	 */
	SurveyDataIndex(FileStore store, String survey, String encoding) {
		entries.addAll(store.listAllDataIdentifiers(survey));
	}
}
