package quabedex.base.json.reporting;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.Value;

/**
 * One head label of a multi grid in one direction (item): the labels chosen there.
 */
public class JMultiGridLabelAnswer extends JAnswer {
	private int label;
	private int direction;
	private Value openText;
	/**
	 * Holds only label answers, each with its own open text.
	 */
	private List<JLabelAnswer> answers = new LinkedList<>();

	public final void setLabel(int label) {
		this.label = label;
	}

	public final void setDirection(int direction) {
		this.direction = direction;
	}

	public final void setOpenText(Value openText) {
		this.openText = openText;
	}

	/**
	 * Returns the live list: the labels chosen for this head label and direction are added through
	 * it.
	 */
	public final List<JLabelAnswer> getAnswers() {
		return answers;
	}
}
