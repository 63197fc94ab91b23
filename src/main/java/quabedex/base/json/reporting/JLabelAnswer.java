package quabedex.base.json.reporting;

import quabedex.base.Value;

/**
 * A chosen label, with the value of its open text variable.
 */
public class JLabelAnswer extends JAnswer {
	/**
	 * The label is an int code; openText stays null unless it is set.
	 */
	private int label;
	private Value openText;

	public final void setLabel(int label) {
		this.label = label;
	}

	public final void setOpenText(Value openText) {
		this.openText = openText;
	}
}
