package quabedex.base.json.reporting;

import java.util.LinkedList;
import java.util.List;

/**
 * Report of a case's data ("surveydata"): the answers of the questions and any variables asked for.
 */
public class JDataObject {
	private List<JAnswer> data = new LinkedList<>();

	/**
	 * Returns the live list: answers are added through it, in order.
	 */
	public final List<JAnswer> getData() {
		return data;
	}
}
