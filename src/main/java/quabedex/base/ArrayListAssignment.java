/*
 * Parses a statement naming an array and a list of variables, then at execution loads the
 * variables' values into the array. prepare resolves each listed name to a variable, or to an
 * indexed element when a name unknown as a variable is followed by a token list. Names that cannot
 * be resolved are dropped with a warning. execute passes the collected list to the array with the
 * flag false, while the flag subclass passes true.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

// loads a list of variables into an array
class ArrayListAssignment extends ArrayStatement {

  protected List<Variable> variables;

  ArrayListAssignment(String s, Token[] tk, SurveyInterview c) {
    super(s, tk, c);
  }

  @Override
  public final void prepare(SurveyInterview x) {
    final Logger errout = x.getLogger();
    List<Token[]> fields = Token.splitByLimit(args, 8, 2);
    // Without a second field, target and variables stay null; execute then finds no array and
    // skips.
    if (fields.size() < 2) {
      if (errout.isEnabled()) {
        errout.warning(name + ": missing assign ('=') token");
      }
      return;
    }
    // first field
    target = ComputeParser.parseCompute(fields.get(0), x);
    checkAssignable();
    // second field - should be a list of variables
    variables = new LinkedList<Variable>();
    Token[] ts = fields.get(1);
    for (int i = 0; i < ts.length; i++) {
      String vn = ts[i].getText();
      Variable variable = x.findVariable(vn);
      // an unknown name followed by a token list is an indexed array reference
      if (variable == null && ts.length > i + 1 && ts[i + 1].getType() == 5) {
        // Advances past the index list so the loop does not read it as another variable name.
        i++;
        VariableArray anyArray = x.getVarArray(vn);
        if (anyArray != null) {
          Token[] indexSource = ((TokenList) ts[i]).toArray();
          // If no array by that name exists, variable stays null and the name is reported as
          // unknown below.
          variable = new IndexedVariable(anyArray, indexSource,x);
        }
      }
      if (variable != null) {
        variables.add(variable);
      } else if (errout.isEnabled()) {
        errout.warning(name + ": unknown variable '" + vn + "'");
      }
    }
  }

  @Override
  public void execute() {
    QArray arr = getArray();
    if (arr != null)arr.loadFrom(variables, false);
  }
}
