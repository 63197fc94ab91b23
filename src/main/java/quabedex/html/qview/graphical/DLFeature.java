package quabedex.html.qview.graphical;

import java.util.LinkedList;
import java.util.List;

/**
 * One decision lab feature, as sent to qDecisionLab.create: the question, the feature's code and
 * text, the text of the open feature, its position among the answers and its characteristics.
 */
final class DLFeature {

	private String qname;

	private int number;

	private String text;

	private String openText;

	private int index;

	/**
	 * Characteristics are kept in the order they were added.
	 */
	private List<DLCharacteristic> characteristics = new LinkedList<DLCharacteristic>();

	private boolean selected;

	private DLCharacteristic selectedCharacteristic;

	private boolean finished;

	DLFeature(String qname, int number, String text, String openText, int index) {
		this.qname = qname;
		this.number = number;
		this.text = text;
		this.openText = openText;
		this.index = index;
	}

	void add(DLCharacteristic characteristic) {
		characteristics.add(characteristic);
	}

	void setSelected(boolean selected) {
		this.selected = selected;
	}

	void setSelectedCharacteristic(DLCharacteristic characteristic) {
		this.selectedCharacteristic = characteristic;
	}

	/**
	 * A feature is complete once one of its characteristics is chosen.
	 */
	boolean isComplete() {
		// A chosen characteristic alone does not count; the feature must also be marked selected.
		return selected && selectedCharacteristic != null;
	}

	/**
	 * Once set, the flag is never cleared.
	 */
	void finish() {
		finished = true;
	}
}
