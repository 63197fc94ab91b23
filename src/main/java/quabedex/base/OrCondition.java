/*
 * Evaluates an or of two condition sets: each method is false only when both sides are false, and
 * the right side is skipped once the left side is true.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class OrCondition extends SetComparisonCondition {

	
	OrCondition(Token[] left, Token[] right, SurveyInterview context) {
		super(left, right,context);
	}

	
	@Override
	public final boolean evaluate() {
		
		// False only when both sides are false.
		boolean result = ((!leftSet.evaluate() && !rightSet.evaluate()) ? false : true);
		
		return result;
	}


	@Override
	public final boolean matches(Value value) {
		
		return ((!leftSet.evaluateWithValue(value) && !rightSet.evaluateWithValue(value)) ? false : true);		
	}


	/**
	 * The same or test, made against a range given by its two bound values.
	 */
	@Override
	public final boolean matchesRange(Value firstValue, Value secondValue) {
		
		return ((!leftSet.evaluateWithValues(firstValue, secondValue) && !rightSet.evaluateWithValues(firstValue, secondValue)) ? false : true);
	}
}
