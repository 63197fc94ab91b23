/*
 * Sets which screen follows a given screen. Two token shapes are accepted: a single token of type
 * 2 naming the target, or types 2, 7, 2 naming the screen and then the target. prepare logs any
 * other shape, and execute re-checks the shape and returns quietly for it.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * setnextscreen(target) or setnextscreen(screen, target): after the screen (the current one if
 * none is named) the interview goes on at target.
 */
final class SetNextScreenAction implements Action {

	private Token[] tokens;

	private SurveyInterview context;

	SetNextScreenAction(Token[] tokens, SurveyInterview context) {
		this.tokens = tokens;
		this.context = context;
	}

	@Override
	public final void prepare(SurveyInterview context) {
		this.context = context;
		if (!Token.matchesTypes(tokens, 2) && !Token.matchesTypes(tokens, 2, 7, 2) && context.getLogger().isEnabled())
			context.getLogger().error("invalid setnextscreen command: " + Token.join(tokens));
	}

	@Override
	public final void execute() {
		String screenName, target;
		if (Token.matchesTypes(tokens, 2)) {
			// The current screen is read when the action runs, not when it is prepared, so it
			// follows any screen change made in between.
			screenName = context.getCurrentScreen();
			target = tokens[0].getText();
		} else if (Token.matchesTypes(tokens, 2, 7, 2)) {
			screenName = tokens[0].getText();
			target = tokens[2].getText();
		} else {
			return;
		}
		Screen2 screen = context.getScreen(screenName);
		// An unknown screen name gives null here and the action is skipped without a log entry.
		if (screen != null)
			screen.setNextScreen(target);
	}
}
