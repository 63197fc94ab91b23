package quabedex.base;

/**
 * A number written in the script; a loop variable writes its current value into one.
 */
final class ConstVariable extends Variable
{
	private Value value;

	ConstVariable(Value value, SurveyInterview context)
	{
		super(context);
		this.value = value;
	}

	@Override
	public final Value getValue()
	{
		return value;
	}

	@Override
	public final void setValue(Value value)
	{
		// The constructor keeps the given Value, while setValue wraps the incoming one in a new
		// Value.
		this.value = new Value(value);
	}
}
