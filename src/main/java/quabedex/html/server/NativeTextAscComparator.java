package quabedex.html.server;

import de.jalvivan.q.translation.model.NativeText;

import java.util.Comparator;

/**
 * compare two NativeText objects.
 * sorting is by field: getKey() (KEY)
 *
 */

final class NativeTextAscComparator implements Comparator 
{

	NativeTextAscComparator(SurveyRequestHandler handler) 
	{
		super();
	}

	/**
	 * implementation of Comparator
	 * @param obj1 first instance to compare
	 * @param obj2 second instance to compare
	 * @return String.compareTo() result
	 */
	@Override
	public final int compare(Object obj1, Object obj2)
	{
		NativeText o1 = (NativeText) obj1;
		NativeText o2 = (NativeText) obj2;
		// Ascending by key. The raw Comparator casts, so a non-NativeText argument throws
		// ClassCastException.
		return o1.getKey().compareTo(o2.getKey());

	}
}
