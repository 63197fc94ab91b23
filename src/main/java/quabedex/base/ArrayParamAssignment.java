/*
 * Clears from an array every entry matching any of a list of parameter values. prepare parses the
 * array field and splits the second field at type-7 tokens into separate expressions, skipping
 * unparsable ones with a warning. execute evaluates each parameter anew and clears its matches in
 * list order.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.tokenizer.Token;

// clears all entries that match a list of parameters
final class ArrayParamAssignment extends ArrayStatement {

  private List<Variable> params;

  ArrayParamAssignment(String s, Token[] tk, SurveyInterview x) {
    super(s, tk, x);
  }

  @Override
  public final void prepare(SurveyInterview x) {
    // Created before the field check, so params is never null after prepare, even for a malformed
    // statement.
    params = new LinkedList<Variable>();
    List<Token[]> fields = Token.splitByLimit(args, 7, 2);
    if (fields.size() < 2) {
      return;
    }
    target = ComputeParser.parseCompute(fields.get(0), x);
    checkAssignable();
    Token[] r = fields.get(1);
    for (Token[] rp : Token.splitBy(r, 7)) {
      Variable param = ComputeParser.parseCompute(rp, x);
      if (param == null) {
        if (x.getLogger().isEnabled()) {
          x.getLogger().warning(name + ": bad param '" + Token.join(rp) + "'");
        }
        continue;
      }
      params.add(param);
    }
  }

  @Override
  public final void execute() {
    QArray arr = getArray();
    if (arr != null) {
      for (Variable v : params) {
        arr.clearMatching(v.getValue());
      }
    }
  }
}
