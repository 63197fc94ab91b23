/*
 * Deletes repeated entries from the array named by the statement, using the target parsed by the
 * inherited prepare; nothing happens when no array resolves.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

// removes double entries
final class ArrayClearStatement extends ArrayStatement {

  ArrayClearStatement(String s, Token[] tk, SurveyInterview x) {
    super(s, tk, x);
  }

  @Override
  public final void execute() {
    QArray arr = getArray();
    if (arr != null) {
      arr.removeDuplicates();
    }
  }
}
