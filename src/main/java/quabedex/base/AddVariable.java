/*
 * Sum of two compute expressions: getValue adds the current numeric values of left and right on
 * every call.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class AddVariable extends BinaryVariable {
  AddVariable(final Token[] tokens,final Token[] tokens2,final SurveyInterview ri) {
    super(tokens,tokens2,ri);
  }

  @Override
  public final Value getValue() {
    return new Value(left.getValue().value + right.getValue().value);
  }
}
