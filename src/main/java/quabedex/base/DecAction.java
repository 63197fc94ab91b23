/*
 * Lowers the variable resolved by VariableAction by one, so 5 becomes 4, and stores the result as
 * a new Value.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * 
 * Dec-Prozedur <br>
 * 
 */

final class DecAction extends VariableAction { 
	
	DecAction(Token[] params,SurveyInterview survey) {
		super(params,survey,"dec()");
	}
	
	@Override
	public final void execute() {
		variable.setValue(new Value(variable.getValue().value-1d));
	}
}
