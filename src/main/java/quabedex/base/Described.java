package quabedex.base;

/**
 * Anything that can describe itself in one line.
 */
public interface Described
{
	/**
	 * Expected to return a single line describing the object.
	 */
	public String describe();
}
