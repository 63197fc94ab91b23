package quabedex.base;

import quabedex.base.tokenizer.Token;

/** Element in multiselect objekt.
 * 
 * contains prüft mit einer Filterbedingung, ob ein Wert zu diesem Element passt.
 */

final class MatchElement extends QuestionVariable{
	
	private FilterCondition matcher;

	MatchElement(String name, Token[] falsch, SurveyInterview parent) {
		super(name, parent);
		matcher = new FilterCondition(falsch);
		matcher.init(parent);
		this.format = null;
	}
	
	/** das element steht für die frage:
		"gehört x zum Profil oder nicht" */
	@Override
	public final boolean contains(Value v){
		// Membership is decided by the filter condition given at construction, not by a stored
		// value.
		return matcher.evaluateWithValue(v);
	}
}
