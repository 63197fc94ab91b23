package quabedex.html.qview;

import quabedex.base.NumericFormat;
import quabedex.base.ValueLabel;

/**
 * An answer of a numeric question: its code, the label text before and after the input field
 * (split at "@input"; without it the whole text follows the field), whether it has an open text
 * field and the format of its value.
 */
public final class ChoiceEntry extends ListEntry {

	private static final String INPUT = "@input";

	private final int number;

	private final String prefix;

	private final String postfix;

	private final boolean open;

	private final NumericFormat format;

	ChoiceEntry(ValueLabel label) {
		String text = label.getLabelText();
		// Only the first "@input" splits the text: "From @input years" gives prefix "From " and
		// postfix " years". The label text must not be null.
		int found = text.indexOf(INPUT);
		this.number = label.getNumber();
		this.prefix = found >= 0 ? text.substring(0, found) : "";
		this.postfix = found >= 0 ? text.substring(found + INPUT.length()) : text;
		this.open = label.isOpen();
		this.format = label.getFormat();
	}

	@Override
	public boolean isLabel() {
		return false;
	}

	public int getNumber() {
		return number;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getPostfix() {
		return postfix;
	}

	public boolean hasPrefix() {
		// A blank prefix counts as none, so "  @input" has no prefix.
		return prefix.trim().length() > 0;
	}

	public boolean hasOpenField() {
		return open;
	}

	public NumericFormat getFormat() {
		return format;
	}
}
