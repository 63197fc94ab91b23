/*
 * Exposes a FilterCondition built from a token path as a variable whose value is 1 when the
 * condition holds and 0 otherwise.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * makes a QuestionVariable out of a FilterCondition
 */

final class ConditionVariable extends QuestionVariable {
	private boolean initialized;
	private FilterCondition fc;
	
	ConditionVariable(String name,Token[] path,SurveyInterview survey) {
		super(name,survey);
		fc=new FilterCondition(path);
		format=null;
		initialized=false;
	}
	
	/**
	 * Guarded by initialized, so fc.init receives the survey context only on the first call.
	 */
	@Override
	public final void init() {
		if (!initialized) { 
			initialized=true;
			fc.init(context);
		}		
	}
	
	@Override
	public final Value getValue() { 
		return new Value(fc.evaluate()?1:0);
	}
	
}
