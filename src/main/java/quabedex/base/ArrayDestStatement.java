/*
 * Parses a statement naming an array and a destination variable, then at execution writes the
 * index of the array's largest entry into that destination. prepare splits the arguments into two
 * fields, parses the array from the first and the destination from the second. execute only acts
 * once both were resolved, and subclasses override execute to store other results.
 */
package quabedex.base;

import java.util.List;

import quabedex.base.tokenizer.Token;

// parent class for other operations
class ArrayDestStatement extends ArrayStatement {

  protected Variable destination;

  ArrayDestStatement(String s, Token[] tk, SurveyInterview cn) {
    super(s, tk, cn);
  }

  @Override
  public void execute() {
    QArray arr = getArray();
    if (arr != null && destination != null) {
      int v = arr.indexOfMax();
      destination.setValue(new Value(v));
    }
  }

  @Override
  public final void prepare(SurveyInterview x) {
    final Logger errout = x.getLogger();
    List<Token[]> fields = Token.splitByLimit(args, 7, 2);
    // With fewer than two fields, target and destination stay null, so execute does nothing.
    if (fields.size() < 2) {
      if (errout.isEnabled()) {
        errout.warning(name + ": bad or missing parameters");
      }
      return;
    }
    target = ComputeParser.parseCompute(fields.get(0), x);
    checkAssignable();
    // check last
    Token[] ts  = fields.get(1);
    destination = ComputeParser.parseCompute(ts, x);
    // The warning only fires when logging is on; the parsed destination is kept even when it is
    // not a defined variable.
    if (errout.isEnabled() && !Variable.isDefinedVariable(destination)) {
      String problem = "%s: invalid target '%s'";
        problem = String.format(problem, name, Token.join(ts));
      x.getLogger().warning(problem);
    }
  }
}
