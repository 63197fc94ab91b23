/*
 * Compares the values of the two token sequences and holds when they are equal.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class EqualsCondition extends ComparisonCondition
{

    EqualsCondition(final Token[] tokens1, final Token[] tokens2, final SurveyInterview engine)
    {
        super(tokens1, tokens2, engine);
    }

    @Override
    public final boolean evaluate()
    {
        final Value v2 = right.getValue();
        final Value v1 = left.getValue();
        // The right-hand value's equals method decides, with the left value as its argument.
        return v2.equals(v1);
    }
}
