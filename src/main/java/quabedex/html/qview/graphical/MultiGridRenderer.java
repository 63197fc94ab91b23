/*
 * Renders a multi grid question as HTML and reads its posted answers back into the question.
 * writeBody does the setup: it reads view properties, builds the layout grid, creates one
 * MultiButtonScript per layout row plus a RowHighlightScript, and records each row's group in
 * groupIds. writeHead and writeScripts then use the view, gridId, groupIds, subTables and
 * highlightScript fields set there, so writeBody must run before them. updateValues works on its
 * own: it parses the posted fields of each cell and hands them to the question one cell at a time.
 */
package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import quabedex.base.CellKey;
import quabedex.base.ElementGroup;
import quabedex.base.EntityMap;
import quabedex.base.Grid;
import quabedex.base.GridQuestion;
import quabedex.base.LineBuffer;
import quabedex.base.QArray;
import quabedex.base.QuestionMultiGrid;
import quabedex.base.ScreenDefinition;
import quabedex.base.SurveyInterview;
import quabedex.base.Value;
import quabedex.base.ValueLabel;
import quabedex.html.qview.HtmlSurveyState;
import quabedex.html.qview.QuestionView;

/**
 * Class used for rendering questions with multi grid layout in the browser.
 *
 */

public final class MultiGridRenderer extends QuestionView {
			
	/**
	 * Format taken from the question in writeBody; writeHead reads it for the graphical check.
	 */
	private HtmlSurveyState view;
	
	/**
	 * Answer count of the question, used as the index for every view property lookup.
	 */
	private int gridId;
	
		
	/**
	 * Group number of the first cell of each layout row, in row order; passed to the graphical
	 * head script.
	 */
	private LinkedList<Integer> groupIds=new LinkedList<Integer>();
	
	/**
	 * Sub number of each row's first cell, appended alongside groupIds.
	 */
	private LinkedList<Integer> subIds=new LinkedList<Integer>();
	
	/**
	 * Whether the view shows the table for this grid; when false, writeBody writes no table.
	 */
	private boolean hasSummary;
		
	/**
	 * One button script per layout row, in row order; writeHead and writeScripts walk it.
	 */
	private List<MultiButtonScript> subTables;
	
	private RowHighlightScript highlightScript;
	
	private Grid layout;
	
	/**
	 * Answer limits read from view properties; an absent property gives 0 for the minimum and
	 * Integer.MAX_VALUE for the maximum.
	 */
	private int minAnswers,maxAnswers;
	
	/**
	 * Column count of the view, used as the length of the row highlight cycle.
	 */
	private int cycleLength;
	
	private String highlightClass;
	
	/**
	 * Text and span maps for the current row, rebuilt for each row by fillImageMaps and handed to
	 * that row's script.
	 */
	private HashMap<Integer,String> leftTexts,rightTexts,leftSpans,rightSpans;
		
	
	/**
	 * The format must be an HtmlSurveyState, or the cast throws ClassCastException.
	 */
	public MultiGridRenderer(GridQuestion grid,ScreenDefinition format) {
		super(grid,(HtmlSurveyState)format);
	}
		
	/**
	 * Resets the grid, then for each item group i (1-based) and each label category reads posted
	 * fields named <name>_<cat>_<i>mg<sub>; for name q, category 2, group 1 and sub 3 the field is
	 * q_2_1mg3. Values that do not parse as int are skipped.
	 */
	@Override
	protected final void updateValues(EntityMap input,SurveyInterview context) {
		
		GridQuestion grid=(GridQuestion)question;
		grid.reset();
		
		List<ValueLabel> labels=grid.getLabels().getLabels();
		
		int m=grid.items2.size();
		
		for (int i=1;i<=m;i++) {
			ElementGroup item=grid.items2.get(i-1);
			for (ValueLabel category:labels) {
				final int cat=category.getNumber();
				HashMap<Integer,Integer> items=new HashMap<Integer,Integer>();
				final String name=grid.getName();
				final String prefix=name+"_"+cat+"_"+i+"mg";
				for (ValueLabel subItem:item.getLabels()) {
					final int sub=subItem.getNumber();
					// A sub number that occurs twice in the group's labels is read only once.
					if (items.get(sub)==null) {
						try {
							final String mgItemName=prefix+sub;
							final int value=Integer.parseInt(input.firstValue(mgItemName));
							items.put(sub,value);
						} catch (NumberFormatException n) {}
					}
				}
				// The TreeMap orders the collected sub numbers with IntKeyComparator, which is
				// built on the map of parsed values, so the cells are processed in that order.
				IntKeyComparator comp=new IntKeyComparator(items);
				TreeMap<Integer,Integer> map=new TreeMap<Integer,Integer>(comp);
				map.putAll(items);
				Iterator<Integer> keys=map.keySet().iterator();
				while(keys.hasNext()) {
					final Integer subitem=keys.next();
					// The sub number, not the posted value, is passed as the cell value; the
					// posted values only decide the order.
					grid.processCell(i,cat,new Value(subitem.intValue()));
				}
			}
		}
		
		// Runs after every cell has been processed.
		updateFromSource(input,((GridQuestion)question).getLabels());
				
	}
	
