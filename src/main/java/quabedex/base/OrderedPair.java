package quabedex.base;

/**
 * Helper class to sort numerical values. It consits of a pair of Values (LOW|HIGH) and a boolean sort flag.
 *
 */
final class OrderedPair implements Comparable {
	public Value low;
	public Value high;
	private boolean ascending;

	OrderedPair(Value lv, Value rv, boolean sort) {
		// The pair keeps copies, so later changes to the given Values do not change its order.
		low = new Value(lv);
		high = new Value(rv);
		ascending = sort;
	}

	@Override
	public final String toString() {
		final String result = String.format("(%s|%s)", low, high);
		return (result);
	}

	/**
	 * Compares two pairs according to the sort order encoded in the orderedpair.
	 * 
	 * @return an integer result of the comparison: -1, 0 or 1.
	 */
	@Override
	public final int compareTo(Object obj) {
		final OrderedPair rv = (OrderedPair) obj;
		final OrderedPair lv = this;

		// Only low is compared, so high never affects the order. When descending, unset values,
		// which sort after set ones, come first.
		if (ascending) {
			return (lv.low.compareValue(rv.low));
		}
		else {
			return (-lv.low.compareValue(rv.low));
		}
	}
}
