/*
 * Logical AND of the two condition sets held by SetComparisonCondition. Each of evaluate, matches
 * and matchesRange is true only when the left and the right set both succeed for the same input,
 * and the right set is not evaluated once the left fails.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class AndCondition extends SetComparisonCondition {
  AndCondition(final Token[] l,final Token[] r,final SurveyInterview context) {
    super(l,r,context);
  }

  @Override
  public final boolean evaluate() {
    return ((leftSet.evaluate() && rightSet.evaluate()) ? true : false);
  }
  
  @Override
  public final boolean matches(final Value value) {
    return ((leftSet.evaluateWithValue(value) && rightSet.evaluateWithValue(value)) ? true : false);
  }
  
  @Override
  public final boolean matchesRange(final Value lowerBound,final Value upperBound) {
    return ((leftSet.evaluateWithValues(lowerBound,upperBound) && rightSet.evaluateWithValues(lowerBound,upperBound)) ? true : false);
  }
}
