/*
 * Writes a Grid layout as an HTML table with one row per y from 0 to height and one cell per x
 * from 0 to width, both bounds inclusive. The kind of each cell chooses its markup. Text item and
 * text label cells record their donor or target ids in labelIds and itemIds, and empty cells (kind
 * 2) look up those lists to pick their classes, so an empty cell only matches text cells written
 * before it in the scan. Both lists are never cleared, so they carry over between write calls on
 * the same instance.
 */
package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.CellKey;
import quabedex.base.FlagCell;
import quabedex.base.Grid;
import quabedex.base.LineBuffer;
import quabedex.base.NumberedCell;
import quabedex.base.RenderSettings;
import quabedex.base.ReversibleCountItem;
import quabedex.base.ReversibleItem;
import quabedex.base.SurveyInterview;
import quabedex.base.SwapPair;
import quabedex.base.LevelItem;
import quabedex.base.TextRow;
import quabedex.html.qview.HTMLTools.CSSClass;
import quabedex.html.qview.QuestionnaireView;

public final class TableWriter {
	
	/**
	 * Layout name, used as the prefix of each button image id.
	 */
	private String gridId;
	
	/**
	 * Interview passed to the input fields of numbered cells.
	 */
	private SurveyInterview context;
	
	private LinkedList<Integer> labelIds=new LinkedList<Integer>();
	
	private LinkedList<Integer> itemIds=new LinkedList<Integer>();
	
