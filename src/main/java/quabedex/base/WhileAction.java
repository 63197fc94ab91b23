package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * while (condition) { actions }: runs the block as long as the condition holds.
 */
final class WhileAction extends ActionBlock {

	private Token[] condition;

	private FilterCondition test;

	WhileAction(Token[] condition, Token[] body, SurveyInterview context, RessourceAccess access) {
		super(body);
		this.condition = condition;
	}

	@Override
	public final void prepare(SurveyInterview context) {
		super.prepare(context);
		// execute relies on prepare having run; before that test is null.
		test = new FilterCondition(condition);
		test.init(context);
	}

	@Override
	public final void execute() {
		// Tested before each pass, so a condition that is false at the start runs the block zero
		// times.
		while (test.evaluate()) {
			commands.finish();
		}
	}
}
