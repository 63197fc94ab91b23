/*
 * Base for functions over a list of variable names. prepare resolves each token to a question
 * variable, skips names that have none, and keeps the results in token order for subclasses.
 */
package quabedex.base;

import java.util.LinkedList;

import quabedex.base.tokenizer.Token;

abstract class VariableListExpression extends Variable {
  private Token [] tokens;
  protected LinkedList<Variable> variables;
  
  VariableListExpression(final Token[] tokens,final SurveyInterview ri) {
    super(ri);
    this.tokens=tokens;
  }

  @Override
  public final void prepare() {
    // A new list is built on each prepare, so repeated calls do not accumulate entries.
    variables = new LinkedList<Variable>();
    for (int i = 0; i < tokens.length; i++) {
      final QuestionVariable v = context.getVariable(tokens[i].getText());
      if (v != null)
        variables.add(v);
    }
  }
}
