package quabedex.html.qview.graphical;

/**
 * One characteristic of a decision lab feature, as sent to qDecisionLab.create: its code, its text
 * and its position among the question's answers (-1 when not answered).
 */
final class DLCharacteristic {

	/**
	 * The fields have no accessors and are set only by the constructor.
	 */
	private int number;

	private String text;

	private int index;

	DLCharacteristic(int number, String text, int index) {
		this.number = number;
		this.text = text;
		this.index = index;
	}
}
