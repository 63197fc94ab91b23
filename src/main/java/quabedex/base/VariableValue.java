package quabedex.base;

/**
 * The value of a variable written into a text, as @insert(name) does.
 */
final class VariableValue extends Element
{
	private String name;

	private Variable variable;

	VariableValue(String name)
	{
		// Trimmed, so " x " looks up variable x.
		this.name = name.trim();
	}

	@Override
	public final void prepare(SurveyInterview context)
	{
		// When no variable has that name, the name is parsed as a definition instead.
		variable = context.findVariable(name);
		if (variable == null)
			variable = ComputeParser.parseDefinition(name, context);
	}

	@Override
	public final String render()
	{
		// Stays empty until prepare has found or parsed a variable.
		if (variable == null)
			return "";
		return variable.getText();
	}

	@Override
	public final String describe()
	{
		return "insert['" + name + "']";
	}
}
