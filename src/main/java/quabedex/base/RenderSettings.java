package quabedex.base;

/**
 * Settings a grid renderer gets from its view: the button group name, the script run on a click
 * (the question's note) and the size of open input fields.
 */
public class RenderSettings {

	/**
	 * These are Java defaults (null texts, size 0) until the view sets them.
	 */
	public String groupName;

	public String note;

	public int fieldSize;
}
