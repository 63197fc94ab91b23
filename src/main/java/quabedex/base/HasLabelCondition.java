/*
 * Condition hasLabel(QNAME, LABEL) whose result is computed once in the constructor. It finds the
 * question's label group and records whether the numeric label occurs in it. Any syntax, parse or
 * lookup failure returns early, leaving result false, and logs the reason in debug mode.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

public final class HasLabelCondition extends Condition {
  private boolean result=false;

  public HasLabelCondition(final Token[] tokens, final SurveyInterview context) {
    final boolean isDebug=context.getLogger().isDebug();
    // Exactly three tokens are required, with types 2, 7 and 2.
    if (tokens.length!=3 || tokens[0].getType()!=2 || tokens[1].getType()!=7 || tokens[2].getType()!=2) {
      if (isDebug)
        context.getLogger().debug("hasLabel(QNAME, LABEL) bad syntax");
      return;
    }
    
    int label=0;
    final String qname=tokens[0].getText();
    
    try
    {
      // A label that is not an integer ends construction with result false.
      label=Integer.parseInt(tokens[2].getText());
    }
    catch (final NumberFormatException e)
    {
      if (isDebug)
        context.getLogger().debug("hasLabel(QNAME, LABEL): LABEL needs to be a number");
      return;
    }
    
    // QNAME may carry dot-separated parts; only the first names the question, so grid.3 looks up
    // grid.
    final String[] nameParts=qname.split("\\.");
    final String questionName=nameParts[0];
    
    ElementGroup labels=null;
    
    final AbstractQuestion2 question=context.getQuestion(questionName);
    
    if (question==null)
    {
      if (isDebug)
        context.getLogger().debug("hasLabel() unknown question: " +questionName);
      return;
    }
    
    // Only Question instances have labels; other question kinds end here with result false.
    if (!(question instanceof Question))
    {
      if (isDebug)
        context.getLogger().debug("hasLabel() question has no labels: " +questionName);
      return;
    }
    
    // Grid questions need exactly one suffix, used as a one-based row number: grid.3 selects
    // items2 index 2, while grid, grid.x or grid.3.1 is rejected.
    if (question instanceof GridQuestion)
    {
      int subQuestion=0;
      boolean isNaN = false;
      
      if (nameParts.length==2)
        try
        {
          subQuestion=Integer.parseInt(nameParts[1]);
        }
        catch (final NumberFormatException e) {isNaN=true;}
      else isNaN = true;
      
      if (isNaN)
      {
        if (isDebug)
          context.getLogger().debug("hasLabel() invalid question name: " +qname);
        return;
      }
      
      final GridQuestion grid=(GridQuestion)question;
      // Rows outside the grid yield no labels, and the condition stays false.
      labels = (subQuestion<1 || subQuestion>grid.items2.size())?null:grid.items2.get(subQuestion-1);
    }
    else
    {
      // Non-grid questions ignore any suffix and use their own label group.
      final Question q=(Question)question;
      labels=q.getLabels();
    }
    
    if (labels==null)
    {
      if (isDebug)
        context.getLogger().debug("hasLabel() no labels found at: " +qname);
      return;
    }
    
    // indexOfLabel gives -1 for a missing label, so any other index means the label is present.
    result=labels.indexOfLabel(label)!=-1;
    
  }
  
  @Override
  public final boolean evaluate() {
    return result;
  }
}
