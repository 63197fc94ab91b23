/*
 * getValue returns the held Value and getStringValue renders it through Value.toString. setValue
 * stores a new Value built from its argument, and reset makes the variable missing again.
 */
package quabedex.base;

/**
 * Variable that holds a single number; it starts out missing.
 */
public final class ValueVariable extends QuestionVariable
{
	private Value value;

	public ValueVariable(String name, SurveyInterview context)
	{
		super(name, context);
		value = Value.missing();
	}

	@Override
	public final Value getValue()
	{
		return value;
	}

	@Override
	public final void setValue(Value value)
	{
		this.value = new Value(value);
	}

	@Override
	public final String getStringValue()
	{
		return value.toString();
	}

	@Override
	public final void reset()
	{
		value = Value.missing();
	}
}
