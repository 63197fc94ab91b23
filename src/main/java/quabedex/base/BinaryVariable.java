/*
 * Base for two-operand variables: the constructor parses each token array into an operand
 * variable, and prepare prepares left then right.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

abstract class BinaryVariable extends Variable {
	protected Variable left;
	protected Variable right;
	BinaryVariable(Token[] left, Token[] right, SurveyInterview ad) {
		super(ad);
		this.left=ComputeParser.parseCompute(left, ad);
		this.right=ComputeParser.parseCompute(right, ad);
	}
	@Override
	public final void prepare() {
		left.prepare();
		right.prepare();
	}
}
