/*
 * Renders a single-choice grid question as a table of image buttons. writeBody must run before
 * writeHead and writeScripts. It reads the format properties, builds the Grid, creates one
 * CheckImageButtons per grid row and a RowHighlightScript header, records row ids and writes each
 * row's hidden input. The two later methods only emit scripts from these fields. updateValues
 * works separately on posted input: it resets the grid and feeds each numeric cell value into
 * processCell.
 */
package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.ComputeParser;
import quabedex.base.CellKey;
import quabedex.base.Grid;
import quabedex.base.GridQuestion;
import quabedex.base.SurveyInterview;
import quabedex.base.ElementGroup;
import quabedex.base.SingleGridQuestion;
import quabedex.base.ValueVariable;
import quabedex.base.LineBuffer;
import quabedex.base.ScreenDefinition;
import quabedex.base.EntityMap;
import quabedex.base.Value;
import quabedex.base.ValueLabel;
import quabedex.html.qview.QuestionView;
import quabedex.html.qview.HtmlSurveyState;

/**
 * Generates an array-view for a grid question.
 * 
 *
 */
final public class SingleGridRenderer extends QuestionView {
	/**
	 * Set by writeBody; writeHead reads it, so it is null until writeBody has run.
	 */
	private HtmlSurveyState props;
	private RowHighlightScript header;
	/**
	 * Holds one button set per grid row and is rebuilt on every writeBody call.
	 */
	private List<CheckImageButtons> rows;
	private HashMap<Integer, String> uncheckedImages;
	private HashMap<Integer, String> checkedImages;
	private HashMap<Integer, String> previewImages;
	private Grid gridData;
	private int columnCount;
	private String highlighting;
	private int minAnswers;
	private boolean showTable;
	private int questionIndex;
	/**
	 * Holds the group id of each row's first cell. It is cleared at the start of writeBody and
	 * passed to the graphical head script.
	 */
	private LinkedList<Integer> rowIds=new LinkedList<Integer>();
	private LinkedList<Integer>colIds=new LinkedList<Integer>();
	/**
	 * Creates a question with a definition and properties.
	 * 
	 * @param gq definition of question
	 * @param definition	properties to be used
	 */
	
	public SingleGridRenderer(GridQuestion gq,ScreenDefinition definition) {
		super(gq,(HtmlSurveyState) definition);
	}


	@Override
	/**
	 * update the current question by checking the current input
	 * 
	 * @param input the current input
	 * @see QuestionView#updateValues(EntityMap, SurveyInterview)
	 */
	protected void updateValues(EntityMap input,SurveyInterview interview) {
		String key="sg";
		GridQuestion gridQuestion=(GridQuestion) question;
		// The reset comes first so that cells absent from the current input end up unset rather
		// than keeping earlier values.
		gridQuestion.reset();
		LinkedList<ValueLabel> label=gridQuestion.getLabels().getLabels();
		int rows=gridQuestion.items2.size();

		for (int row=1;row<=rows;row++) {
			for (ValueLabel lab:label) {
				int columnNumber=lab.getNumber();						
				String variable=question.getName();
				// For example, question "q5", column 3 and row 2 give the key "q5_3_2sg". Rows
				// count from 1 up to the number of groups in items2.
				String cellKey=variable+"_"+columnNumber+"_"+row+key;
				
				LineBuffer w=input.findByPrefix(cellKey);
				// The buffer is rewound so that reading starts at its first line.
				w.rewind();
				while (w.hasNext()) {
					String val=w.nextLine();
					// Only all-digit values reach processCell; any other posted text is ignored.
					if (ComputeParser.isDigits(val)){
						int number=ComputeParser.parseIntOrZero(val);
						gridQuestion.processCell(row, columnNumber, new Value(number));
					}
				}
			}
		}
		updateFromSource(input, ((GridQuestion) question).getLabels());
	}

	
	@Override
	/**
	 * JavaScript: write the header line and the scripts for row highlighting
	 */
	public void writeHead(LineBuffer w) {
		SingleGridQuestion quest=(SingleGridQuestion) question;
		String qname=quest.getName();
		// This uses props and questionIndex from the last writeBody call.
		if (GraphicalTools.isGraphical(props,questionIndex))
			GraphicalTools.writeScript(w, qname, "gsinglegridq",rowIds);
		for (CheckImageButtons rowButtons:rows)
			rowButtons.writeCheckScript(w);
	}

	

