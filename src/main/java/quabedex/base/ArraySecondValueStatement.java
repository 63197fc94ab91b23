/*
 * Reuses its parent's array and destination parsing, but stores the index of the array's smallest
 * entry instead of the largest.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class ArraySecondValueStatement extends ArrayDestStatement {

  ArraySecondValueStatement(String s, Token[] tk, SurveyInterview c) {
    super(s, tk, c);
  }

  @Override
  public final void execute() {
    QArray arr = getArray();
    if (arr != null && destination != null) {
      int v = arr.indexOfMin();
      destination.setValue(new Value(v));
    }
  }
}
