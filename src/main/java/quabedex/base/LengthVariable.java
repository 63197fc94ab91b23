package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * size(a): number of positions of the array a (of a variable array: number of variables).
 */
final class LengthVariable extends ArrayLengthCompute
{
	LengthVariable(Token[] params, SurveyInterview context)
	{
		super(params, context);
	}

	@Override
	public final Value getValue()
	{
		// A variable array reference takes precedence over the parsed argument.
		if (arrayRef != null)
			return new Value(arrayRef.getVariables().size());
		Variable v = arguments.isEmpty() ? null : arguments.get(0);
		if (v instanceof IndexedVariable)
			v = ((IndexedVariable) v).resolve();
		if (v == null)
			return Value.missing();
		// A single variable that is not an array counts as size 1.
		return new Value(v.isArray() ? v.size() : 1);
	}
}
