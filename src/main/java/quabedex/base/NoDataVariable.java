/*
 * Walks a survey's no-data records: the constructor loads and rewinds a line cursor, and
 * nextRecord loads the state keyed by its next line.
 */
package quabedex.base;

// iterates over the "nodata/" records of a survey
final class NoDataVariable extends RecordIterator {

	NoDataVariable(FileStore db, String dbname, String past) {
		super(db, dbname, past);
		cursor = db.loadNoData(dbname);
		cursor.rewind();
	}

	@Override
	public final SurveyState nextRecord() {
		String rec = "nodata/" + cursor.nextLine();
		SurveyState state = table.loadExact(tableName, rec, key, false);
		return state;
	}
}
