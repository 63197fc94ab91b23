/*
 * Base for statements that act on a single array. It keeps the raw argument tokens and the
 * statement name, and prepare parses them into a target variable. execute-time code resolves that
 * target to an array through getArray. Subclasses that take more arguments parse the first field
 * themselves and still call checkAssignable.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

// parent class for atomic array operations
abstract class ArrayStatement implements Action {

  private SurveyInterview context;
  protected Token[] args;
  protected Variable target;
  protected String name;

  ArrayStatement(String myName, Token[] input, SurveyInterview s) {
    this.context = s;
    args = input;
    name = myName;
  }

  /**
   * An indexed target is resolved on every call, so the element it refers to is chosen at
   * execution time; non-array targets yield null.
   */
  protected final QArray getArray() {
    if (target == null)return null;
    if (target.isArray()) {
      if (target instanceof IndexedVariable) {
        return (QArray) ((IndexedVariable) target).resolve();
      } else {
        return (QArray) target;
      }
    }
    return null;
  }

  @Override
  public void prepare(SurveyInterview x) {
    target = ComputeParser.parseCompute(args, x);
    checkAssignable();
  }

  protected void checkAssignable() {
    // The warning quotes all argument tokens, not just the array field, even in subclasses that
    // split them.
    if (context.getLogger().isEnabled() && !Variable.isAssignedVariable(target)) {
      String logLine = name+": you need to use an assignable array '"+Token.join(args)+"'";
      context.getLogger().warning(logLine);
    }
  }
}
