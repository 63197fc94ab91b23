package quabedex.html.qview.graphical;

/**
 * Kind of a button in the graphical scripts: a normal button or a single (exclusive) one.
 */
public enum LabelType {
	NORMAL,
	/**
	 * Renaming a constant changes its name() and the string valueOf() accepts.
	 */
	SINGLE
}
