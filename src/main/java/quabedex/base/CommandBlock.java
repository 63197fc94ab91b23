package quabedex.base;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

/**
 * Conditional action with an additional list of backup actions.
 *
 * If the condition is true, the action is performed, otherwise the backup action is done.
 */
final class CommandBlock extends BranchAction {

	private Token[] actionTokens;

	private CommandList actions2;


	CommandBlock(Token[] condition, Token[] body, Token[] actionTokens,
			SurveyInterview context, RessourceAccess access) {
		super(condition, body, context);
		this.actionTokens = actionTokens;
	}

	/**
	 * Setup the condition and the backup commands.
	 */
	@Override
	public final void prepare(SurveyInterview context) {
		super.prepare(context);
		actions2 = new CommandList();
		Logger log = context.getLogger();
		for (int i = 0; i < actionTokens.length; i++) {
			// Type 1 marks a nested token list; any other token is only logged and skipped.
			if (actionTokens[i].getType() == 1) { // token list
				Token[] tokens = ((TokenList) actionTokens[i]).toArray();
				actions2.compile(tokens, context);
			} else {
				if (log.isEnabled()) {
					log.warning(
							"invalid action command");
				}
			}
		}
		// The backup list is executed against the context during prepare; execute later only calls
		// finish on it.
		actions2.execute(context);
	}

	@Override
	public final void execute() {

		if (block.evaluate()) {
			commands.finish();
		} else {
			actions2.finish();
		}
	}

}
