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
	private Variable theVariable;
	private Survey survey;


	VariableTextSetter(String tableName,String colName,String vName,RessourceAccess access,Survey survey) {
		this.tableName=tableName;
		this.colName=colName;
		this.vName=vName;
		this.access=access;
		this.survey=survey;
	}

	@Override
	public final void prepare(Survey survey) {
		theVariable=survey.getVariable(vName);
	}

	@Override
	public final void execute() {
		// The field is null until prepare has run, so execute must not be called before it; the
		// mapping is looked up by the resolved variable's name.
		survey.addText(access.getMapping(tableName,colName,"text",theVariable.getName()));
	}



}
