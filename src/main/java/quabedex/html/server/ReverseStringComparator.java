package quabedex.html.server;

import java.util.Comparator;

/**
 * compare Strings in reverse order (Z-A).
 *
 */

final class ReverseStringComparator implements Comparator 
{

	ReverseStringComparator(final SurveyRequestHandler3 ss3) 
	{
		super();
	}

	/**
	 * implementation of Comparator
	 * @param obj1 first instance to compare
	 * @param obj2 second instance to compare
	 * @return inversed String.compareTo() result
	 */
	@Override
	public final int compare(Object obj1, Object obj2)
	{
		String o1 = (String) obj1;
		String o2 = (String) obj2;
		// Arguments are swapped to sort descending, e.g. "b" sorts before "a". The casts throw for
		// non-String input.
		return o2.compareTo(o1); // inverse comparison
	}

}
