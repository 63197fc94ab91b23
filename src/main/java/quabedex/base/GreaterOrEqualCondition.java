/*
 * Condition that holds when the left value is at least the right one.
 */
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
        // Values in different states never compare, so the result is false.
        if (v1.state != v2.state)
        {
            return false;
        }
        if (v1.isSet() && v2.isSet())
        {
            return v1.value >= v2.value;
        }
        // Same state but not both set counts as equal, so the condition holds.
        return true;
    }

}
