/*
 * Base for grid question views that read submitted cell answers back into the question and emit
 * the client-side JavaScript for coloring and checking cells. updateValues builds one request name
 * per row and header column, reads every all-digit value found under it and passes it to
 * processCell, then updates from the header labels. writeHead writes a color function and a check
 * function whose behavior depends on isMultiSelect. writeScripts writes preset checks only while
 * scripted is false. The constructor fixes the color and check function names;
 * singleCheckFunctionName and checkAllFunctionName are left for subclasses to set.
 */
package quabedex.html.qview;

import java.util.Iterator;
import java.util.LinkedList;

import quabedex.base.ComputeParser;
import quabedex.base.ElementGroup;
import quabedex.base.EntityMap;
import quabedex.base.GridQuestion;
import quabedex.base.LineBuffer;
import quabedex.base.ScreenDefinition;
import quabedex.base.SurveyInterview;
import quabedex.base.Value;
import quabedex.base.ValueLabel;

@SuppressWarnings("javadoc")
abstract class AbstractGridQView extends QuestionView
{

  protected String setColorFunctionName;
  protected String checkFunctionName;
  protected String checkAllFunctionName;
  /**
   * Set by a subclass constructor; the multi-select check function calls it after every toggle.
   */
  protected String singleCheckFunctionName;

  /**
   * The same screen definition handed to super, kept with its concrete type; any other
   * ScreenDefinition type makes the constructor throw ClassCastException.
   */
  protected HtmlSurveyState context;
  
  public AbstractGridQView(GridQuestion question,ScreenDefinition q)
  {
    super(question,(HtmlSurveyState)q);
    context=(HtmlSurveyState)q;
    setColorFunctionName="__setcolor_"+question.getName();
    checkFunctionName="__check_"+question.getName();
  }

  /**
   * Subclasses override this; false selects the "sg" name suffix and the select-only check
   * function.
   */
  public boolean isMultiSelect()
  {
    return false;
  }
  
  @Override
  protected final void updateValues(EntityMap ehm,SurveyInterview x)
  {
    // The suffix must match the form field names, e.g. question "q5", column code 2, row 3, single
    // select gives "q5_2_3sg".
    String zusatz="sg";
    if(isMultiSelect())
      zusatz="mg";

    GridQuestion gq=(GridQuestion)question;
    gq.getTextFieldMap();
    
    ElementGroup hd=gq.getLabels();
    
    LinkedList<ValueLabel> hv=hd.getLabels();

    // The size of items2 is the number of rows walked, numbered from 1.
    int nCols=gq.items2.size();

    for (int row=1;row<=nCols;row++)
    {
      for (ValueLabel head:hv)
      {
        int colCode=head.getNumber();

        String qname=gq.getName();

        LineBuffer vh=ehm.findByPrefix(qname+"_"+colCode+"_"+row+zusatz);

        // Rewinds so reading starts at the first line of the buffer.
        vh.rewind();

        String responseValue;

        while (vh.hasNext())
        {
          responseValue=vh.nextLine();

          // Values that are not all digits, such as an empty string, are skipped; "12" reaches
          // processCell as Value(12).
          if (ComputeParser.isDigits(responseValue))
          {
            int cellCode=ComputeParser.parseIntOrZero(responseValue);
            gq.processCell(row,colCode,new Value(cellCode));
          }
        }
      }
    }    

    // Runs after every cell has been processed.
    updateFromSource(ehm,gq.getLabels());
  }

  
  @Override
  public void writeHead(LineBuffer w)
  {
    w.addLine("function " +setColorFunctionName+"(zelle, farbe)");
    w.addLine("{");
    w.addLine("   document.getElementById(zelle).style.backgroundColor=farbe;");
    w.addLine("}");

    if(!isMultiSelect())
    {
      // Single select only sets checked and never clears it, so clicking a cell selects it like a
      // radio button.
      w.addLine("function "+checkFunctionName+"(zelle)");
      w.addLine("{");
      w.addLine("   cell=document.getElementById(zelle);");

      // Bei deaktivierten Elementen keine Aktion:
      w.addLine("   if(!cell.disabled)");
      w.addLine("      cell.checked=true;");

      w.addLine("}");

      }
    else
    {
      // Multi select flips the box state and then runs the single-check function on each click of
      // an enabled box.
      w.addLine("function "+checkFunctionName+"(zelle)");
      w.addLine("{");
  
      w.addLine("   box=document.getElementById(zelle);");
  
      // nur aktivierte Boxen schalten:
      w.addLine("   if(box.disabled==false)");
      w.addLine("   {");
      w.addLine("      if(box.checked==false)");
      w.addLine("      {");
      w.addLine("         box.checked=true;");
      w.addLine("      }");
      w.addLine("      else if(box.checked==true)");
      w.addLine("      {");
      w.addLine("         box.checked=false;");
      w.addLine("      }");
      w.addLine("      "+singleCheckFunctionName+"();");
 
      w.addLine("   }");
      w.addLine("}");
    }
  }

  @Override
  public void writeScripts(SurveyInterview x,LineBuffer w)
  {
    
    if(!scripted)
    {
      GridQuestion gq=(GridQuestion)question;
      
      w.addLine("<script type='text/javascript'>");
      String zusatz="sg";
      if(isMultiSelect())
        zusatz="mg";

      int cCount=0;

      ElementGroup vb=gq.getLabels();
      
      // cCount advances once per items2 element, so cCount+1 is the same 1-based row number
      // updateValues uses.
      for (Iterator wi=gq.items2.iterator();wi.hasNext();cCount++)
      {
        ElementGroup hd=(ElementGroup)wi.next();
        
        LinkedList<ValueLabel> hv=hd.getLabels();

        for (ValueLabel head:vb.getLabels())
        {
          int grpIndex=head.getNumber();
          
          for (ValueLabel label:hv)
          {
            int ccode=label.getNumber();
            
            // Each cell for which isCellEnabled returns true gets one statement setting it
            // checked.
            if(gq.isCellEnabled(cCount+1,grpIndex,new Value(ccode)))
            {
              String qname=gq.getName()+"_"+grpIndex+"_"+(cCount+1)+zusatz;
              
              // The position of the code within the row's labels is the index into the form field
              // array named by qname.
              int cellIndex=hd.indexOfLabel(ccode);
              
              w.addLine(wrapTry("document.test."+qname+"["+cellIndex+"].checked=true;"));
            }
          }
        }
      }
      
      writeAssignments(w,vb.getLabels());
      w.addLine("</script>");
    }
    
  }
  

}
