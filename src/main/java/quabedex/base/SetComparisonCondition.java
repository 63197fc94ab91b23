/*
 * Turns each token array into its own FilterCondition and initializes both with the same
 * interview, so both operands are ready once the constructor returns.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Basisklasse für Bedingungen mit zwei Filterausdrücken als Operanden.
 */
abstract class SetComparisonCondition extends Condition {
	protected FilterCondition leftSet;
	protected FilterCondition rightSet;
	
	SetComparisonCondition( Token[] left, Token[] right, SurveyInterview surveyInterview ) {
		this.leftSet = new FilterCondition( left );
		this.rightSet = new FilterCondition( right );

		leftSet.init( surveyInterview );
		rightSet.init( surveyInterview );
	}
}
