/*
 * Stands in for another variable, which init resolves either from the given variable or by parsing
 * the stored tokens as a compute expression. Reads go to the target; writes, clearing and text
 * changes go through only when the target is a ConstVariable, since init marks every other target
 * read-only. When built from tokens the target is null until init runs, so init has to come before
 * any value access.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Forwards reads and writes to a target variable, which is either given directly or parsed from
 * tokens when the variable is initialised (init).
 */
public final class ProxyVariable extends QuestionVariable
{
	private Variable target;

	private boolean readOnly;

	/**
	 * Guards init so the target is parsed and prepared only once.
	 */
	private boolean initialized;

	private Token[] tokens;

	/* ---------- Konstruktoren ---------------------------------------------------------------------------*/

	public ProxyVariable(String name, Token[] tokens, SurveyInterview context, VARTYPE varType)
	{
		super(name, context);
		this.tokens = tokens;
		format = null;
		this.varType = varType;
	}


	public ProxyVariable(String name, Variable target, SurveyInterview context)
	{
		super(name, context);
		this.target = target;
		format = null;
		initialized = false;
	}

	/* ---------- Methoden --------------------------------------------------------------------------------*/

	@Override
	public final void clear()
	{
		if (readOnly)
			return;
		super.clear();
	}

	@Override
	public final Value getValue()
	{
		return new Value(target.getValue());
	}

	@Override
	public final void setValue(Value value)
	{
		if (readOnly)
			return;
		target.setValue(value);
	}


	@Override
	public final String[] getValueStrings(String valueStr)
	{
		// Formats a numeric value string with the shared Variable format, giving one entry that
		// stays empty when the value is not set.
		String[] designStrs = { "" };
		Value value = new Value(valueStr);
		if (value.isSet())
			designStrs[0] = Variable.decimalFormat.format(value.value);
		return designStrs;
	}

	public final String getTokenString()
	{
		return Token.join(tokens);
	}

	@Override
	public final boolean isEqualTo(Value val)
	{
		return target.isEqualTo(val);
	}

	@Override
	public final boolean isQuestion()
	{
		return target.isQuestion();
	}

	@Override
	public final String getStringValue()
	{
		Value value = target.getValue();
		return value.toString();
	}

	@Override
	public final void setText(String text)
	{
		if (readOnly)
			return;
		target.setText(text);
	}

	@Override
	public final void init()
	{
		if (!initialized)
		{
			initialized = true;
			if (tokens != null)
				target = ComputeParser.parseCompute(tokens, context);
			if (target != null)
			{
				target.prepare();
				readOnly = !(target instanceof ConstVariable);
			}
		}
	}

	@Override
	public final LineBuffer collectNames(NameTree names)
	{
		LineBuffer lineBuffer = new LineBuffer();

		// The name tree entry holds a token array; its second token is written as is and its third
		// is parsed to an int, giving a line such as "SingleQ x = a 3;", followed by optional text
		// and title lines.
		NamedValue namedValue = (NamedValue) names.get(this.name);

		if (namedValue != null)
		{
			Token[] toks = (Token[]) namedValue.getValue();
			String s = toks[1].getText();
			int i = ComputeParser.parseIntOrZero(toks[2].getText());
			lineBuffer.addLine("");
			lineBuffer.addLine("SingleQ " + context.getExportName(this.name) + " = " + s + " " + i + ";");
			if (exportText != null)
				lineBuffer.addLine(String.format("text=\"%s\";", ComputeParser.sanitizeText(exportText.toString())));
			if (exportTitle != null)
				lineBuffer.addLine(String.format("title=\"%s\";", ComputeParser.sanitizeText(exportTitle.toString())));
		}
		return lineBuffer;
	}

}
