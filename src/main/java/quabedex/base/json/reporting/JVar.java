/*
 * A reported variable: its value kept as text, named through JAnswer.
 */
package quabedex.base.json.reporting;

public class JVar extends JAnswer {
	private String value;

	public final void setValue(String value) {
		this.value = value;
	}
}
