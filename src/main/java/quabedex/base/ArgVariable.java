package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Base of the functions that take one variable as their argument, e.g. hasduplicatevalues(a).
 */
abstract class ArgVariable extends Variable
{
	protected Token[] args;
	protected Variable argValue;

	ArgVariable(Token[] tokens, SurveyInterview context)
	{
		super(context);
		args = tokens;
	}

	@Override
	public void prepare()
	{
		// Parsed on every prepare; argValue stays null when parsing fails, so subclasses must
		// check it.
		argValue = ComputeParser.parseCompute(args, context);
		if (argValue != null)
			argValue.prepare();
	}
}
