/*
 * An action whose execute loads values into the survey from the mapping that access returns for
 * the table, the column, "text" and the variable's name.
 */
package quabedex.base;

/**
 *
 * DB action for setting a variable <br>
 *
 */

final class VariableTextSetter implements Action {

	private RessourceAccess access;
	private String tableName;
	private String colName;
	private String vName;
	private QuestionVariable theVariable;
	private SurveyInterview survey;


	VariableTextSetter(String tableName,String colName,String vName,RessourceAccess access,SurveyInterview survey) {
		this.tableName=tableName;
		this.colName=colName;
		this.vName=vName;
		this.access=access;
		this.survey=survey;
	}

	@Override
	public final void prepare(SurveyInterview survey) {
		// Must run before execute, which reads theVariable; the lookup uses this parameter, while
		// execute uses the survey given to the constructor.
		theVariable=survey.getVariable(vName);
	}

	@Override
	public final void execute() {
		survey.loadValues(access.getMapping(tableName,colName,"text",theVariable.getName()));
	}



}
