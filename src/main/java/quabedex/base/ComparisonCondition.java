package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Basisklasse für Vergleichsbedingungen mit je einem Ausdruck links und rechts vom Operator.
 */
abstract class ComparisonCondition extends Condition {
	protected Variable left;
	protected Variable right;

	/**
	 * Konstruktor für einen Vergleich zweier Ausdrücke.
	 */
	ComparisonCondition( Token[] left, Token[] right, SurveyInterview surveyInterview ) {
		// The emptiness check only runs when logging is enabled, and it only logs: parsing still
		// proceeds with an empty side.
		Logger logger = surveyInterview.getLogger();
		if ( logger.isEnabled() && ( left.length == 0 || right.length == 0 ) )
			logger.error( "invalid condition" );

		// Either side may come back null; every later use checks for null first.
		this.left = ComputeParser.parseCompute( left, surveyInterview );
		this.right = ComputeParser.parseCompute( right, surveyInterview );

		// Each parsed side is prepared before the array warnings below, so isArray() sees the
		// prepared variable.
		if ( this.left != null )
			this.left.prepare();

		if ( this.right != null )
			this.right.prepare();

		// Vergleiche mit Arrays werden nur als Hinweis gemeldet, nicht als Fehler
		if ( logger.isEnabled() ) {
			if ( this.left != null && this.left.isArray() ) {
				// The cast assumes any side reporting isArray() is a QuestionVariable; any other
				// array-valued Variable would throw ClassCastException here.
				String lhs = ( ( QuestionVariable ) this.left ).getName();
				logger.warning( "Comparing array (" + lhs + ") with eq/ne/ge/gt/le/lt. This is not an error, but be sure what you are doing!" );
			}

			if ( this.right != null && this.right.isArray() ) {
				String rhs = ( ( QuestionVariable ) this.right ).getName();
				logger.warning( "Comparing array " + "(" + rhs + ") with eq/ne/ge/gt/le/lt. This is not an error, but be sure what you are doing!" );
			}

		}

	}

	/**
	 * Vergleichsbedingungen treffen auf keinen einzelnen Wert zu.
	 */
	@Override
	public final boolean matches( Value value ) {
		// A comparison is evaluated over its two expressions, so matching a single value is always
		// false, and subclasses cannot override this.
		return false;
	}
}
