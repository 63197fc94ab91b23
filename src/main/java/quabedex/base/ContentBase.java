package quabedex.base;

/**
 * A named text of the script (question texts, labels, messages). It can be exported for
 * translation and replaced by a translated text.
 */
public abstract class ContentBase extends Expression
{
	/** the text as set */
	protected String text;

	ContentBase(String name, String text)
	{
		super(name);
		this.text = text;
	}

	@Override
	public final String getRawText()
	{
		return text;
	}

	@Override
	public final String evaluate()
	{
		// Evaluation yields toString, so each subclass decides what evaluating it gives.
		return toString();
	}

	/**
	 * @return boolean true if the text is offered for translation
	 */
	public final boolean isExportable()
	{
		// Unnamed texts are never offered for translation, whatever isEncoding returns.
		return getName() != null && isEncoding();
	}
}
