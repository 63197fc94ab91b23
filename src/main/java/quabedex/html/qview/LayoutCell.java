package quabedex.html.qview;

/**
 * The place of one question view in a screen's layout: its column and row.
 */
public final class LayoutCell {

	private final QuestionView element;

	private final int column;

	private final int row;

	/**
	 * Column and row are stored as given, without any range check.
	 */
	LayoutCell(QuestionView element, int column, int row) {
		this.element = element;
		this.column = column;
		this.row = row;
	}

	public QuestionView getElement() {
		return element;
	}

	public int getColumn() {
		return column;
	}

	public int getRow() {
		return row;
	}
}