	@Override
	/**
	 * write a table with all preparations and row numbers in helper lines.
	 * 
	 * @param w the buffer for output
	 * 
	 * @see QuestionView#writeBody(LineBuffer, boolean,boolean,SurveyInterview)
	 */
	protected void writeBody(LineBuffer w,boolean flagOne,boolean flagTwo,SurveyInterview interview) {
		SingleGridQuestion quest=(SingleGridQuestion) question;
		String qname=quest.getName();
		String imagepath="./media/"+interview.getSurveyName()+"/";
		
		String qtitle=question.getName();

			props=(HtmlSurveyState) question.getFormat();
			questionIndex=question.getAnswerCount();

			columnCount=props.getColumnCount(questionIndex);
			highlighting=props.getProperty(GraphicalTools.propertyKey(HTMLGProperties.GRIDHIGHLIGHTING), questionIndex);
			
			// Numbered display or keyboard input makes the table editable; the flag is passed to
			// TableWriter.
			boolean editable=props.isNumbered(questionIndex)||interview.isKeyboardEnabled();
			String minAnswersStr=props.getProperty("minNumAnswers",questionIndex);
			// Without the property, the minimum number of answers is 0.
			minAnswers=0;
			if (minAnswersStr!=null)
				minAnswers=Integer.parseInt(minAnswersStr);
			String mouseEvent=props.getProperty("mouseEvent",questionIndex);
			// define url for image files
			String uncheckedFileName=props.getProperty("button_unchecked",questionIndex);
			String checkedFileName=props.getProperty("button_checked",questionIndex);
			String previewFileName=props.getProperty("button_preview",questionIndex);
			TableWriter table=new TableWriter();
			// Visibility is passed in only when the question is visible and at least one of the
			// two flags is set.
			gridData=quest.buildTable(quest.isVisible()&&(flagOne||flagTwo));
			rows=new LinkedList<CheckImageButtons>();
			header=new RowHighlightScript(qname,imagepath,quest.getTabular());
			header.setMouseEvent(mouseEvent);
			header.setGroupName(qtitle);
			header.setColumns(columnCount);
			rowIds.clear();
				LinkedList<ElementGroup> labelList=quest.items2; 
				int arrayelements=labelList.size();

				CheckImageButtons button=null;
				List<List<CellKey>> elementList=gridData.getRows();
				for (int rowcount=0;rowcount<elementList.size();rowcount++) {
					boolean firstRound=true;
					// get the correct group (mod) by restricting row count 
					LinkedList<ValueLabel> group=labelList.get(rowcount % arrayelements).getLabels();
					List<CellKey> eLabelList=elementList.get(rowcount);
					ValueVariable var=null;
					for(Iterator<CellKey> it2=eLabelList.iterator();it2.hasNext();) {
						CellKey elm=it2.next();
						// The first cell of a row sets up the row. It records its ids, looks up
						// the variable named "qname.group.sub" (for example "q5.2.1"), and builds
						// fresh image maps and a new button set.
						if (firstRound) {
							rowIds.add(elm.group);
							colIds.add(elm.sub);
							var=(ValueVariable) quest.getVariables().get(String.format("%s.%d.%d", qname,elm.group,elm.sub));
							String name=qname+"_"+elm.group+"_"+elm.sub;
							uncheckedImages=new HashMap<Integer,String>();
							checkedImages=new HashMap<Integer,String>();
							previewImages=new HashMap<Integer,String>();
							GraphicalTools.fillImageMaps(group, uncheckedFileName, checkedFileName, null, previewFileName, uncheckedImages, checkedImages, null, previewImages);
							button=new CheckImageButtons(name,"sg",imagepath,checkedImages,uncheckedImages,previewImages,minAnswers);
							button.setMouseEvent(mouseEvent);
							button.setGranularity(highlighting);
							button.setGroupName(qtitle);
							rows.add(button);
							firstRound=false;
						}
						// Every cell, the first included, becomes a label named qname, "_b" and
						// the cell id, with the cell's index and its locked state.
						String elmName=qname+"_b"+elm.getId();
						button.addLabel(elmName, elm.index, elm.locked);
					}
					
					// A hidden input is written only when the row produced a button set and its
					// variable exists.
					if (button!=null && var!=null) {
						String path=button.hiddenInputHtml(var.getValue());
						w.addLine(path);
					}
				}

		// The title is written even when the table is hidden.
		super.writeTitle(w,props);

		GridSettings settings=new GridSettings();
		settings.groupName=qtitle;
		// if a table is to be shown, write the html text
		showTable=props.isTableShown(questionIndex);
		if (showTable)
			table.write(w, gridData, settings, interview,quest.getTabular(),editable);
	}

	
	@Override
	/**
	 * write the scripts of the header and of all rows
	 * 
	 * @param w the output stream
	 * 
	 * @see QuestionView#writeScripts(SurveyInterview,LineBuffer)
	 */
	public void writeScripts(SurveyInterview interview,LineBuffer w) {
		// The header is created in writeBody, so this call needs writeBody to have run first.
		this.header.writeScript(w);

		for (CheckImageButtons rowButtons:rows) {
			rowButtons.writeRowHoverScript(w);
		}
	}
}
