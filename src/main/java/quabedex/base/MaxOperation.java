package quabedex.base;

import quabedex.base.tokenizer.Token;

final class MaxOperation extends VariableListExpression {
  MaxOperation(final Token[] tokens,final SurveyInterview ri) {
    super(tokens,ri);
  }

  @Override
  public final Value getValue() {
    // Starts at Double.MIN_VALUE, the smallest positive double, not the most negative one;
    // unavailable values are skipped.
    final Value result = new Value(Double.MIN_VALUE);
    for (Variable v:variables) {
      final Value value = v.getValue();
      if (value.isSet())
        if (value.value>result.value) result.value=value.value;
    }
    return result;
  }
}