	/**
	 * Uses view, gridId, groupIds and subTables, which writeBody sets. The graphical script gets
	 * the row group ids only when the view is graphical; each row's init script is always written.
	 */
	@Override
	public final void writeHead(LineBuffer results) {
		
		QuestionMultiGrid gridQuestion=(QuestionMultiGrid)question;
		final String id=gridQuestion.getName();
		if (GraphicalTools.isGraphical(view, gridId)) {
			GraphicalTools.writeScript(results, id, "gmultigridq", groupIds);
		}
		for (MultiButtonScript table:subTables) {
			table.writeInitScript(results);
		}
	}

	/**
	 * Builds the per-row button scripts and writes one hidden input per cell, then the title, then
	 * the table if the view shows it.
	 */
	@Override
	protected final void writeBody(LineBuffer result,boolean headerShown,boolean noteShown,SurveyInterview context) {
		
		QuestionMultiGrid gridQuestion=(QuestionMultiGrid)question;
		
		final String name=gridQuestion.getName();
		// Media root of the survey, given to every script as its alias path.
		final String root="./media/"+context.getSurveyName()+"/";
		final String script=question.getNote();
		
		// Stored in fields so that writeHead and writeScripts can use them later.
		view=(HtmlSurveyState)question.getFormat();
		gridId=question.getAnswerCount();
		String cellPrefix=view.getSelectionMode(gridId);

		// When true, TableWriter writes a zero-padded index before each button image.
		boolean showAutoPosts=view.isNumbered(gridId)||context.isKeyboardEnabled();
		
		cycleLength=view.getColumnCount(gridId);
		
		highlightClass=view.getProperty(GraphicalTools.propertyKey(HTMLGProperties.GRIDHIGHLIGHTING),gridId);
		
		// Each image first tries the multi-button property, then falls back to the generic button
		// property when the first is null or empty.
		String imgSrc0=view.getProperty(GraphicalTools.propertyKey(HTMLGProperties.MULTI_BUTTON_UNCHECKED),gridId);
		if (imgSrc0==null||imgSrc0.length()==0) imgSrc0=view.getProperty(GraphicalTools.propertyKey(HTMLGProperties.BUTTON_UNCHECKED),gridId);
		
		String imgSrc1=view.getProperty(GraphicalTools.propertyKey(HTMLGProperties.MULTI_BUTTON_CHECKED),gridId);
		if (imgSrc1==null||imgSrc1.length()==0) imgSrc1=view.getProperty(GraphicalTools.propertyKey(HTMLGProperties.BUTTON_CHECKED),gridId);
		
		String imgSrc3=view.getProperty(GraphicalTools.propertyKey(HTMLGProperties.MULTI_BUTTON_INACTIV),gridId);
		if (imgSrc3==null||imgSrc3.length()==0) imgSrc3=view.getProperty(GraphicalTools.propertyKey(HTMLGProperties.BUTTON_INACTIV),gridId);
		
		final String imgSrc2=view.getProperty(GraphicalTools.propertyKey(HTMLGProperties.BUTTON_PREVIEW),gridId);
								
		final String mouseEvent=view.getProperty(GraphicalTools.propertyKey(HTMLGProperties.MOUSEEVENT),gridId);
				
		String param=view.getProperty(GraphicalTools.propertyKey(HTMLGProperties.MINNUMANSWERS),gridId);
		// A property that is present but not numeric makes Integer.parseInt throw
		// NumberFormatException.
		minAnswers=param!=null?Integer.parseInt(param):0;
		
		param=view.getProperty(GraphicalTools.propertyKey(HTMLGProperties.MAXNUMANSWERS),gridId);
		maxAnswers=param!=null?Integer.parseInt(param):Integer.MAX_VALUE;
		
		final boolean showHeader=gridQuestion.isVisible()&&(headerShown||noteShown);
			
		layout=gridQuestion.buildTable(showHeader);
				
		TableWriter tableWriter=new TableWriter();
				
		subTables=new LinkedList<MultiButtonScript>();				
		
		highlightScript=new RowHighlightScript(name,root,gridQuestion.getTabular());
		highlightScript.setMouseEvent(mouseEvent);
		highlightScript.setScript(script);
		highlightScript.setColumns(cycleLength);
		
		// Cleared so that rendering the question again does not keep the rows of the earlier pass.
		groupIds.clear();
		
		final LinkedList<ElementGroup> groups=gridQuestion.items2;
		final int g=groups.size();
		final List<List<CellKey>> layoutRows=layout.getRows();
		for (int i=0;i<layoutRows.size();i++) {
			boolean newrow=true;						
			// Rows beyond the group count wrap around: with 3 groups, row index 3 gives 3%3=0 and
			// uses the first group's labels.
			final LinkedList<ValueLabel> labels=groups.get(i%g).getLabels();			
			MultiButtonScript table=null;				
			for (CellKey cell:layoutRows.get(i)) {
				// the first cell of a row sets up the button script of that row
				if (newrow) {
					groupIds.add(cell.group);
					subIds.add(cell.sub);
					// Script id of the row, built from the group and sub of its first cell.
					String id=name+"_"+cell.group+"_"+cell.sub;
					leftTexts=new HashMap<Integer,String>();
					rightTexts=new HashMap<Integer,String>();
					leftSpans=new HashMap<Integer,String>();
					rightSpans=new HashMap<Integer,String>();
					GraphicalTools.fillImageMaps(labels,imgSrc0,imgSrc1,imgSrc3,imgSrc2,leftTexts,rightTexts,leftSpans,rightSpans);
					table=new MultiButtonScript(id,"mg",root,rightTexts,leftTexts,leftSpans,rightSpans,cellPrefix,minAnswers,maxAnswers);
					table.setMouseEvent(mouseEvent);
					table.setGranularity(highlightClass);
					table.setScript(script);
					// Answers given earlier for this row come from the variable name.group.sub and
					// are preset as checked in the row script.
					QArray answers=(QArray)context.getVariable(name+"."+cell.group+"."+cell.sub);
					for (Value answered:answers.getAnswered()) {
						String key=name+"_b"+cell.group+"_"+cell.sub+"_"+(int)answered.value;
						table.addItem(key,(int)answered.value,true);
					}
					subTables.add(table);
					newrow=false;
				}
				
				// Button key of this cell; TableWriter builds the image tag from the same gridId_b
				// plus cell id.
				final String rightKey=name+"_b"+cell.getId();
				
				// Hidden cells are added as single items; visible cells are added as labels.
				if (cell.hidden)
					table.addSingleItem(rightKey,cell.index,cell.locked);
				else
					table.addLabel(rightKey,cell.index,cell.locked);
				
				// The hidden input of every cell is written before the title and the table.
				result.addLine(table.buildHiddenInput(cell.index,cell.locked,rightKey,true));				
			}
		}
		
		super.writeTitle(result,view);
				
		// Carries the question note into the table.
		final GridSettings settings=new GridSettings();
		settings.note=script;
		
		hasSummary=view.isTableShown(gridId);
		// getTabular selects the transposed table class, and showAutoPosts turns on the numbered
		// buttons.
		if (hasSummary)  tableWriter.write(result,layout,settings,context,gridQuestion.getTabular(),showAutoPosts);
	}

	/**
	 * Writes the highlight script first, then each row's script in row order; relies on the
	 * scripts created in writeBody.
	 */
	@Override
	public final void writeScripts(SurveyInterview context,LineBuffer results) {			
		highlightScript.writeScript(results);
		for (MultiButtonScript table:subTables) {
			table.writeRowScript(results);			
		}
	}
		
}
