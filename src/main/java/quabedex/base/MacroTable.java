package quabedex.base;

/**
 * Table of the macros (MacroDefinition) a script defines, looked up by name.
 */
public final class MacroTable extends NameTree
{
	/**
	 * Expands the macro calls ("#name(args)" lines) in a text with the macros of this table.
	 */
	public final String expandWith(String text, SurveyInterview context)
	{
		LineBuffer lines = new LineBuffer();
		// The -1 limit keeps trailing empty lines, so "a\n" comes back as "a\n".
		for (String line : text.split("\n", -1))
			lines.addLine(line);
		Preprocessor p = new Preprocessor(context.getSurveyName(), lines, context.getSurveyName(),
				context.getResources(), context.getLogger(), this, null);
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = p.readText()) != null)
		{
			// Empty lines before the first text add no break, so leading blank lines are dropped.
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(line);
		}
		return sb.toString();
	}
}
