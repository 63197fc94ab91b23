package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Element name[index] of a variable array; the index is evaluated each time the element is used.
 */
final class IndexedVariable extends Variable
{
	private VariableArray array;
	private Variable index;

	IndexedVariable(VariableArray array, Token[] indexExpr, SurveyInterview context)
	{
		super(context);
		this.array = array;
		// The index is parsed and prepared once, but the element is resolved anew on every access.
		index = ComputeParser.parseCompute(indexExpr, context);
		if (index != null)
			index.prepare();
	}

	/**
	 * @return the variable the index points at now, or null when it is outside the array
	 */
	public final Variable resolve()
	{
		// The offset only covers values within 0.001 below an integer: 2.9995 gives 3, while 2.998
		// gives 2.
		if (index == null)
			return null;
		// The small offset keeps 2.9999 from truncating to 2.
		return array.getVariable((int) (index.getValue().value + 1E-3));
	}

	@Override
	public final Value getValue()
	{
		Variable v = resolve();
		return v == null ? Value.missing() : v.getValue();
	}

	@Override
	public final void setValue(Value value)
	{
		// Writes to an element outside the array are ignored.
		Variable v = resolve();
		if (v != null)
			v.setValue(value);
	}

	@Override
	public final void setValue(String value)
	{
		Variable v = resolve();
		if (v != null)
			v.setValue(value);
	}

	@Override
	public final String getText()
	{
		Variable v = resolve();
		return v == null ? "" : v.getText();
	}

	@Override
	public final boolean isArray()
	{
		Variable v = resolve();
		return v != null && v.isArray();
	}
}
