package quabedex.base;

import quabedex.base.tokenizer.Token;

final class MaxOperation extends VariableListExpression {
  MaxOperation(final Token[] tokens,final SurveyInterview ri) {
    super(tokens,ri);
  }

  @Override
  public final Value getValue() {
    // The first set value is always taken; without one the result stays Double.MIN_VALUE;
    // unavailable values are skipped.
    final Value result = new Value(Double.MIN_VALUE);
    boolean found = false;
    for (Variable v:variables) {
      final Value value = v.getValue();
      if (value.isSet())
        if (!found || value.value>result.value) { result.value=value.value; found=true; }
    }
    return result;
  }
}
