package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * "group name;" followed by one statement per category, "code "text" = condition;". The value is
 * the code of the first category whose condition holds (missing if none does); the categories are
 * the labels of the variable.
 */
public final class GroupVariable extends QuestionVariable
{
	private List<Integer> codes;
	private List<String> texts;
	private List<FilterCondition> conditions;
	private LabelChain labels;

	GroupVariable(String name, Resettable script, SurveyInterview context)
	{
		super(name, context);
		varType = VARTYPE.GROUP;
		format = null;
		codes = new LinkedList<Integer>();
		texts = new LinkedList<String>();
		conditions = new LinkedList<FilterCondition>();
		while (script.isAnswered())
		{
			Token[] tokens = script.getTextToken().toArray();
			// A category needs at least four tokens, with types 2, 3 and 8 first, and a code made
			// only of digits.
			if (tokens.length < 4 || tokens[0].getType() != 2 || !ComputeParser.isDigits(tokens[0].getText())
					|| tokens[1].getType() != 3 || tokens[2].getType() != 8)
			{
				// not a category: the caller reads it
				script.clearAnswer();
				break;
			}
			codes.add(ComputeParser.parseIntOrZero(tokens[0].getText()));
			texts.add(tokens[1].getText());
			// The condition is every token after index 2.
			conditions.add(new FilterCondition(Token.subArrayAfter(tokens, 2)));
		}
		// Built back to front so the chain keeps script order: codes 1, 2, 3 give 1 -> 2 -> 3.
		for (int i = codes.size() - 1; i >= 0; i--)
			labels = new LabelChain(codes.get(i), texts.get(i), labels);
	}

	@Override
	public final void init()
	{
		for (FilterCondition condition : conditions)
			condition.init(context);
	}

	@Override
	public final Value getValue()
	{
		// The first match wins, so overlapping conditions resolve to the earlier category.
		for (int i = 0; i < conditions.size(); i++)
		{
			if (conditions.get(i).evaluate())
				return new Value(codes.get(i));
		}
		return Value.missing();
	}

	@Override
	public final VariableDefinition createDefaultFormat()
	{
		return new VariableDefinition(1, 10, "0");
	}

	/**
	 * @return the first category; the others follow through LabelChain.getNext()
	 */
	public final LabelChain getLabels()
	{
		return labels;
	}
}
