/*
 * Multi-select grid view whose client behavior depends on the selection mode. The constructor
 * chooses function names for either deselect mode or the single-check mode. While scripted,
 * writeBody draws the table with GraphicalRenderer and records one CheckboxGroup per table row
 * holding that row's checkbox ids. writeHead writes its scripts from those groups, so writeBody
 * must run first for them to be filled. writeScripts applies the base preset checks and then runs
 * the single-check function once.
 */
package quabedex.html.qview;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.CellKey;
import quabedex.base.GridQuestion;
import quabedex.base.Grid;
import quabedex.base.LineBuffer;
import quabedex.base.QuestionMultiGrid;
import quabedex.base.ScreenDefinition;
import quabedex.base.SurveyInterview;
import quabedex.base.GraphicalOptions;
import de.jalvivan.q.capi.CapiActionHandler;

/**
 * Rendering class for the screen part that is contributed by a multi-coded grid question.
 */

final class MultiGridQView extends AbstractGridQView
{
  /**
   * True only when the selection mode equals "deselect"; it switches writeHead to per-group toggle
   * functions.
   */
  private boolean deselectMode;

  private LinkedList<CheckboxGroup> groups;


  public  MultiGridQView(QuestionMultiGrid question,ScreenDefinition screendef,SurveyInterview x)
  {
    super(question,screendef);
    singleCheckFunctionName="_checkSingle_"+question.getName();

    String bi=context.getSelectionMode(stateKey);
    
    deselectMode=bi.equals("deselect");
    if(deselectMode)
    {
      checkAllFunctionName="checks_"+question.getName();
      // Outside deselect mode the check and check-all functions share the name "__check_" plus the
      // question name.
      checkFunctionName="checkn_"+question.getName();
    }
    else
      checkAllFunctionName="__check_"+question.getName();
    
    extraRule=null;

    // Any multigrid mode other than "default" creates an extra rule; the checkbox groups are kept
    // for the body when that rule can't be created.
    String packGrid=context.getMultiGridQMode(stateKey);

    if(!packGrid.equals("default"))
      extraRule=CapiActionHandler.createInstance(packGrid);
    groups=new LinkedList<CheckboxGroup>();
  }
    
  @Override
  protected final void writeBody(LineBuffer lb,boolean standalone,boolean relaxedMode,SurveyInterview x)
  {
    writeTitle(lb, (HtmlSurveyState)context);
    
    if(scripted)
    {
      HtmlSurveyState def=(HtmlSurveyState)context;
      
      int totalWidth=def.getTableWidth(stateKey);
      int colwidth=def.getColumnWidth(stateKey);
      int cellheight=def.getRowHeight(stateKey);
      int scrollwidth=def.getScrollWidth(stateKey);
      
      LineBuffer tabwidth=def.getTabWidths(stateKey);

      String cellclass=def.getCellClass(stateKey);
      String headclass=def.getHeadClass(stateKey);
      
      GraphicalOptions tableOptions=new GraphicalOptions();
      
      tableOptions.cellClass=cellclass;
      tableOptions.headClass=headclass;
      
      tableOptions.setColorFunction=setColorFunctionName;
      tableOptions.checkFunction=checkFunctionName;
      tableOptions.checkAllFunction=checkAllFunctionName;
      tableOptions.cellStyle=def.getCellStyle(stateKey);
      tableOptions.headStyle=def.getHeadStyle(stateKey);
      tableOptions.tableWidth=totalWidth;
      tableOptions.scrollWidth=scrollwidth;
      tableOptions.columnWidths=tabwidth;
      
      // A standalone view always builds the table in relaxed mode.
      relaxedMode=standalone || relaxedMode;
      
      Grid resulttable=((GridQuestion)question).buildTable(relaxedMode);
      
      GraphicalRenderer renderer = new GraphicalRenderer();
      
      // The function names in tableOptions let the rendered cells call the functions writeHead
      // defines.
      renderer.render(lb, resulttable, colwidth, 0, cellheight, 0, null, withTitle, tableOptions,x);
      
      List<List<CellKey>> rows=resulttable.getRows();
      
      for(List<CellKey> zeile:rows)
      {
        CheckboxGroup g=new CheckboxGroup();
        
        // Each call appends one group per table row.
        groups.add(g);
        
        for(CellKey buli:zeile)
        {
          // Example: table "q7", group 2, sub 3, index 1 gives "bid_q7_2_3mg_1".
          String key="bid_"+resulttable.getName()+"_"+buli.group+"_"+buli.sub+"mg_"+buli.index;
          
          // Hidden cells go to the selected list, visible ones to the normal list.
          if(buli.hidden)
            g.addSelectedName(key);
          else
            g.addNormalName(key);
        }
      }
    }
  }
  
  @Override
  public final void writeHead(LineBuffer head)
  {
    
    // The base writes the color function and the toggling check function that calls
    // singleCheckFunctionName.
    super.writeHead(head);
    
    if(deselectMode)
    {
      for(CheckboxGroup g:groups)
      {
        g.writeToggleFunctions(head, question.getName());
      }
    }
    else
    {
      head.addLine("function "+singleCheckFunctionName+"()");
      head.addLine("{");
 
      // When single check is disabled the function is still written with an empty body, so the
      // calls from the check function and writeScripts still resolve.
      if(context.isSingleCheckEnabled(stateKey))
      {
        CheckboxGroup.writeSingleCheckScript(head,groups);
      }
      
      head.addLine("}");
    }
  }
  
  @Override
  public final boolean isMultiSelect()
  {
    // True selects the "mg" suffix and the toggling check function in the base class.
    return true;
  }

  @Override
  public final void writeScripts(SurveyInterview x,LineBuffer lb)
  {
    // The single-check function runs once after the preset checks are applied, so the initial
    // state follows the same rules as a click; deselect mode defines no such function.
    super.writeScripts(x, lb);
    if(!deselectMode)
    {
      lb.addLine("<script type='text/javascript'>");
      lb.addLine(singleCheckFunctionName+"();");
      lb.addLine("</script>");
    }

  }
}
