/*
 * Condition of the form VARIABLE, TEXT that is true when a text-array variable accepts the current
 * text of an expression through checkSysName.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

public final class ContainsTextCondition extends Condition {
  private TextArrayScreen textVariable;
  private Placeholder text;
  
  /**
   * Needs exactly three tokens, with types 2 and 7 first; a variable that is not a text array, or
   * an expression that fails to build, leaves a field null and makes the statement invalid.
   */
  public ContainsTextCondition(final Token[] tokens, final SurveyInterview context) {
    boolean valid=false;
    if (tokens.length==3 && tokens[0].getType()==2 && tokens[1].getType()==7) {
      final QuestionVariable v=context.getVariable(tokens[0].getText());
      if (v!=null && v.isTextArray())
        textVariable=(TextArrayScreen)v;
      
      text=ComputeParser.createExpression(context,new Token[]{tokens[2]});
      
      if (textVariable!=null && text!=null)
        valid=true;
    }
    
    if (context.getLogger().isDebug() && !valid)
      context.getLogger().debug("invalid containsText statement");
  }
  
  @Override
  public final boolean evaluate() {
    // Evaluates to false when construction found the statement invalid.
    if (textVariable==null || text==null)
      return false;
    // The expression is turned into a string on every call, so its current value is checked each
    // time.
    return textVariable.checkSysName(text.toString());
  }
}
