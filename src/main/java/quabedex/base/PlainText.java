package quabedex.base;

/**
 * A text shown as it is set.
 */
final class PlainText extends ContentBase
{
	PlainText(String name, String text)
	{
		super(name, text);
	}

	/**
	 * The text is stored as given; the interview is not used.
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
