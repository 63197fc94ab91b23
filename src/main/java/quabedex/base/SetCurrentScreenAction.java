/*
 * Makes a named screen the interview's current screen. prepare rebinds the context and logs an
 * error unless there is exactly one token naming a known screen, but execute still sets any single
 * token.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * setcurrentscreen(name): records the named screen as the current screen.
 */
final class SetCurrentScreenAction implements Action {

	private Token[] tokens;

	private SurveyInterview context;

	SetCurrentScreenAction(Token[] tokens, SurveyInterview context) {
		this.tokens = tokens;
		this.context = context;
	}

	@Override
	public final void prepare(SurveyInterview context) {
		this.context = context;
		if ((tokens.length != 1 || context.getScreen(tokens[0].getText()) == null) && context.getLogger().isEnabled())
			context.getLogger().error("invalid setcurrentscreen command: " + Token.join(tokens));
	}

	@Override
	public final void execute() {
		if (tokens.length == 1)
			context.setCurrentScreen(tokens[0].getText());
	}
}
