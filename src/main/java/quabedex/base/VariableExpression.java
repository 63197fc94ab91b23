/*
 * Parses the tokens once, at construction, into a variable whose text each toString renders. A
 * null result from the parser gives an empty text.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * The text of a variable or compute expression.
 */
final class VariableExpression extends Placeholder
{
	private Variable variable;

	VariableExpression(Token[] tokens, SurveyInterview context)
	{
		super();
		variable = ComputeParser.parseCompute(tokens, context);
	}

	@Override
	public final String toString()
	{
		if (variable == null)
			return "";
		return variable.getText();
	}
}
