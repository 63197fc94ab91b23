/*
 * prepare looks up a variable by the first of three tokens when the middle token has type 7, and
 * keeps the third token's text. Any other shape or an unknown name leaves the variable null, which
 * prepare logs and execute skips.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * settext(name, "text"): sets the text of a text element (or text variable).
 */
final class SetTextAction implements Action {

	private Token[] tokens;

	private Variable variable;

	private String text;

	SetTextAction(Token[] tokens) {
		this.tokens = tokens;
	}

	@Override
	public final void prepare(SurveyInterview context) {
		if (tokens.length == 3 && tokens[1].getType() == 7) {
			variable = context.findVariable(tokens[0].getText());
			text = tokens[2].getText();
		}
		if (variable == null && context.getLogger().isEnabled())
			context.getLogger().error("invalid settext command: settext(" + Token.join(tokens) + ")");
	}

	@Override
	public final void execute() {
		if (variable != null)
			variable.setValue(text);
	}
}
