package quabedex.base;

import java.util.Iterator;
import java.util.LinkedList;

/***********************************************************
 * ThresholdList holds a list of values which change depending on threshold.
 * For an index, the value of the last entry whose threshold is reached
 * before the first entry above the index is returned.
 ***********************************************************/
public class ThresholdList {
	 private LinkedList<ThresholdEntry> entries;

	 // add the initial threshold list
	 public ThresholdList(Object value, int threshold) {
		 entries = new LinkedList<ThresholdEntry>();
		 entries.add(new ThresholdEntry(value, threshold));
	 }

	 /**
	  * Entries are scanned in insertion order, so thresholds should be added in ascending order.
	  */
	 public final void add(Object value, int threshold) {
		 ThresholdEntry e = new ThresholdEntry(value, threshold);
		 // append end
		 entries.add(e);
	 }
	/**
	 * Returns null when the first threshold is already above the index; the first entry with a
	 * larger threshold stops the scan.
	 */
	public final Object getValueAt(int index) {
		Object value = null;
		Iterator<ThresholdEntry> it = entries.iterator();
		while(it.hasNext()) {
			ThresholdEntry e = it.next();
			if(e.getThreshold()>index)
				break;
			value = e.getValue();
		}
		return value;
	}
}
