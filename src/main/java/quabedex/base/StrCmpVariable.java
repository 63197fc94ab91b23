package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * strcmp(a, b): 0 when the texts are equal, -1 when a sorts before b, 1 when after.
 */
final class StrCmpVariable extends ComputeFunction
{
	StrCmpVariable(Token[] params, SurveyInterview context)
	{
		super(params, context);
	}

	@Override
	public final Value getValue()
	{
		// signum folds compareTo's distance to -1, 0 or 1: "a" against "c" gives -2, reported as
		// -1. Case-sensitive.
		return new Value(Integer.signum(textOf(0).compareTo(textOf(1))));
	}
}
