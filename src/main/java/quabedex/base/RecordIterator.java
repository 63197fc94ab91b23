/*
 * Iterates over the keys held in cursor, loading each one from the FileStore with loadExact under
 * tableName and the stored key; remove does nothing.
 */
package quabedex.base;

import java.util.Iterator;

class RecordIterator implements Iterator {
	
	protected FileStore table;
	protected LineBuffer cursor;
	protected String tableName;
	protected String key;
	
	RecordIterator(FileStore table,String tableName,String key) {
		this.table=table;
		this.tableName=tableName;
		this.key=key;	
		// Starts as a new LineBuffer, and hasNext simply asks it for more lines.
		cursor=new LineBuffer();
	}
	
	@Override
	public boolean hasNext() {
		return cursor.hasNext();
	}
	
	public SurveyState nextRecord() {
		String k=cursor.nextLine();
		return table.loadExact(tableName,k,key,false);
	}
	
	@Override
	public void remove() {
		// nicht unterstuetzt
	}
	
	@Override
	public Object next() {
		return nextRecord();
	}

}
