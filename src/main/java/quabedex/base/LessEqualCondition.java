/*
 * Tests whether the left expression's value is at most the right one.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class LessEqualCondition extends ComparisonCondition {

    LessEqualCondition(Token[] tokens1, Token[] tokens2, SurveyInterview context) {
        super(tokens1, tokens2, context);
    }

    @Override
    public final boolean evaluate() {
        Value value1 = left.getValue();
        Value value2 = right.getValue();
        // Values in different states never pass; two values in the same unset state, such as both
        // missing, count as equal and pass.
        if (value1.state != value2.state)
            return false;
        if (value1.isSet() && value2.isSet()) {
            if (value1.value <= value2.value)
                return true;
        }
        else
            return true;
        return false;
    }
}
