/*
 * Binary expression whose value is the product of the left and right operand values, recomputed on
 * every getValue call.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class MultiplyOperation extends BinaryVariable {
  MultiplyOperation(final Token[] tokens,final Token[] tokens2,final SurveyInterview ri) {
    super(tokens,tokens2,ri);
  }
  
  @Override
  public final Value getValue() {
    return new Value(left.getValue().value * right.getValue().value);
  }
}
