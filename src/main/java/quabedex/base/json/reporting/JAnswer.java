package quabedex.base.json.reporting;

/**
 * An answer (or variable) of the case data report, named by its question or variable.
 */
public abstract class JAnswer {
	private String name;

	/**
	 * Final, so subclasses cannot change how the name is stored.
	 */
	public final void setName(String name) {
		this.name = name;
	}
}
