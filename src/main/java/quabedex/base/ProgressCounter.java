package quabedex.base;

/**
 * Progress counter: a count plus completed and total values for ratio and percent.
 */
public final class ProgressCounter {
	private int count;
	private int total;
	private int completed;
	
	// initial count is one
	ProgressCounter() {
		// Counting starts at one, not zero.
		count = 1;
	}
	
	public final int getCount() {
		return count;
	}
	public final void setCount(int value) {
		count = value;
	}
	public final void addCount(int value) {
		count += value;
	}
	public final void setCompleted(int value) {
		completed = value;
	}
	public final void setTotal(int value) {
		total = value;
	}
	/**
	 * A zero total gives infinity or NaN.
	 */
	public final double getRatio() {
		return (double) completed / total;
	}
	// percent of total, capped at 110
	public final int getPercent(int factor) {
		// Example: factor 45, total 40 gives 112.5, capped to 110.
		double temp = (double) factor / total * 100;
		if(temp>110)
			temp = 110;
		return (int) temp;
	}	
	public final String describe() {
		return "("+ count +")";
	}	
}
