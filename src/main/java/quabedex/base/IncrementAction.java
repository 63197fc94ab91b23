package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Compute action
 *
 * Increment a question variable, format: assigned = assigned + 1.
 *
 *
 */
final class IncrementAction extends VariableAction {

	IncrementAction(Token[] tokens, SurveyInterview context) {
		super(tokens, context, "inc()");
	}

	@Override
	public final void execute() {
		// Adds one to the current numeric value, e.g. 4.0 becomes 5.0.
		variable.setValue(new Value(variable.getValue().value + 1.0));
	}

}
