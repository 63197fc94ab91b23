package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * round(x): the nearest whole number, halves rounded up.
 */
final class RoundVariable extends ComputeFunction
{
	RoundVariable(Token[] params, SurveyInterview context)
	{
		super(params, context);
	}

	@Override
	public final Value getValue()
	{
		Value v = valueOf(0);
		if (!v.isSet())
			return Value.missing();
		// Math.round rounds halves toward positive infinity: 2.5 gives 3, -2.5 gives -2.
		return new Value(Math.round(v.value));
	}
}
