package quabedex.base;

/**
 * Counter that is ordered by name only, so counters with equal names compare as 0 whatever their
 * counts.
 */
public final class Counter implements Comparable, Named {

	private String name;
	private int count;

	/**
	 * constructor
	 * 
	 * @param name
	 *            name of the counter
	 */

	Counter(String name) {
		this.name = name;
		count = 0;
	}

	/**
	 * increments the counter
	 */
	public final void increment() {
		count++;
	}

	/**
	 * returns current count of the counter.
	 * 
	 * @return current count
	 */
	public final int getCount() {
		return count;
	}

	@Override
	public final String getName() {
		return name;
	}

	/**
	 * returns a string describing the counter.
	 * 
	 * @return string describing the counter.
	 */
	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Counter(");
		sb.append(name);
		sb.append(", ");
		sb.append(count);
		sb.append(")");
		return sb.toString();
	}

	@Override
	public final int compareTo(Object arg0) {
		// Throws ClassCastException for anything that is not a Counter.
		Counter arg1 = (Counter) arg0;
		return name.compareTo(arg1.name);
		}
}
