/*
 * Set comparison that holds when exactly one of its two sets holds, applied alike to plain
 * evaluation, a single value and a value range.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class XorCondition extends SetComparisonCondition {

	
	XorCondition(Token[] left, Token[] right, SurveyInterview context) {
		super(left, right,context);
	}

	
	@Override
	public final boolean evaluate() {
		
		// For example, both sets true gives false, while left true and right false gives true.
		return (leftSet.evaluate() ^ rightSet.evaluate());
	}


	@Override
	public final boolean matches(Value value) {
		
		return (leftSet.evaluateWithValue(value) ^ rightSet.evaluateWithValue(value));
	}


	@Override
	public final boolean matchesRange(Value firstValue, Value secondValue) {
		
		return (leftSet.evaluateWithValues(firstValue, secondValue) ^ rightSet.evaluateWithValues(firstValue, secondValue));
	}
}
