/*
 * Adapts a token-built CommandList to prepare/execute: prepare runs the list's execute with the
 * interview, execute runs its finish; getName is null unless the keyed constructor was used.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class ActionWrapper implements Named {

	private CommandList delegate;
	private String name;
	
	ActionWrapper(Token[] post, SurveyInterview iview) {
		delegate = new CommandList(post, iview);
	}
	
	ActionWrapper(String key, Token[] post, SurveyInterview iview) {
		delegate = new CommandList(post, iview);
		name = key;
	}
	
	public final void prepare(SurveyInterview env) {
		delegate.execute(env);
	}

	public final void execute() {
		delegate.finish();
	}

	@Override
	public final String getName() {
		return name;
	}
}
