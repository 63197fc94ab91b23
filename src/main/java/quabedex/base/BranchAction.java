package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Conditional action.
 *
 * The action performs steps in the block (command list) or not (condition is false)
 *
 *
 */
class BranchAction extends ActionBlock {

	protected FilterCondition block;

	private Token[] tokens;


	BranchAction(Token[] actionHead, Token[] actionBody, SurveyInterview context) {

		super(actionBody);

		this.tokens = actionHead;
	}

	/**
	 * Setup the condition.
	 */
	@Override
	public void prepare(SurveyInterview context) {
		// Runs the base setup before the condition is built, so the command block is ready before
		// execute can be called.
		super.prepare(context);

		block = new FilterCondition(tokens);
		block.init(context);
	}

	/**
	 * If the condition is true, run the command block.
	 */
	@Override
	public void execute() {

		// Condition tokens are compiled in prepare, so execute before prepare fails on a null
		// block.
		if (block.evaluate()) {
			commands.finish();
		}
	}

}
