package quabedex.base;

import de.jalvivan.q.capi.CapiActionHandler;

import quabedex.base.tokenizer.Token;

/**
 * Action that is executed on a single variable.
 *
 */
abstract class VariableAction implements Action {
	/**
	 * Variable name to be used for the action.
	 */
	private String variableName;
	/**
	 * Searchable label that helps detect the action in debug mode.
	 */
	private String label;
	/**
	 * Variable object that can be modified with the action.
	 * It will be NULL when no variable was specified for the action.
	 */
	protected Variable variable;
	private Logger logger;

	/**
	 * Create a new variable action.
	 * 
	 * @param tokens symbolic parameter description.
	 * @param interview the interview object to create the action instance in.
	 * @param label descriptive label to display in case of errors.
	 */
	VariableAction(Token[] tokens, SurveyInterview interview, String label) {
		this.label = label;
		logger = interview.getLogger();

		// exactly one token of type 2 names the variable
		if ((tokens.length != 1) || (tokens[0].getType() != 2)) {
			if (logger.isDebug()) {
				String par = "";
				for (Token t : tokens) {
					// Collects all parameter texts, so the message shows what was given.
					par += " " + t.getText();
				}
				logger.error(this.label + ": invalid parameter " + par.trim());
			}
			// variableName stays null here, so prepare() skips the lookup and variable stays null.
			return;
		}

		this.variableName = tokens[0].getText();
	}

	@Override
	public final void prepare(SurveyInterview interview) {
		if (CapiActionHandler.isNullOrEmpty(variableName)) {
			return;
		}

		// The variable is looked up at prepare time and may be null afterwards, so subclasses must
		// check it.
		variable = interview.findVariable(variableName);

		if (logger.isDebug()) {
			// Unknown or unassigned variables are only reported in debug mode.
			if ((variable == null) || !variable.isAssigned()) {
				logger.error(label + ": invalid variable: " + this.variableName);
			}
		}
	}
}