	/**
	 * multi picks the transposed table class; postSet puts a zero-padded index before each button
	 * image.
	 */
	public final void write(LineBuffer buffer,Grid layout,RenderSettings settings,SurveyInterview context,boolean multi,boolean postSet) {
		
		gridId=layout.getName();
		
		final int width=layout.getWidth();
		final int height=layout.getHeight();
				
		this.context=context;
		
		buffer.addLine(tableTag(true,multi));
		
		for (int y=0;y<=height;y++) {
			buffer.addLine(rowTag("",true));
			for (int x=0;x<=width;x++) {
				String line="";
				final SwapPair cell;
				LevelItem tcell;
				// the cell kind selects how the cell is rendered
				if ((cell=layout.getCell(x,y)).kind==1) {
					tcell=(LevelItem)cell;
					line+="  "+QuestionnaireView.cell(null,null,1,tcell.getLevel(),tcell.getText(),CSSClass.QANCHORTEXT);						
				}
				else if (cell.kind==2) {
					// empty cell, styled like the text cells of its row and column
					StringBuilder cls=new StringBuilder();
					// For swapped cells the two lists give the opposite classes from unswapped
					// ones.
					if (cell.swapped) {
						if (labelIds.contains(cell.donor)) cls.append(QuestionnaireView.cssClassesToString(CSSClass.QTEXTLABELCELL)+" ");
						if (itemIds.contains(cell.target)) cls.append(QuestionnaireView.cssClassesToString(CSSClass.QTEXTITEMCELL)+" ");
					}
					else {
						if (labelIds.contains(cell.donor)) cls.append(QuestionnaireView.cssClassesToString(CSSClass.QTEXTITEMCELL)+" ");
						if (itemIds.contains(cell.target)) cls.append(QuestionnaireView.cssClassesToString(CSSClass.QTEXTLABELCELL)+" ");
					}					
					String c=cls.toString().trim();
					// The class attribute is written only when at least one class matched.
					if (c.length()>0) c=" class=\""+c+"\"";					
					line+="  <td"+c+">&nbsp;</td>";
				}
				else if (cell.kind==11) {
					final ReversibleItem footer=(ReversibleItem)cell;
					line+="  "+QuestionnaireView.cell(null,null,footer.val,footer.sus,footer.getText(),CSSClass.QGRIDFOOTER);
				}
				else if (cell.kind==3) {
					final ReversibleCountItem header=(ReversibleCountItem)cell;					
					line+="  "+QuestionnaireView.cell(null,null,header.counter,header.init,header.getText(),CSSClass.QGRIDHEADER);
				}
				else if (cell.kind==4) {
					
				}
				else if (cell.kind==5) {
					// Button cell: its data attributes carry the group as item and the index as
					// value.
					List<CSSClass> cls=new LinkedList<CSSClass>();
					cls.add(CSSClass.QBUTTONCELL);					
					final CellKey key=(CellKey)cell;
					// A selected cell also gets the error class.
					if (key.selected) cls.add(CSSClass.QGRIDERRORCELL);
					final String id=key.getId();
					String text=QuestionnaireView.imageTag(gridId+"_b"+id);
					if (postSet) {
						// Zero-pads the index to key.width digits, so width 3 and index 7 give
						// "007" before the image tag.
						text=String.format("%0"+key.width+"d %s",key.index,text);
						cls.add(CSSClass.QVLABELCELL);
					}
					HashMap<String,String> params=new HashMap<String,String>();
					params.put("item",key.group+"");
					params.put("value",key.index+"");
					line+="  "+QuestionnaireView.cellWithAttributes(params,text,null,cls.toArray(new CSSClass[] {}));
				}
				else if (cell.kind==6) {
					final NumberedCell itemCell=(NumberedCell)cell;
					final String label=itemCell.getLabel();
					String text=itemCell.getText();
					// A cell with a label also gets an input field sized by settings.fieldSize.
					if (label!=null) {
						text=text.concat(" "+QuestionnaireView.inputField(this.context,label,settings.fieldSize));
					}
					CSSClass cls=CSSClass.QITEMTEXTCELL;
					if (itemCell.isOptional()) cls=CSSClass.QRIGHTITEMTEXTCELL;
					HashMap<String,String> params=new HashMap<String,String>();					
					// A cell without a count becomes a text item cell and records its target
					// (swapped) or donor id for the later empty cells.
					if (!itemCell.hasCount()) {
						cls=CSSClass.QTEXTITEMCELL;
						if (itemCell.swapped) 
							itemIds.add(itemCell.target);
						else 
							labelIds.add(itemCell.donor);						
					}
					else {
						params.put("item",itemCell.getCount()+"");
					}
					line+="  "+QuestionnaireView.cellWithAttributes(params,text,null,cls);
				}
				else if (cell.kind==7) {
					final FlagCell labelCell=(FlagCell)cell;
					CSSClass cls=CSSClass.QLABELTEXTCELL;
					// An inactive label becomes a text label cell and records its donor (swapped)
					// or target id.
					if (!labelCell.isActive()) {
						cls=CSSClass.QTEXTLABELCELL;
						if (labelCell.swapped)
							labelIds.add(labelCell.donor);
						else
							itemIds.add(labelCell.target);
					}
					
					line+="  "+(QuestionnaireView.cell(null,null,1,1,((TextRow)cell).getText(),cls));
				}
				else if (cell.kind==8) {
					line+="  "+(QuestionnaireView.cell(null,null,1,1,"&nbsp;",CSSClass.QGRIDSPACING));
				}
				else if (cell.kind==9) {
					// Written as a bare td with no class.
					line+="<td>"+((TextRow)cell).getText()+"</td>";
				}
				// Kind 4 and any kind not matched above leave line empty, and the empty line is
				// still added.
				buffer.addLine(line);
			}
			buffer.addLine(rowTag("",false));
		}
		// The multi flag only matters for the opening tag.
		buffer.addLine(tableTag(false,false));
	}
	
	
	private static String tableTag(boolean start,boolean multi) {
		if (start) {
			String cls=QuestionnaireView.cssClassesToString(CSSClass.QTABLE);
			if (multi) cls=QuestionnaireView.cssClassesToString(CSSClass.QTABLE,CSSClass.TRANSPOSED);
			return "<table class=\""+cls+"\">\n";
		}
		else
			return "</table>\n";
	}
	
	/**
	 * The closing tag ignores attrs.
	 */
	private static String rowTag(String attrs,boolean start) {
		String tag="<tr"+attrs+">";
		if (!start) tag="</tr>";
		return tag;
	}

}
