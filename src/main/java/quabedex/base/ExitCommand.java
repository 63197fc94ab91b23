package quabedex.base;

import quabedex.base.tokenizer.Token;

// Exit command
final class ExitCommand implements Action {

	ExitCommand(Token[] expr, SurveyInterview context) {
		this.context = context;
		Logger log = context.getLogger();
		boolean fail = false;
		// Accepts exactly one token of type 2; anything else leaves exitCode null.
		if (expr == null || expr.length != 1 || expr[0].getType() != 2) {
			fail = true;
		}

		if (!fail) {
			try {
				this.exitCode = Integer.parseInt(expr[0].getText());
			} catch (NumberFormatException exc) {
				fail = true;
			}
		}
		if (fail && log.isEnabled()) {
			log.error("bad syntax: exit(CODE)");
		}
	}

	@Override
	public void prepare(SurveyInterview target) {
		// Note: the exit code value is already determined during construction of the ExitCommand object,
		// otherwise we should access the parameter expr and determine the exit code here.
	}

	@Override
	public void execute() {
		// A bad syntax at construction makes this a no-op.
		if (this.exitCode == null)
			return;
		context.setCaseNumber(this.exitCode);
	}

	private Integer exitCode;
	private SurveyInterview context;

}
