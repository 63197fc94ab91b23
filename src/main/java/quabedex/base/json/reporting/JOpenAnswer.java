/*
 * Answer to an open question: its free text, named through JAnswer.
 */
package quabedex.base.json.reporting;

public class JOpenAnswer extends JAnswer {
	private String text;

	public final void setText(String text) {
		this.text = text;
	}
}
