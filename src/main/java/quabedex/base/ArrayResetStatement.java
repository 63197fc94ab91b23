/*
 * Shuffles the named array into a new order at each execution; does nothing when the target is not
 * an array.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class ArrayResetStatement extends ArrayStatement {

  ArrayResetStatement(String s, Token[] tk, SurveyInterview x) {
    super(s, tk, x);
  }

  @Override
  public final void execute() {
    QArray arr = getArray();
    if (arr != null) {
      arr.shuffle();
    }
  }
}
