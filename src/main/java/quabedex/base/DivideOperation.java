/*
 * Binary expression whose value is the left operand's value divided by the right's, recomputed on
 * each getValue call.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class DivideOperation extends BinaryVariable {
  DivideOperation(final Token[] tokens,final Token[] tokens2,final SurveyInterview ri) {
    super(tokens,tokens2,ri);
  }
  
  @Override
  public final Value getValue() {
    return new Value(left.getValue().value / right.getValue().value);
  }
}
