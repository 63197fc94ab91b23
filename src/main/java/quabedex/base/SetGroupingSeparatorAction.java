/*
 * Sets the survey's grouping separator to one character. prepare stores the context and logs
 * unless there is exactly one token of length 1. execute repeats that check and does nothing
 * otherwise, and it needs prepare first for the context.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * setgroupingseparator("."): the grouping separator of the survey from now on.
 */
final class SetGroupingSeparatorAction implements Action {

	private Token[] tokens;

	private SurveyInterview context;

	SetGroupingSeparatorAction(Token[] tokens) {
		this.tokens = tokens;
	}

	@Override
	public final void prepare(SurveyInterview context) {
		this.context = context;
		if ((tokens.length != 1 || tokens[0].getText().length() != 1) && context.getLogger().isEnabled())
			context.getLogger().error("invalid setgroupingseparator command: " + Token.join(tokens));
	}

	@Override
	public final void execute() {
		if (tokens.length == 1 && tokens[0].getText().length() == 1)
			context.setGroupingSeparator(tokens[0].getText().charAt(0));
	}
}
