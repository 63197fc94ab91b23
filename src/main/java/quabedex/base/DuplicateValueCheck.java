/*
 * Script function that yields whether its array argument holds a duplicate value, delegating to
 * QArray.hasDuplicate.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class DuplicateValueCheck extends ArgVariable {
  DuplicateValueCheck(final Token[] tokens, final SurveyInterview ri) {
    super(tokens,ri);
  }
  
  @Override
  public final void prepare() {
    super.prepare();
    // A resolved but unassigned argument is only reported in debug mode; preparation still
    // completes normally.
    if ((argValue != null) && !argValue.isAssigned() && context.getLogger().isDebug())
      context.getLogger().debug("invalid duplicate value check: " + ((QuestionVariable) argValue).getName() + "is not an array!");
  }

  @Override
  public final Value getValue() {
    return new Value(((QArray) argValue).hasDuplicate());
  }
}
