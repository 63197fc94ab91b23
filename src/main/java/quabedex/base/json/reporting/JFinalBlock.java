/*
 * Leaf report block that holds a single question, set after construction.
 */
package quabedex.base.json.reporting;

public class JFinalBlock extends JAbstractBlock {
	private JQuestion question;

	public final void setQuestion(JQuestion question) {
		this.question = question;
	}
}
