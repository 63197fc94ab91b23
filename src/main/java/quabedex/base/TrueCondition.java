/*
 * Condition that accepts everything: evaluation, any single value and any range all succeed.
 */
package quabedex.base;

final class TrueCondition extends Condition {

	
	@Override
	public final boolean evaluate() {
		return true;
	}


	@Override
	public final boolean matches(Value value) {
		return true;
	}


	@Override
	public final boolean matchesRange(Value firstValue, Value secondValue) {
		return true;
	}
}
