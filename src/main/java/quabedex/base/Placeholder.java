package quabedex.base;

/**
 * A part of a condition or command that produces a text: a literal or the value of an expression.
 */
abstract class Placeholder
{
	Placeholder()
	{
	}

	/**
	 * Each subclass must return the text it produces.
	 */
	@Override
	public abstract String toString();
}
