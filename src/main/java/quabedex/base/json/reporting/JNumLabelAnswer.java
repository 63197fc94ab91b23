package quabedex.base.json.reporting;

/**
 * The number entered for a label of a num question, with its open text.
 */
public class JNumLabelAnswer extends JAnswer {
	private int label;
	/**
	 * A double, so decimal entries keep their fraction; unlike the other answers, openText here is
	 * a plain String.
	 */
	private double value;
	private String openText;

	public final void setLabel(int label) {
		this.label = label;
	}

	public final void setValue(double value) {
		this.value = value;
	}

	public final void setOpenText(String openText) {
		this.openText = openText;
	}
}
