/*
 * Holds a fixed text that both evaluate and toString return unchanged, until set replaces it.
 */
package quabedex.base;

/**
 * A fixed text.
 */
public final class LiteralString extends Expression
{
	private String text;

	public LiteralString(String name, String text)
	{
		super(name);
		this.text = text;
	}

	@Override
	public final String evaluate()
	{
		return text;
	}

	/**
	 * The context is ignored; the new text is stored as given.
	 */
	@Override
	public final void set(String text, SurveyInterview context)
	{
		this.text = text;
	}

	@Override
	public final String toString()
	{
		return text;
	}
}
