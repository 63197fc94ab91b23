package quabedex.base.json.reporting;

import java.util.LinkedList;
import java.util.List;

/**
 * The answers of a question with several answers (multi, num, multi grid).
 */
public class JMultiAnswer extends JAnswer {
	private List<JAnswer> answers = new LinkedList<>();

	/**
	 * Returns the live list; it takes any JAnswer, so answers can be nested.
	 */
	public final List<JAnswer> getAnswers() {
		return answers;
	}
}
