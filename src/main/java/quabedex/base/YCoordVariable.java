package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * ycoord(OPENQ, INDEX): y of the INDEX-th point of an open question's coordinates.
 */
final class YCoordVariable extends OpenQIndexedVariable
{
	YCoordVariable(Token[] tokens, SurveyInterview context)
	{
		super(tokens, context);
	}

	@Override
	final boolean isFirstValue()
	{
		// false picks the second of a point's two values, y.
		return false;
	}

	@Override
	final String getFunctionName()
	{
		return "yCoord";
	}
}
