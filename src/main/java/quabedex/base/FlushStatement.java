package quabedex.base;

import quabedex.base.tokenizer.Token;

// clears all entries of an array (or a single variable)
final class FlushStatement extends ArrayStatement {

  FlushStatement(String s, Token[] tk, SurveyInterview x) {
    super(s, tk, x);
  }

  @Override
  public final void execute() {
    QArray arr = getArray();
    if (arr != null) {
      // Positions run from 1 to size inclusive, and each is set to missing.
      for (int i = 1; i <= arr.size(); i++) {
        arr.render(Value.missing(), i);
      }
    } else if (target != null) {
      target.clear();
    }
  }
}
