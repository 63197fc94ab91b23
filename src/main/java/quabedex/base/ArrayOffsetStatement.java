/*
 * Rotates an array by an amount read at execution time from a second expression. prepare splits
 * the arguments into array and offset fields and parses both. execute truncates the offset to an
 * int before rotating, and does nothing if either part is missing.
 */
package quabedex.base;

import java.util.List;

import quabedex.base.tokenizer.Token;

// rotates the array
final class ArrayOffsetStatement extends ArrayStatement {

  private Variable offset;

  ArrayOffsetStatement(String s, Token[] tk, SurveyInterview cn) {
    super(s, tk, cn);
  }

  @Override
  public final void prepare(SurveyInterview x) {
    List<Token[]> fields = Token.splitByLimit(args, 7, 2);
    if (fields.size() < 2) {
      if (x.getLogger().isEnabled()) {
        x.getLogger().warning(name + ": bad or missing parameters");
      }
      return;
    }
    // first
    target = ComputeParser.parseCompute(fields.get(0), x);
    checkAssignable();
    // second
    Token[] ts = fields.get(1);
    offset = ComputeParser.parseCompute(ts, x);
    if (offset == null && x.getLogger().isEnabled()) {
        String logLine = "%s: invalid offset '%s'";
        logLine = String.format(logLine, name, Token.join(ts));
        x.getLogger().warning(logLine);
    }
  }

  @Override
  public final void execute() {
    QArray arr = getArray();
    if (arr != null && offset != null) {
      // The small addition absorbs floating error just below a whole number: 2.99995 becomes 3,
      // while -1.5 truncates toward zero to -1.
      int v = (int) (offset.getValue().value + 0.0001);
      arr.rotate(v);
    }
  }
}
