package quabedex.html.qview;

/**
 * A text row between the answers of a numeric question.
 */
public final class LabelEntry extends ListEntry {

	private final String text;

	LabelEntry(String text) {
		this.text = text;
	}

	/**
	 * Always true, marking this row as text rather than an answer.
	 */
	@Override
	public boolean isLabel() {
		return true;
	}

	public String getText() {
		return text;
	}
}
