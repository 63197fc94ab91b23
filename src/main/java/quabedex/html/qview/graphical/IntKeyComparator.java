package quabedex.html.qview.graphical;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Orders answer codes by the number posted for them (the order in which they were checked); equal
 * numbers fall back to the code, so a TreeMap keeps every code.
 */
final class IntKeyComparator implements Comparator<Integer> {

	private final HashMap<Integer, Integer> order;

	IntKeyComparator(HashMap<Integer, Integer> order) {
		this.order = order;
	}

	@Override
	public int compare(Integer a, Integer b) {
		// Both codes must be keys of order. A missing key makes the lookup null, and unboxing it
		// throws a NullPointerException.
		int c = order.get(a).compareTo(order.get(b));
		return c != 0 ? c : a.compareTo(b);
	}
}
