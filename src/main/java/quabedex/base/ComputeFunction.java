package quabedex.base;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * Base of the compute functions name(a, b, ...): the arguments are split at the commas and parsed
 * when the function is prepared. A quoted argument is taken as literal text.
 */
abstract class ComputeFunction extends Variable
{
	protected Token[] params;
	protected List<Variable> arguments;
	private List<String> literals;

	ComputeFunction(Token[] params, SurveyInterview context)
	{
		super(context);
		this.params = params;
		arguments = new ArrayList<Variable>();
		literals = new ArrayList<String>();
	}

	@Override
	public void prepare()
	{
		// Cleared first so that a repeated prepare does not append a second set of arguments.
		arguments.clear();
		literals.clear();
		for (Token[] part : Token.splitBy(params, 7))
		{
			Variable v = null;
			String literal = null;
			// Only a lone type-3 token counts as a literal; a quoted string inside a larger
			// expression is parsed.
			if (part.length == 1 && part[0].getType() == 3)
				literal = part[0].getText();
			else
			{
				v = ComputeParser.parseCompute(part, context);
				if (v != null)
					v.prepare();
			}
			// Both lists get one entry per part, keeping index i aligned; the unused side holds
			// null.
			arguments.add(v);
			literals.add(literal);
		}
	}

	/**
	 * @return the value of argument i (from 0), missing if there is none
	 */
	protected final Value valueOf(int i)
	{
		// Covers an index past the end as well as parts that were literals or failed to parse.
		if (i >= arguments.size() || arguments.get(i) == null)
			return Value.missing();
		return arguments.get(i).getValue();
	}

	/**
	 * @return the text of argument i (from 0): a quoted argument as written, a variable's text
	 */
	protected final String textOf(int i)
	{
		if (i >= arguments.size())
			return "";
		if (literals.get(i) != null)
			return literals.get(i);
		Variable v = arguments.get(i);
		if (v == null)
			return "";
		String text = v.getText();
		return text == null ? "" : text;
	}
}
