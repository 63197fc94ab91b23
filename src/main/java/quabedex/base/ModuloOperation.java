/*
 * Binary expression whose value is the remainder of the left operand divided by the right,
 * recomputed on every getValue call.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class ModuloOperation extends BinaryVariable {
  ModuloOperation(final Token[] tokens,final Token[] tokens2,final SurveyInterview ri) {
    super(tokens,tokens2,ri);
  }
  
  @Override
  public final Value getValue() {
    return new Value(left.getValue().value % right.getValue().value);
  }
}
