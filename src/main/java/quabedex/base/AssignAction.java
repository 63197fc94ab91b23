/*
 * When executed, stores the string given at construction as the held variable's value.
 */
package quabedex.base;

final class AssignAction {
	private Variable variable;
	private String value;
	
	AssignAction(Variable variable, String value) {
		this.variable = variable;
		this.value = value;
	}
	
	public final void execute() {
		variable.setValue(value);
	}
}
