/*
 * Reorders the named array at execution, passing the int given at construction to its reorder
 * method; without a resolved array nothing happens.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class ArrayResizeStatement extends ArrayStatement {

  private int index;

  ArrayResizeStatement(String s, Token[] tk, SurveyInterview x, int dropConstraint) {
    super(s, tk, x);
    index = dropConstraint;
  }

  @Override
  public final void execute() {
    QArray arr = getArray();
    if (arr != null) {
      arr.reorder(index);
    }
  }
}
