package quabedex.base;

import quabedex.base.tokenizer.Token;

final class AndCondition2 extends BinaryCondition {

	
	AndCondition2(Token[] left, Token[] right, SurveyInterview context) {
		super(left, right,context);
	}

	
	@Override
	public final boolean evaluate() {
		
		// Despite the class name, this yields false only when both sides are false, so it behaves
		// as a logical or.
		boolean result = ((!leftSet.evaluate() && !rightSet.evaluate()) ? false : true);
		
		return result;
	}


	@Override
	public final boolean matches(Value value) {
		
		return ((!leftSet.evaluateWithValue(value) && !rightSet.evaluateWithValue(value)) ? false : true);		
	}


	@Override
	public final boolean matchesRange(Value firstValue, Value secondValue) {
		
		return ((!leftSet.evaluateWithValues(firstValue, secondValue) && !rightSet.evaluateWithValues(firstValue, secondValue)) ? false : true);
	}
}
