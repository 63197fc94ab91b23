package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Base of the actions that carry a block of actions in braces (if, while, for, foreach). The block
 * is compiled and prepared in prepare; commands.finish() runs it.
 */
abstract class ActionBlock implements Action {

	protected CommandList commands;

	private Token[] body;

	ActionBlock(Token[] body) {
		this.body = body;
	}

	@Override
	public void prepare(SurveyInterview context) {
		// The block is compiled anew on every prepare, replacing the previous command list.
		commands = new CommandList(body, context);
		commands.execute(context);
	}
}
