package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import quabedex.base.SurveyInterview;
import quabedex.base.QArray;
import quabedex.base.SurveyElement;
import quabedex.base.ElementGroup;
import quabedex.base.QuestionMulti;
import quabedex.base.LineBuffer;
import quabedex.base.ScreenDefinition;
import quabedex.base.EntityMap;
import quabedex.base.Value;
import quabedex.base.ValueLabel;
import quabedex.base.TextElement2;
import quabedex.base.MediaEntry;
import quabedex.base.CheckResult;
import quabedex.html.qview.HTMLTools;
import quabedex.html.qview.QuestionView;
import quabedex.html.qview.HtmlSurveyState;
import quabedex.html.qview.QuestionnaireView;

/**
 * Renders a multi choice question as a table of image buttons. The fields are filled by writeBody
 * and read later by writeHead and writeScripts, so writeBody must run before either of them.
 */
public class MultiChoiceRenderer extends QuestionView {
	private HtmlSurveyState props;
	private MultiButtonScript builder;
	private HashMap<Integer,String> uncheckedImages=new HashMap<Integer,String>();
	private HashMap<Integer,String> checkedImages=new HashMap<Integer,String>();
	private HashMap<Integer,String> inactiveImages=new HashMap<Integer,String>();
	private HashMap<Integer,String> previewImages=new HashMap<Integer,String>();
	private int minAnswers;
	private int maxAnswers;
	private int columnCount;
	private String textClass;
	private boolean showTable;
	private int questionIndex;
	private String mouseEvent;
	
	/**
	 * Creates a multi choice question rendering instance to be called by a question.
	 *  
	 * @param question	the question
	 * @param definition	the properties
	 */
	public MultiChoiceRenderer(QuestionMulti question,ScreenDefinition definition) {
		super(question,(HtmlSurveyState) definition);
	}

	@Override
	/**
	 * update the current question by checking the current input
	 * 
	 * @param input the current input
	 * @see QuestionView#updateValues(EntityMap, SurveyInterview)
	 */
	protected void updateValues(EntityMap input,SurveyInterview interview) {
		// The labels must be read only after apply() has run, because they come from the question
		// that apply() updates.
		QuestionMulti multi=(QuestionMulti) question;
		multi.apply();
		ElementGroup group=multi.getLabels();		
		String name=multi.getName();
		
		// This maps each label code to the number posted for it. A code that appears twice in the
		// label list is read only once.
		HashMap<Integer,Integer> checkMap=new HashMap<Integer,Integer>();
		// find entered values and sort them according to their appearance
		LinkedList<ValueLabel> labelList=group.getLabels();
		
		for (ValueLabel lab: labelList) {
			int value=lab.getNumber();
			Integer val=checkMap.get(value);
			if (val==null) {
				// The input key is the question name, an underscore, the code and "m". For
				// example, question q1 with code 3 reads "q1_3m".
				String key=name+"_"+new Integer(value).toString()+"m";
				try {
					// A missing or non-numeric entry throws NumberFormatException. That label then
					// stays unchecked, and the same happens for every code that is not posted.
					int code=Integer.parseInt(input.firstValue(key));
					checkMap.put(value,code);
				}
				catch(NumberFormatException e) {
					// do nothing
				}
			}				
		}
		
		// sort by entry sequence;
		IntKeyComparator comp=new IntKeyComparator(checkMap);
		// The TreeMap uses the comparator over checkMap, so codes are iterated in the order the
		// posted numbers give rather than in code order. If the comparator returns 0 for two
		// codes, the TreeMap keeps only one of them.
		TreeMap<Integer,Integer> answerMap=new TreeMap<Integer,Integer>(comp);
		answerMap.putAll(checkMap);
		// update values for question in the correct sequence
		for (int val:answerMap.keySet()) {
			// The values are set in that sorted order, so the question receives the answers in
			// their entry sequence.
			multi.setValue(new Value(val));
		}
		updateFromSource(input,group);
	}

	
	
	/**
	 * After the base checks pass, this adds one more rule: an answer that is both checked and
	 * exclusive marks the result invalid when any other answer is also checked.
	 */
	@Override
	public void fillValues(CheckResult result,int mediaSize) {
		QuestionMulti multi=(QuestionMulti) question;
		super.fillValues(result,mediaSize);
		if (result.enabled) {
			// an exclusive answer must not be combined with other answers
			LinkedList<ValueLabel> labelList=multi.getLabels().getLabels();
			boolean opensFound=false;
			int found=0;
			for (ValueLabel lab: labelList) {
				boolean found2=multi.checkValue(new Value(lab.getNumber()));
				if (found2) {
					if (lab.isExclusive())
						opensFound=true;
					found++;
					// This test runs only once an exclusive answer has been seen. An exclusive
					// code checked after other codes is caught on that same label, because found
					// is already greater than 1.
					if (opensFound && found>1) {
						String name=multi.getTextFieldMap();
						result.enabled=false;
						// Only the first conflict is recorded. The method returns at once, so no
						// further entry is added.
						result.entries.add(new MediaEntry(name,1,multi.getName()));
						return;
					}
				}
			}	
		}
	}
	
