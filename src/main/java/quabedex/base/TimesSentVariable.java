/*
 * prepare resolves the single parameter to a question once. getValue then reports that question's
 * repeat count, or 0 when no question was found.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * timessent(q): how often the question q has been sent (submitted) in this interview.
 */
final class TimesSentVariable extends ComputeFunction
{
	private AbstractQuestion2 question;

	TimesSentVariable(Token[] params, SurveyInterview context)
	{
		super(params, context);
	}

	@Override
	public final void prepare()
	{
		// Only one name token (type 2) is looked up; any other parameter list leaves question
		// null, which is logged only in debug mode.
		if (params.length == 1 && params[0].getType() == 2)
			question = context.getQuestion(params[0].getText());
		if (question == null && context.getLogger().isDebug())
			context.getLogger().error("timessent(): unknown question " + Token.join(params));
	}

	@Override
	public final Value getValue()
	{
		if (question == null)
			return new Value(0);
		return new Value(question.getRepeatCount());
	}
}
