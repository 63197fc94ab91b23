/*
 * The constructor splits the definition into an expression and a digit count, init builds and
 * prepares the source variable from that expression, and getText formats the source's value.
 * Before init, or when the expression does not parse, getValue is missing and getText returns an
 * empty string.
 */
package quabedex.base;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * "decimalformat name = (expression, digits)": the value of the expression, shown with that many
 * decimals and the survey's decimal and grouping separators.
 */
final class DecimalVariable extends QuestionVariable
{
	private Token[] expression;
	private int digits;
	private Variable source;

	DecimalVariable(String name, Token[] items, SurveyInterview context)
	{
		super(name, context);
		format = null;
		digits = 2;
		List<Token[]> parts = Token.splitBy(items, 7);
		// Two parts take the digit count from the first token of the second part; one part keeps
		// the default of two decimals.
		if (parts.size() == 2)
		{
			expression = parts.get(0);
			digits = ComputeParser.parseIntOrZero(parts.get(1)[0].getText());
		}
		else if (parts.size() == 1)
			expression = parts.get(0);
		else if (context.getLogger().isDebug())
			context.getLogger().error("decimalformat " + name + ": invalid definition");
	}

	@Override
	public final void init()
	{
		if (expression != null)
			source = ComputeParser.parseCompute(expression, context);
		if (source != null)
			source.prepare();
	}

	@Override
	public final Value getValue()
	{
		return source == null ? Value.missing() : source.getValue();
	}

	@Override
	public final String getText()
	{
		Value v = getValue();
		if (!v.isSet())
			return "";
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(context.getDecimalSeparator());
		symbols.setGroupingSeparator(context.getGroupingSeparator());
		// The pattern groups by thousands; e.g. 1234.5 with two digits, decimal separator ',' and
		// grouping '.' gives "1.234,50".
		DecimalFormat df = new DecimalFormat("#,##0", symbols);
		// Equal minimum and maximum fix the number of decimals, so 3 with two digits shows as
		// "3.00", padded.
		df.setMinimumFractionDigits(digits);
		df.setMaximumFractionDigits(digits);
		return df.format(v.value);
	}
}
