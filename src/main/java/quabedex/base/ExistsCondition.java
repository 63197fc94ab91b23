/*
 * Condition that is true when its single name token resolved to a variable at construction time.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

public final class ExistsCondition extends Condition {
  
  private Variable variable;
  
  public ExistsCondition(final Token[] tokens,final SurveyInterview context) {
    boolean valid=false;
    
    // The lookup happens once here, so evaluate never sees variables that appear later.
    if (tokens.length==1 && tokens[0].getType()==2) {
      variable=context.findVariable(tokens[0].getText());
      valid=true;
    }
    
    if (context.getLogger().isDebug() && !valid)
      context.getLogger().debug("invalid exists() statement");
  }
  
  @Override
  public final boolean evaluate() {
    return variable!=null;
  }
}
