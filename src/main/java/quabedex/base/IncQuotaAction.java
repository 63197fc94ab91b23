/*
 * Resolves a variable expression once in prepare and, on execute, marks the question it names: it
 * adds the name to the interview's flagged names and sets the flag for the survey name and that
 * question to false through the resource access. An indexed variable is resolved to its current
 * question only at execute time. A target that does not parse or is not a question is logged as an
 * error in prepare and makes execute do nothing.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

class IncQuotaAction implements Action {

	protected SurveyInterview context;

	protected RessourceAccess access;

	protected String typeName;

	/** Quota name */
	protected String name;

	protected Variable target;

	private Token[] args;

	private Logger log;


	IncQuotaAction(Token[] args, SurveyInterview context) {
		this.args = args;
		this.typeName = "IncQuota";
		this.context = context;
		this.log = this.context.getLogger();
		this.access = this.context.getResources();
		// The quota name is the survey name in effect when the action is constructed, not
		// when it runs.
		this.name = this.context.getSurveyName();
	}

	@Override
	public final void prepare(SurveyInterview requestor) {
		this.target = ComputeParser.parseCompute(this.args, requestor);

		if (this.target == null || !(this.target instanceof QuestionVariable || this.target instanceof IndexedVariable)) {
			this.target = null;
			this.log.error(this.typeName + ": " + "Unknown variable" + " (" + Token.join(this.args) + ")"
					);
		}
	}

	@Override
	public void execute() {

		if (this.target == null) {
			return;
		}
		Variable v = this.target;
		if (v instanceof IndexedVariable) {
			IndexedVariable iv = (IndexedVariable) v;
			v = iv.resolve();
		}
		if (!(v instanceof QuestionVariable)) {
			return;
		}
		QuestionVariable qv = (QuestionVariable) v;
		String qName = qv.getName();
		this.context.addFlaggedName(qName);
		this.access.setFlag(this.name, qName, false);
	}

}
