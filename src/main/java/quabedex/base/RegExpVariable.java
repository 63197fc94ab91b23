package quabedex.base;

import java.util.regex.PatternSyntaxException;

import quabedex.base.tokenizer.Token;

/**
 * regexp(x, "pattern"): 1 when the whole text of x matches the regular expression, else 0.
 */
final class RegExpVariable extends ComputeFunction
{
	RegExpVariable(Token[] params, SurveyInterview context)
	{
		super(params, context);
	}

	@Override
	public final Value getValue()
	{
		try
		{
			// String.matches needs the whole text to match, so "ab" fails against pattern "a".
			return new Value(textOf(0).matches(textOf(1)) ? 1 : 0);
		}
		catch (PatternSyntaxException e)
		{
			// An invalid pattern counts as no match.
			return new Value(0);
		}
	}
}
