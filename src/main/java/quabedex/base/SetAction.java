/*
 * Parses the set tokens in prepare into a target and a source computed variable, split at the
 * first token of type 7 or 8, and execute copies the source value into the target. If either side
 * fails to parse, prepare logs an error and execute does nothing.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * set(target, expression) (or set(target = expression)): gives the target the value of the
 * expression.
 */
final class SetAction implements Action {

	private Token[] tokens;

	private Variable target;

	private Variable source;

	SetAction(Token[] tokens) {
		this.tokens = tokens;
	}

	@Override
	public final void prepare(SurveyInterview context) {
		int split = -1;
		for (int i = 0; i < tokens.length && split < 0; i++) {
			if (tokens[i].getType() == 7 || tokens[i].getType() == 8)
				split = i;
		}
		// The split must leave tokens on both sides: with three tokens and the separator at index
		// 1, split is 1, so the head is token 0 and the tail is token 2.
		if (split > 0 && split < tokens.length - 1) {
			target = ComputeParser.parseCompute(Token.head(tokens, split), context);
			source = ComputeParser.parseCompute(Token.subArrayAfter(tokens, split), context);
			if (source != null)
				source.prepare();
		}
		if ((target == null || source == null) && context.getLogger().isEnabled())
			context.getLogger().error("invalid set command: set(" + Token.join(tokens) + ")");
	}

	@Override
	public final void execute() {
		if (target != null && source != null)
			target.setValue(source.getValue());
	}
}
