package quabedex.base;

/**
 * Variable holding a random integer between min and max.
 *
 *
 */
final class RangeNumberVariable extends QuestionVariable {

	private int min;

	private int max;

	private int value;


	/**
	 * Assign a new random value each time the variable is refreshed.
	 */
	public RangeNumberVariable(String name, int min, int max, SurveyInterview context) {
		super(name, context);
		this.min = min;
		this.max = max;
		// The value is formatted as an integer with no decimals.
		setFormat(new VariableDefinition(1, 10, "0"));
		reset(); // set first value
	}

	@Override
	public final void reset() { // input: min, max
		// Draws a new random value on every refresh, so getValue stays stable only between
		// refreshes.
		this.value = ComputeParser.randomInt(this.min, this.max);
	}

	@Override
	public final Value getValue() {
		return new Value(this.value);
	}

	@Override
	public final String getText() {
		return super.decimalFormat.format(this.value);
	}

	@Override
	public final void setValue(String v) {
		// Non-numeric text sets the value to 0.
		this.value = ComputeParser.parseIntOrZero(v);
	}

}
