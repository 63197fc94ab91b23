/*
 * Condition backed by a variable: plain evaluation is always false, while value and range matching
 * defer to the variable's contains and matchesRange.
 */
package quabedex.base;

final class VariableCondition extends Condition {
	
	private Variable variable;
	
	VariableCondition(Variable variable) {
		
		this.variable = variable;
	}
	
	@Override
	public final boolean evaluate() {

		return false;
	}

	@Override
	public final boolean matches(Value value) {

		return variable.contains(value);
	}

	@Override
	public final boolean matchesRange(Value firstValue, Value secondValue) {

		return variable.matchesRange(firstValue, secondValue);
	}

}
