/*
 * Pairs a value with the threshold index from which ThresholdList.getValueAt returns it; both are
 * fixed at construction.
 */
package quabedex.base;

/***********************************************************
 * ThresholdList elements
 ***********************************************************/
final class ThresholdEntry {
	private Object value;
	// value applies once this threshold is reached
	private int threshold;

	ThresholdEntry(Object value, int threshold) {
		this.value = value;
		this.threshold = threshold;
	}	
	public final Object getValue() {
		return value;
	}
	public final int getThreshold() {
		return threshold;
	}
}
