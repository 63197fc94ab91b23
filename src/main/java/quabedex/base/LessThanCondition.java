/*
 * Tests whether the left expression's value is strictly below the right one; an unset value on
 * either side makes the test false.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class LessThanCondition extends ComparisonCondition {

    LessThanCondition(Token[] tokens1, Token[] tokens2, SurveyInterview context) {
        super(tokens1, tokens2, context);
    }

    @Override
    public final boolean evaluate() {
        Value value1 = left.getValue();
        Value value2 = right.getValue();
        if (value1.isSet() && value2.isSet()) {
            if (value1.value < value2.value)
                return true;
        }
        return false;
    }
}
