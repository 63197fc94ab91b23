/*
 * Action that copies the text of one parsed expression into a variable. prepare must run first: it
 * splits the tokens at the first token of type 8 and parses both sides, then execute resets the
 * target and sets the source's text.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Objekte als Wert einsetzen
 * 
 */
final class LoadCommand implements Action
{
	private Logger context;
	private Token[] tokens;
	private Variable source, target;

	/**
	 * Objekte als Wert einsetzen
	 * 
	 * @param params
	 *            Parameter zur Parsen
	 */
	LoadCommand(Token[] params, SurveyInterview rt)
	{
		tokens = params;
		context = rt.getLogger();
	}

	@Override
	public final void execute()
	{
		if (source == null || target == null)
			return;
		String value = source.getText();
		target.reset();
		target.setValue(value);
	}

	@Override
	public final void prepare(SurveyInterview runtime)
	{
		int symb = -1;
		for (int i = 0; i < tokens.length; i++)
		{
			if (tokens[i].getType() == 8)
			{
				symb = i;
				break;
			}
		}
		if (symb <= 0 || symb >= tokens.length - 1)
		{
			context.error("bad syntax: load(" + Token.join(tokens) + ")");
			return;
		}
		// The target is parsed only when the separator is at index 1 or 2; otherwise it stays null
		// and execute does nothing.
		if (symb == 1 || symb == 2)
			target = ComputeParser.parseCompute(Token.head(tokens, symb),
					runtime);
		source = ComputeParser
				.parseCompute(Token.subArrayAfter(tokens, symb), runtime);
	}
}
