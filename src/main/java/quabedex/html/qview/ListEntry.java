package quabedex.html.qview;

/**
 * One row of a numeric question: a text row or an answer with its input field.
 */
public abstract class ListEntry {

	/**
	 * True for a text row, false for an answer row.
	 */
	public abstract boolean isLabel();
}