	/**
	 * Writes the head scripts of this instance.
	 * 
	 * @see QuestionView#writeHead(LineBuffer)
	 */
	@Override
	public void writeHead(LineBuffer out) {
		// This relies on props and questionIndex, which writeBody sets. Calling it before
		// writeBody finds them still null or zero.
		if (GraphicalTools.isGraphical(props,questionIndex))
			GraphicalTools.writeScript(out, question.getName(), "gmultiq",null);
		
		// The builder is created in writeBody, so this is null until writeBody has run.
		builder.writeInitScript(out);
		
	}

	@Override
	/**
	 * Writes the button scripts.
	 * 
	 * @see QuestionView#writeScripts(SurveyInterview, LineBuffer)
	 */
	public void writeScripts(SurveyInterview interview,LineBuffer out) {
		builder.writeBindingScript(out);
	}

	/**
	 * Write a table including all associated elements.
	 * 
	 * @param out the buffer for writing
	 * 
	 * @see QuestionView#writeBody(LineBuffer, boolean, boolean, SurveyInterview)
	 */
	@Override
	protected void writeBody(LineBuffer out,boolean editable,boolean haserror,SurveyInterview interview) {
		QuestionMulti multi=(QuestionMulti) question;
		String questionName=multi.getName();
		String idprefix="id_"+questionName;
		String imagepath="./media/"+interview.getSurveyName()+"/";
		LinkedList<ValueLabel> labelList=multi.getLabels().getLabels();
		// The display order is the label group's current order (sorted or shuffled), so it can
		// differ from labelList, which keeps the defined order.
		LinkedList<SurveyElement> elements=multi.getLabels().getElements(interview.isIgnoreFilter(),multi.getIndex());
		QArray arrayMulti;
		// does any element have an open answer?
		boolean useOpenOptions=false;
		// find the width of text required in the number column
		int maxNumber=0;
		for(Iterator<SurveyElement> it=elements.iterator();it.hasNext();){
			SurveyElement element=it.next();
			if (element.isOpen()) {
				useOpenOptions=true;
			}
			// Type 2 elements are cast to ValueLabel here and type 3 elements to TextElement2
			// below. Only these two types produce a row.
			if (element.getType()==2) {
				ValueLabel lab=(ValueLabel) element;
				int nn=lab.getNumber();
				if (nn>maxNumber) {
					maxNumber=nn;
				}
			}
		}
		String maxString=String.valueOf(maxNumber);
		// This is the digit count of the largest code and is used to zero-pad numbers. For
		// example, a maximum of 12 gives a width of 2, so code 5 shows as "05". If no value labels
		// exist, the width is 1.
		int numberWidth=maxString.length();
		
		// fetch the current properties via question
		props=(HtmlSurveyState) question.getFormat(); 

		questionIndex=question.getAnswerCount();
		
		// is the table to be shown?
		showTable=props.isTableShown(questionIndex);

		// show the answer codes?
		boolean numbered=props.isNumbered(questionIndex) || interview.isKeyboardEnabled();
		
		textClass=props.getSelectionMode(questionIndex);
		int modifier=props.getInputSize(questionIndex);
		

		String buttonGroup=multi.getName();	// the button group name
		columnCount=props.getColumnCount(questionIndex);

		// MIN.. and MAX.. number of answers 
		minAnswers=multi.getMinAnswers();
		maxAnswers=multi.getMaxAnswers();
		String minAnswersStr=props.getProperty(GraphicalTools.propertyKey(HTMLGProperties.MINNUMANSWERS),questionIndex);
		if (minAnswersStr!=null) 
			minAnswers=Integer.parseInt(minAnswersStr);
		String maxAnswersStr=props.getProperty(GraphicalTools.propertyKey(HTMLGProperties.MAXNUMANSWERS),questionIndex);
		if (maxAnswersStr!=null) 
			maxAnswers=Integer.parseInt(maxAnswersStr);
		
		mouseEvent=props.getProperty("mouseEvent", questionIndex);
		
		
		arrayMulti=(QArray) interview.getVariable(questionName);
		
		// get images for the buttons to be used:
		GraphicalTools.fillImageMaps(labelList, props.getProperty(GraphicalTools.propertyKey(HTMLGProperties.MULTI_BUTTON_UNCHECKED), questionIndex), 
									 props.getProperty(GraphicalTools.propertyKey(HTMLGProperties.MULTI_BUTTON_CHECKED), questionIndex),
									 props.getProperty(GraphicalTools.propertyKey(HTMLGProperties.MULTI_BUTTON_INACTIV), questionIndex),
									 props.getProperty(GraphicalTools.propertyKey(HTMLGProperties.BUTTON_PREVIEW), questionIndex),
									 uncheckedImages,checkedImages,inactiveImages,previewImages);
		
		// create all required scripts
		builder=new MultiButtonScript(questionName,"m",imagepath,checkedImages,uncheckedImages,inactiveImages,previewImages,textClass,minAnswers,maxAnswers);
		builder.setMouseEvent(mouseEvent);
		builder.setColumns(columnCount);
		if (buttonGroup!=null)
			builder.setGroupName(buttonGroup);

		// Every value already stored in the variable is registered as checked before the buttons
		// are built, so the scripts start with the saved state.
		for (Value value:arrayMulti.getValues()) {
			String btname=idprefix+"_bi"+(int) value.value;
			builder.addItem(btname, (int) value.value,true);
		}			
		
		// now write the table into memory buffer
		LineBuffer scripts2=new LineBuffer();
		Iterator<SurveyElement> it=elements.iterator();
		
		// width of the header line
		int headerLength=2;
		if (useOpenOptions)
			headerLength++;
		if (numbered)
			headerLength++;

		while (it.hasNext()) {
			SurveyElement element=it.next();
			int buttoncount=1;
			if (useOpenOptions) 
				buttoncount=2;
			String row=null;	// the string to be written, starts with the newline separator
			if (element.getType()==2) {
				ValueLabel lab=(ValueLabel) element;
				int number=lab.getNumber();
				String btname=idprefix+number;
				String btname_i=idprefix+"_bi"+number;
				
				String openText="";
				String answer=lab.getLabelText();
				// get correct image with builder
				out.addLine(builder.buildHiddenInput(number, arrayMulti.contains(new Value(number)), btname_i, false));
				if (lab.isExclusive()) 
					builder.addSingleItem(btname_i, number, arrayMulti.contains(new Value(number)));
				else
					builder.addLabel(btname_i, number, arrayMulti.contains(new Value(number)));
				
					
				String buttonNodeName=QuestionnaireView.imageTag(btname_i);
				if (lab.isOpen()) { 
					// An open label uses a text cell that spans one column, because its open text
					// gets a cell of its own.
					buttoncount=1;
					// if an open option is found, add the open text to the answer
					openText=QuestionnaireView.inputField(interview,multi.openKey(lab.getNumber()),modifier);
				}						
				
				
				if (numbered)
					row="\n  "+QuestionnaireView.cell(null, btname,1,1,String.format("%0"+numberWidth+"d",number),HTMLTools.CSSClass.QVLABELCELL)+"\n";
				else
					row="\n";
				Map<String, String> map=new HashMap<String, String>();
				map.put("name", btname);
				map.put("value", String.valueOf(lab.getNumber()));
				row=row+"  "+QuestionnaireView.cellWithAttributes(map, buttonNodeName,questionName, HTMLTools.CSSClass.QBUTTONCELL)+"\n";							
				row=row+"  "+QuestionnaireView.cell(null, btname,buttoncount,1,answer, HTMLTools.CSSClass.QLABELTEXTCELL)+"\n";
				if (openText.length()>0)	
					row=row+"  "+QuestionnaireView.cell(null, btname,1,1,openText, HTMLTools.CSSClass.QOPENCELL)+"\n";
			}				
			else if (element.getType()==3) {
				TextElement2 textElement=(TextElement2) element;
				String text=textElement.getLabelText();
				// create a separator
					if (numbered)
						row="\n  "+QuestionnaireView.cell(null, null,1,1,"&nbsp;", HTMLTools.CSSClass.QTEXTLABELCELL)+"\n";
					else
						row="\n";
					// A text element spans the button column as well as the text columns, so it
					// lines up under the label rows.
					row=row+"  "+QuestionnaireView.cell(null, null,buttoncount+1,1,text, HTMLTools.CSSClass.QTEXTLABELCELL)+"\n";

			}
			if (row!=null)
				scripts2.addLine(row);
		}// end loop through all elements
		
		// finally, write contents to output
		int labelOption=props.getRowsPerTable(questionIndex);
		String numberRendering=props.getRowClass(questionIndex);
		// When the table is hidden, the title and rows are not written, but the button lines
		// already added to out remain.
		if (showTable) {
			super.writeTitle(out, props);	      // write title	
			out.addLine("<table class=\""+QuestionnaireView.cssClassesToString(new HTMLTools.CSSClass[]{HTMLTools.CSSClass.QTABLE})+"\">\n");
			QuestionnaireView.writeRows(out, labelOption, scripts2, numberRendering, elements, headerLength);
			out.addLine("</table>\n");
		}
	}

	

}
