/*
 * Computes the first parameter raised to the power of the second, or a missing value when either
 * is unset.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * pow(base, exponent)
 */
final class PowVariable extends ComputeFunction
{
	PowVariable(Token[] params, SurveyInterview context)
	{
		super(params, context);
	}

	@Override
	public final Value getValue()
	{
		Value base = valueOf(0), exponent = valueOf(1);
		if (!base.isSet() || !exponent.isSet())
			return Value.missing();
		// For example, pow(2, 3) gives 8.
		return new Value(Math.pow(base.value, exponent.value));
	}
}
