package quabedex.base;

/**
 * A question written into a text, as @insert(select Q1) does for a single question in select
 * format.
 */
final class QuestionText extends Element
{
	private AbstractQuestion2 question;

	QuestionText(AbstractQuestion2 question)
	{
		this.question = question;
	}

	@Override
	public final String render()
	{
		ScreenPart part = question.getTable();
		// A question without a table renders as an empty string.
		if (part == null)
			return "";
		LineBuffer lines = new LineBuffer();
		part.render(lines, null, false, question.getContext());
		// The part renders into a fresh buffer whose lines are joined with "\n".
		return lines.toString();
	}

	@Override
	public final String describe()
	{
		return "select['" + question.getName() + "']";
	}
}
