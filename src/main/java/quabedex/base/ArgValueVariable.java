package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * target(q): the target count of the quota variable q.
 */
final class ArgValueVariable extends ArgVariable
{
	ArgValueVariable(Token[] tokens, SurveyInterview context)
	{
		super(tokens, context);
	}

	@Override
	public final Value getValue()
	{
		// Missing for a null argument or for any variable that is not a question variable.
		if (!(argValue instanceof QuestionVariable))
			return Value.missing();
		return new Value(((QuestionVariable) argValue).getUsedCount());
	}
}
