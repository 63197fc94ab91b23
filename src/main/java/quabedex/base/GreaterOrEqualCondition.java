package quabedex.base;

import quabedex.base.tokenizer.Token;

final class GreaterOrEqualCondition extends ComparisonCondition
{

    GreaterOrEqualCondition(final Token[] tokens1, final Token[] tokens2, final SurveyInterview engine)
    {
        super(tokens1, tokens2, engine);
    }

    @Override
    public final boolean evaluate()
    {
        final Value v1 = left.getValue();
        final Value v2 = right.getValue();
        // Values of different types are never ordered, so this returns false instead of comparing.
        if (v1.type != v2.type)
        {
            return false;
        }
        if (v1.isNumeric() && v2.isNumeric())
        {
            return v1.number >= v2.number;
        }
        // Two non-numeric values of the same type count as greater-or-equal without looking at
        // their contents.
        return true;
    }

}
