/*
 * Comparison condition that holds unless the right operand's value equals the left operand's
 * value.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class NotEqualsCondition extends ComparisonCondition {

	NotEqualsCondition(Token[] left, Token[] right, SurveyInterview context) {
		super(left, right,context);
	}

	@Override
	public final boolean evaluate() {
		
		boolean result = true;
		
		// Equality is decided by Value.equals with the right value as receiver.
		if(right.getValue().equals(left.getValue())) result = false;
		
		return result;
	}
}
