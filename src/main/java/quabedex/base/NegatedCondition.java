/*
 * Wraps a FilterCondition built from the given tokens and inverts each of its three checks: plain
 * evaluation, matching a single value and matching a value range.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class NegatedCondition extends Condition {

	private FilterCondition condition;
	
	/**
	 * The inner condition is initialised against the interview here, so no later setup call is
	 * needed before evaluating.
	 */
	NegatedCondition(Token[] reverse, SurveyInterview interview) {
		
		condition = new FilterCondition(reverse);
		condition.init(interview);
	}

	
	@Override
	public final boolean evaluate() {
		
		boolean result = true;
		
		if(condition.evaluate()) result = false;
		
		return result;
	}


	@Override
	public final boolean matches(Value value) {
		
		boolean result = true;
		
		if(condition.evaluateWithValue(value)) result = false;

		return result;
	}


	@Override
	public final boolean matchesRange(Value firstValue, Value secondValue) {
		
		boolean result = true;
		
		if(condition.evaluateWithValues(firstValue, secondValue)) result = false;

		return result;
	}

}
