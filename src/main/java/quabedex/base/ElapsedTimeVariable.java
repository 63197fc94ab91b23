/*
 * Keeps a running total of elapsed milliseconds as a question variable. Each accumulateTime call
 * adds the wall-clock time since the previous call or since construction. The total can be read as
 * a number or as a whole-number string, overwritten from text, or written out as a script line.
 */
package quabedex.base;

import java.text.DecimalFormat;

import quabedex.base.tokenizer.Token;

final class ElapsedTimeVariable extends QuestionVariable {
	ElapsedTimeVariable(final String name, final SurveyInterview parent) {
		super(name, parent);
		final VariableDefinition vd = new VariableDefinition(1, 30, "0");
		this.setFormat(vd);
		this.elapsedMs = 0;
		// The clock starts at construction, so the first accumulateTime counts from here.
		this.lastTick = System.currentTimeMillis();
	}

	public void accumulateTime() {
		final long tick = System.currentTimeMillis();
		this.elapsedMs += tick - this.lastTick;
		this.lastTick = tick;
	}

	@Override
	public Value getValue() {
		final Value result = new Value(this.elapsedMs);
		return result;
	}

	@Override
	public String getStringValue() {
		// Allows up to thirteen fraction digits, but elapsedMs is a long, so the output is whole,
		// e.g. 1500 gives "1500".
		final String format = "0.#############";
		final DecimalFormat df = new DecimalFormat(format);
		final String result = df.format(this.elapsedMs);
		return result;
	}

	@Override
	public void setValue(final String value) {
		// lastTick is left as it is, so the next accumulateTime adds the time since the last tick
		// on top of the parsed value.
		this.elapsedMs = ComputeParser.parseLong(value);
	}

	@Override
	public LineBuffer collectNames(final NameTree required) {
		final LineBuffer result = new LineBuffer();
		// Only when the required tree has token data under this name does this emit a Variable
		// line. It takes the second token as text and the third as an integer, or 0 if that text
		// does not parse.
		final NamedValue nv = (NamedValue) required.get(this.name);
		if (nv != null) {
			final Token[] tokens = (Token[]) nv.getValue();
			final String t = tokens[1].getText();
			final int ms = ComputeParser.parseIntOrZero(tokens[2].getText());
			result.addLine("");
			result.addLine("Variable " + this.getFullName() + " = " + t + " " + ms + ";");
		}
		return result;
	}

	private long elapsedMs;
	private long lastTick;
}
