package quabedex.html.qview.graphical;

/**
 * One image button of a graphical script: the id of its image element, the answer value it stands
 * for, its kind and whether it starts checked.
 */
final class GraphicalLabel {

	final String id;

	final int value;

	final LabelType type;

	final boolean checked;

	/**
	 * The helper is not stored.
	 */
	GraphicalLabel(HTMLGJSHelper helper, int value, String id, LabelType type, boolean checked) {
		this.id = id;
		this.value = value;
		this.type = type;
		this.checked = checked;
	}
}
