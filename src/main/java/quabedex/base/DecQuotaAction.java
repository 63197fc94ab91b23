/*
 * Reuses IncQuotaAction's setup; execute resolves the target, through IndexedVariable if needed,
 * to a QuestionVariable, flushes its item in access and sets field name to its name.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * 
 * DecQuota action <br>
 *  
 */

final class DecQuotaAction extends IncQuotaAction {
	
	DecQuotaAction(Token[] params,SurveyInterview survey) { 
		super(params,survey);
		typeName="DecQuota";
	}

	@Override
	public final void execute() {
		if (target==null)
			return;
		Variable v2=target;
		if (target instanceof IndexedVariable)
			v2=((IndexedVariable)target).resolve();
		// Any target that does not resolve to a QuestionVariable is ignored without a message.
		if (!(v2 instanceof QuestionVariable))
			return;
		QuestionVariable qv=(QuestionVariable)v2;
		String qN=qv.getName();
		access.flushItem(qN);
		access.setField(name,qN);
	}

}
