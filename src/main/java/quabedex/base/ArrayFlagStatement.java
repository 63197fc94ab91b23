package quabedex.base;

import quabedex.base.tokenizer.Token;

// loads a list of variables into an array
final class ArrayFlagStatement extends ArrayListAssignment {

  ArrayFlagStatement(String s, Token[] input, SurveyInterview c) {
    super(s, input, c);
  }

  /**
   * Same as a list assignment, but loads with the flag set to true.
   */
  @Override
  public final void execute() {
    QArray arr = getArray();
    if (arr != null) {
      arr.loadFrom(variables, true);
    }
  }
}
