package quabedex.base;

import java.util.Iterator;
import java.util.LinkedList;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

/**
 * test quota variables for availability.
 * A group of variables is "full" if at least one item
 * is .GE. the given limits.
 *
 */
public final class VariableGroup extends Condition implements Named
{

	/**
	 * name of group
	 */
	private String name;

	// list of variables
	private LinkedList<QuotaVariable> variables;

	public VariableGroup(final String name,final String parameters,final SurveyInterview context)
	{
		final Logger logger = context.getLogger();
		this.name = name;
		QuestionVariable q1;
		Token[] tokens;

		tokens = Token.parse(parameters);
		// A single bracketed list token is unpacked, so "(a b)" and "a b" give the same group.
		if( tokens.length==1 && tokens[0] instanceof TokenList )
		{
			tokens = ((TokenList)tokens[0]).toArray();
		}
		variables = new LinkedList<QuotaVariable>();
		for (int i = 0; i < tokens.length; i++)
		{
			q1 = context.getVariable(tokens[i].getText());
			// Names that are unknown or are not quota variables are dropped and logged; the group
			// still builds.
			if( q1!=null && (q1 instanceof QuotaVariable) )
			{
				variables.add((QuotaVariable)q1);
			}
			else if( logger.isEnabled() )
				logger.error("invalid variable: " + tokens[i].getText());
		}
	}

	/**
	 * fixed group from a List of variables
	 *
	 * @param name
	 */
	public VariableGroup(final String name)
	{
		this.name = name;
		variables = new LinkedList<QuotaVariable>();
	}

	/**
	 * add a variable to the group
	 *
	 * @param var
	 */
	public final void addVariable(final QuotaVariable var)
	{
		variables.add(var);
	}

	/**
	 * evaluate this list:
	 * false if an available variable has a value
	 * not below its used count
	 *
	 */
	@Override
	public final boolean evaluate()
	{
		QuotaVariable q1;

		for (Iterator iterator = variables.iterator();
			 iterator.hasNext(); )
		{
			q1 = (QuotaVariable)iterator.next();
			// check positive limit
			if( (q1.isAvailable()) &&
				!(q1.getValue().value<q1.getUsedCount()) )
			{
				return false;
			}
		}
		// An empty group is never full.
		return true;
	}
	/**
	 * the name of the variable group
	 *
	 * @return the name
	 */
	@Override
	public final String getName()
	{
		return name;
	}
}
