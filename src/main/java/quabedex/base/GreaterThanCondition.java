/*
 * Condition that holds only when both values are set and the left number is strictly greater.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class GreaterThanCondition extends ComparisonCondition
{

    GreaterThanCondition(final Token[] tokens1, final Token[] tokens2, final SurveyInterview engine)
    {
        super(tokens1, tokens2, engine);
    }

    @Override
    public final boolean evaluate()
    {
        final Value v1 = left.getValue();
        final Value v2 = right.getValue();
        // Either value being unset gives false, even when both share the same state.
        if (!v1.isSet() || !v2.isSet())
        {
            return false;
        }
        return v1.value > v2.value;
    }

}
