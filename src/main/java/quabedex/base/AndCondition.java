package quabedex.base;

import quabedex.base.tokenizer.Token;

final class AndCondition extends BinaryCondition {
  AndCondition(final Token[] l,final Token[] r,final SurveyInterview context) {
    super(l,r,context);
  }

  @Override
  public final boolean evaluate() {
    // Short-circuits: the right set is not evaluated when the left one fails.
    return ((leftSet.isSatisfied() && rightSet.isSatisfied()) ? true : false);
  }
  
  @Override
  public final boolean matches(final Value value) {
    return ((leftSet.matches(value) && rightSet.matches(value)) ? true : false);
  }
  
  @Override
  public final boolean matchesRange(final Value lowerBound,final Value upperBound) {
    // A range matches only if both sides accept the same bounds.
    return ((leftSet.matchesRange(lowerBound,upperBound) && rightSet.matchesRange(lowerBound,upperBound)) ? true : false);
  }
}
