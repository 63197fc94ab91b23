package quabedex.base;

import quabedex.base.tokenizer.Token;

abstract class BinaryVariable extends Variable {
	protected Variable lvar;
	protected Variable rvar;
	BinaryVariable(Token[] left, Token[] right, SurveyInterview ad) {
		super(ad);
		lvar=ComputeParser.parseCompute(left, ad);
		rvar=ComputeParser.parseCompute(right, ad);
	}
	/**
	 * Operands are parsed in the constructor and must be resolved here, left before right.
	 */
	@Override
	public final void resolve() {
		lvar.resolve();
		rvar.resolve();
	}
}
