/*
 * Prints a variable array, a computed variable or a bad-parameter note from tokens: prepare
 * resolves the tokens against the interview, and getValue formats the outcome for the inherited
 * execute. Without prepare, getValue reports a bad parameter.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class VariablePrintAction extends PrintActionBase {
	
	private Variable variable;
	private VariableArray array;
	private Token[] tokens;
	
	VariablePrintAction(Token[] tokens, SurveyInterview iview, RessourceAccess ra) {
		super(iview, ra);
		this.tokens = tokens;
	}

	@Override
	public final void prepare(SurveyInterview iview) {
		// a single token of type 2 may name a variable array
		if ((tokens.length == 1) && (tokens[0].getType() == 2)) {
			// If no array has that name, the token falls through to expression parsing.
			array = iview.getVarArray(tokens[0].getText());
			if (array != null) return;
		}
		Variable variable1 = ComputeParser.parseCompute(tokens, iview);
		// On a bad parameter variable stays null, and getValue() then reports the parameter.
		if (variable1 == null) {
			if (iview.getLogger().isEnabled())
				iview.getLogger().warning(getKind() + ": bad param '" + Token.join(tokens) + "'");
			return;
		}
		variable = variable1;
	}

	@Override
	public final String getValue() {
		if (array != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("PrintAction: VarArray ");
			sb.append(array.getName());
			sb.append(":");
			// Each member goes on its own line as two spaces, name, colon and text.
			for (QuestionVariable x: array.getVariables()) {
				sb.append("\r\n  ");
				sb.append(x.getName());
				sb.append(": ");
				sb.append(x.getText());
			}
			return sb.toString();
		}
		if (variable == null) return "PrintAction: bad param '" + Token.join(tokens) + "'";
		// The resolved variable replaces the field, so later calls skip resolution.
		if (variable instanceof IndexedVariable) variable = ((IndexedVariable) variable).resolve();
		String pre = "";
		if (variable instanceof QuestionVariable) pre = ((QuestionVariable) variable).getName() + ": ";
		return "PrintAction: " + pre + variable.getText();
	}
}
