package quabedex.base.json.reporting;

/**
 * A named block of the report: a block with children or a final block with one question.
 */
public abstract class JAbstractBlock {
	/**
	 * No getter is shown; the name is only set, once per block, through the final setter.
	 */
	private String name;

	public final void setName(String name) {
		this.name = name;
	}
}
