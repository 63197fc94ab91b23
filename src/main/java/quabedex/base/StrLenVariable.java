package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * strlen(x): number of characters of the text of x.
 */
final class StrLenVariable extends ComputeFunction
{
	StrLenVariable(Token[] params, SurveyInterview context)
	{
		super(params, context);
	}

	@Override
	public final Value getValue()
	{
		// Counts UTF-16 chars, so a character outside the Basic Multilingual Plane counts as 2.
		return new Value(textOf(0).length());
	}
}
