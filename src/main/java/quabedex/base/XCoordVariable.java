package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * xcoord(OPENQ, INDEX): x of the INDEX-th point of an open question's coordinates.
 */
final class XCoordVariable extends OpenQIndexedVariable
{
	XCoordVariable(Token[] tokens, SurveyInterview context)
	{
		super(tokens, context);
	}

	@Override
	final boolean isFirstValue()
	{
		// true picks the first of a point's two values, x.
		return true;
	}

	@Override
	final String getFunctionName()
	{
		return "xCoord";
	}
}
