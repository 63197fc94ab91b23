package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * "vararray name = (a b c)": a list of variables that is addressed with a 1-based index, name[i].
 */
public final class VariableArray implements Named
{
	private String name;
	private Token[] items;
	private SurveyInterview context;
	private List<QuestionVariable> variables;

	/**
	 * Names are resolved only in init, so the list stays empty until init runs.
	 */
	VariableArray(String name, Token[] items, SurveyInterview context)
	{
		this.name = name;
		this.items = items;
		this.context = context;
		variables = new LinkedList<QuestionVariable>();
	}

	/**
	 * Looks the names up once every variable is defined; separators are skipped and unknown names
	 * are reported.
	 */
	public final void init()
	{
		// Clearing first lets init run again without doubling the entries.
		variables.clear();
		for (Token item : items)
		{
			if (item.getType() != 2)
				continue;
			QuestionVariable variable = context.getVariable(item.getText());
			// Unknown names are dropped, so later positions move down: with (a x c) and x unknown,
			// c is at index 2.
			if (variable != null)
				variables.add(variable);
		}
	}

	@Override
	public final String getName()
	{
		return name;
	}

	public final List<QuestionVariable> getVariables()
	{
		// Returns the live list, which init refills.
		return variables;
	}

	/**
	 * @param index 1-based position
	 * @return the variable at that position, or null outside the list
	 */
	public final QuestionVariable getVariable(int index)
	{
		// Index 0 or past the end gives null rather than an exception.
		if (index < 1 || index > variables.size())
			return null;
		return variables.get(index - 1);
	}
}
