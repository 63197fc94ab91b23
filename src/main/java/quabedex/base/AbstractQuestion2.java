package quabedex.base;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.enums.QTYPE;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.tokenizer.Token;

/**
 * super class for all questions
 *
 */
public abstract class AbstractQuestion2 implements Named {


	/** name of question */
	private String name;

	/** context of this question */
	protected SurveyInterview context;
	/** rules selecting the texts returned by getTitleRuleText and getTextRuleText */
	private TextFieldSpec titleRule;
	private TextFieldSpec textRule;

	/** css class for this element */
	protected String cssClass;
	/** the text of the question, a String with variable replacement */
	private Expression questionText;
	/**the title of the question, a String with variable replacement */
	private Expression titleText;
	/** help texts before and after the question */
	private Expression preHelpText;
	private Expression postHelpText;
	/** interviewer texts */
	private Expression preInterviewerHelpText;
	private Expression postInterviewerHelpText;
	protected LinkedList<BaseStatement> items;

	protected FilterCondition constraint;
	/** the type of this question */
	private QTYPE type;

	/** the table used to show the question */
	protected ScreenPart table;

	/** function hook called on save */
	private FunctionCall dataSaver;
	private Expression htmlPre,htmlPost;
	private Expression css;
	private Expression javascript;
	private Expression json;
	/** how to show the answers */
	private ScreenDefinition answerFormat;
	/** how many answers are to be given */
	private int answerCount;


	// source buffers
	private LineBuffer conditionA, conditionB, conditionC;

	// filter with replacements
	private NameTree filter;

	private ActionWrapper prepareRule;

	private ActionWrapper finishRule;

	/** this action is done on every reset()
	 */
	private ActionWrapper resetRule;

	/** name of the javascript handler */
	private String note;

	/** if true, the assertions are checked further
	 * after one has failed
	 *
	*/
	private boolean continueOnFalse;
	/** this question is hidden in this flow/loop */
	protected boolean hidden;
	/** number of advances this run */
	private int repeatCount;
	/** flag: answered */
	protected boolean answered;

	protected String headClass;
	protected String headStyle;
	protected int columns;
	protected boolean showHeaders;
	protected boolean showRowLabels;
	protected Expression head1;
	protected Expression head2;
	protected Expression noResultText;

	/**
	 * Build from a parsed question definition
	 *
	 */
	AbstractQuestion2(QuestionDefinition qi)
	{
		name = qi.getName();
		context = qi.getSurvey();
		Logger logger = context.getLogger();
		type = qi.getType();
		String temp;

		temp = qi.getText();
		if( temp!=null )
			questionText = context.addTextElement(name+"_qqtext",temp);
		temp = qi.getTitle();
		if( temp!=null )
			titleText = context.addTextElement(name+"_qqtitle", temp);

		temp = qi.getPreHelpText();
		if( temp!=null )
			preHelpText = context.addTextElement(name+"_qprehelptext",temp);
		temp = qi.getPostHelpText();
		if( temp!=null )
			postHelpText = context.addTextElement(name+"_qposthelptext",temp);
		temp = qi.getPreInterviewerHelpText();
		if( temp!=null )
			preInterviewerHelpText = context.addTextElement(name+"_qpreinterviewerhelptext",temp);
		temp = qi.getPostInterviewerHelpText();
		if( temp!=null )
			postInterviewerHelpText = context.addTextElement(name+"_qpostinterviewerhelptext",temp);

		// The titleRule is read from getExportText and the textRule from getExportTitle; the
		// getters below use them in that pairing.
		titleRule = qi.getExportText();
		textRule = qi.getExportTitle();
		items = qi.getAssertions();
		cssClass = "";
		if( qi.getSortId()!=null ) cssClass = qi.getSortId();

		constraint = qi.getFilter();
		temp = qi.getPreFunction();
		if( temp!=null )
			dataSaver = new FunctionCall(temp, logger);
		temp = qi.getHtmlPreText();
		if( temp!=null )
			htmlPre = context.addTextElement("htmlpre_"+name,temp);
		temp = qi.getHtmlPostText();
		if( temp!=null )
			htmlPost = context.addTextElement("htmlpost_"+name,temp);

		temp = qi.getCss();
		// css, javascript and json are built with setEncoding(false), unlike the other labels.
		if( temp!=null ){
			css = context.addTextElement("css_"+name,temp);
			css.setEncoding(false);
		}
		temp = qi.getJavascript();
		if( temp!=null ) {
			javascript = context.addTextElement("javascript_"+name,temp);
			javascript.setEncoding(false);
		}
		
		temp = qi.getJson();
		if( temp!=null ) {
			json = context.addTextElement("json." + name,temp);
			json.setEncoding(false);
		}

		// The datalist head and no-result labels are built only when a datalist is defined;
		// otherwise they stay null.
		if( qi.getDatalist()!=null )
		{
			headClass = qi.getDatalist().getFile();
			columns = qi.getDatalist().getLimit();
			headStyle = qi.getDatalist().getAttr();
			showHeaders = qi.getDatalist().getDuplicates();
			showRowLabels = qi.getDatalist().getMatchFromLineStart();
			head1 = context.addTextElement(name+"_dlHead1",qi.getDatalist().getTxtHead1());
			head2 = context.addTextElement(name+"_dlHead2",qi.getDatalist().getTxtHead2());
			noResultText = context.addTextElement(name+"_dlNoResult",qi.getDatalist().getTxtNoResult());
		}

		conditionA = qi.getSource1();
		conditionB = qi.getSource2();
		conditionC = qi.getSource3();

		finishRule = qi.getPreAssertionAction();
		prepareRule = qi.getInitAction();
		resetRule = qi.getContinueAction();

		// build replacements
		filter = Screen2.buildReplacements( qi, context);

		answerFormat = qi.getDataSource();

		// answerFormat must not be null here, since its count is read at once.
		answerCount = answerFormat.getCount();

		note = qi.getJsHandler();
		continueOnFalse = (qi.isShowAllErrors());
	}
 
	@Override
	public final String getName()
	{
		return name;
	}



	/**
	 * collect all question variables connected to this question
	 *
	 */
	public void collectQuestions(final List<QuestionVariable> list)
	{
		// default implementation is nothing
	}

	/**
	 * execute the prepare action, if any
	 */
	public final void prepare()
	{
		if( prepareRule!=null )
			prepareRule.execute();
	}

	/**
	 * run all assertions of the given run,
	 * stops at the first failure unless continueOnFalse is set
	 *
	 * @param reader
	 * @param run
	 */
	public void checkAnswers(final CheckResult reader,final int run)
	{
		BaseStatement statement;
		boolean temp;

		for (BaseStatement baseStatement : items) {
			statement = baseStatement;
			// Only statements registered for the given run are checked; the others are skipped
			// without evaluation.
			if( statement.getKind()!=run ) continue;
			temp = statement.evaluate(reader);
			// The first failing statement stops the loop unless continueOnFalse is set, so the
			// later statements stay unchecked.
			if( !continueOnFalse && !temp )
				break;
		}
	}

	/**
	 * Test if this question should be skipped in this context
	 *
	 * @return true if this question should be skipped
	 */
	public boolean isValid()
	{
		// Without a constraint the question is always valid.
		boolean temp = true;
		if( constraint!=null )
		{
			temp = constraint.evaluate();
		}
		return temp;
	}

	/**
	 * build the key "name.run.open" of this question
	 *
	 * @param run
	 * @return
	 */
	public final String openKey(int run)
	{
		// For example, name "Q1" and run 2 give "Q1.2.open".
		return String.format("%s.%d.open",name,run);
	}

	/**
	 * initialize constraint, assertions and actions
	 */
	public void initialize()
	{
		// The constraint and assertions need the context before the action hooks are prepared.
		if( constraint!=null )
		{
			constraint.init(context);
		}
		if( items!=null )
		{
			for (BaseStatement s: items) {
				s.bindContext(context);
			}
		}

		// hooks for reset, prepare and finish
		if( resetRule!=null )
			resetRule.prepare(context);
		if( prepareRule!=null)
			prepareRule.prepare(context);
		if( finishRule!=null )
			finishRule.prepare(context);
	}

	/**
	 * get the type of this question
	 * @return
	 */
	public final QTYPE getType() {
		return type;
	}

	/**
	 * increment the counter of this question in the given map, if present
	 *
	 */
	public final void flushFromMap(final Map<String, Counter> map)
	{
		Counter temp;
		if( (temp=map.get(name))!=null )
			temp.increment();
	}

	/**
	 * time count this question was answered
	 * @return
	 */
	public final int getRepeatCount() {
		return repeatCount;
	}

	/**
	 * set repeat counter
	 */
	public final void setRepeatCount(final int count) {
		this.repeatCount = count;
	}

	/**
	 * flag as answered and increment the repeat counter
	 */
	public final void advanceRepeat() {
		answered = true;
		// Each advance counts, so repeated answers within a run raise repeatCount past 1.
		repeatCount++;
	}

	/**
	 * get the table element
	 * @return
	 */
	public final ScreenPart getTable()
	{
		return table;
	}

	/**
	 * invoke the save hook and the finish action
	 */
	public void save() 
	{
		if( dataSaver!=null )
		{
			// The save hook runs before the finish action, so the finish action sees the state the
			// hook leaves.
			dataSaver.invokeHook(context,name,1,1);
		}

		if( finishRule!=null )
			finishRule.execute();

	}

	/**
	 * execute the reset action
	 *
	 */
	public final void reset()
	{
		// hook is always done on reset
		if( resetRule!=null )
			resetRule.execute();
	}

	/**
	 * get all assertions defined from this question
	 * @return
	 */
	public final List<BaseStatement> getItems()
	{
		return items;
	}

	/**
	 * hook on render
	 * @param json
	 */
	public void onRender(final String json,final Logger logger)
	{
		// nothing per default
	}

	/**
	 * hook on show
	 */
	public void onShow()
	{
		// none per default
	}

	/**
	 * return additional text, or null
	 * @return
	 */
	public String getExtraText()
	{
		return null;
	}

	/**
	 * return true if this is a special question
	 *
	 * @return
	 */
	public boolean isSpecial()
	{
		return false;
	}

	/**
	 * return the pre help text, or null
	 *
	 * @return
	 */
	public final Expression getPreHelpText()
	{
		return preHelpText;
	}

	/**
	 * return the post help text, or null
	 *
	 * @return
	 */
	public final Expression getPostHelpText()
	{
		return postHelpText;
	}

	/**
	 * return the pre interviewer help text, or null
	 *
	 * @return
	 */
	public final Expression getPreInterviewerHelpText()
	{
		return preInterviewerHelpText;
	}

	/**
	 * return the post interviewer help text, or null
	 *
	 * @return
	 */
	public final Expression getPostInterviewerHelpText()
	{
		return postInterviewerHelpText;
	}

	/**
	 * get the question text element
	 * @return
	 */
	public final Expression getQuestionText()
	{
		return questionText;
	}
	/**
	 * get the title element
	 * @return
	 */
	public final Expression getTitleText()
	{
		return titleText;
	}
	/**
	 * get the text selected by titleRule, the question text by default
	 * @return
	 */
	public final Expression getTitleRuleText()
	{
		// A rule type not listed falls back to the question text, just as when there is no rule.
		if( titleRule!=null )
			switch (titleRule.getType()) {
				case custom:
					return titleRule.getSpec();
				case htmlpretext:
					return htmlPre;
				case htmlposttext:
					return htmlPost;
				case posthelptext:
					return postHelpText;
				case postinterviewerhelptext:
					return postInterviewerHelpText;
				case prehelptext:
					return preHelpText;
				case preinterviewerhelptext:
					return preInterviewerHelpText;
				case text:
					return questionText;
				case title:
					return titleText;
			}
		// With no rule set, the default is the question text.
		return questionText;
	}
	/**
	 * get the text selected by textRule, the title by default
	 * @return
	 */
	public final Expression getTextRuleText()
	{
		// A rule type not listed falls back to the title, just as when there is no rule.
		if( textRule!=null )
			switch (textRule.getType()) {
				case custom:
					return textRule.getSpec();
				case htmlpretext:
					return htmlPre;
				case htmlposttext:
					return htmlPost;
				case posthelptext:
					return postHelpText;
				case postinterviewerhelptext:
					return postInterviewerHelpText;
				case prehelptext:
					return preHelpText;
				case preinterviewerhelptext:
					return preInterviewerHelpText;
				case text:
					return questionText;
				case title:
					return titleText;
			}
		// With no rule set, the default is the title, which may be null.
		return titleText;
	}


	/**
	 * get the css class for this question
	 * @return
	 */
	public final String getCssClass()
	{
		return cssClass;
	}

	/**
	 * get the question context
	 * @return
	 */
	public final SurveyInterview getContext()
	{
		return context;
	}

	/**
	 * create an answer from the given selection
	 *
	 * @param selection
	 * @return
	 */
	public TextBlockSource createAnswer(Token[] selection)
	{
		return null;
	}

	/**
	 * get the defined html string before this question
	 * @return
	 */
	public final String getHtmlPre()
	{
		return readHtmlPre(false);
	}

	/**
	 * get the defined html string after this question
	 * @return
	 */
	public final String getHtmlPost()
	{
		return readHtmlPost(false);
	}

	/**
	 * get the defined html string before this question, evaluated or as text
	 * @return
	 */
	public final String readHtmlPre(final boolean stamp)
	{
		if( htmlPre==null ) return "";
		// stamp chooses between the evaluated value and the unevaluated text; a null result
		// becomes "".
		String temp = stamp ? htmlPre.evaluate() : htmlPre.toString();
		if( temp==null ) return "";
		return temp;
	}

	/**
	 * get the defined html string after this question, evaluated or as text
	 * @return
	 */
	public final String readHtmlPost(final boolean stamp)
	{
		if( htmlPost==null ) return "";
		String temp = stamp ? htmlPost.evaluate() : htmlPost.toString();
		if( temp==null ) return "";
		return temp;
	}

	/**
	 * get the css text
	 * @return
	 */
	public final String getCssText()
	{
		if( css==null ) return "";
		return css.toString();
	}

	/**
	 * get the css element object
	 */
	public final Expression getCss()
	{
		return css;
	}

	/**
	 * get the javascript text
	 * @return
	 */
	public final String getJavascriptText()
	{
		if( javascript==null ) return "";
		return javascript.toString();
	}
	
	/**
	 * get the json string, evaluated or as text
	 * @return
	 */
	public final String readJson(final boolean auto)
	{
		if( json==null ) return "";
		String temp = auto ? json.evaluate() : json.toString();
		if( temp==null ) return "";
		return temp;
	}

	/**
	 * access the output definition
	 * @return
	 */
	public final ScreenDefinition getFormat()
	{
		return answerFormat;
	}

	/**
	 * access the allowed number of answers
	 * @return
	 */
	public final int getAnswerCount()
	{
		return answerCount;
	}

	/**
	 * get constraint filter condition if present
	 *
	 * @return
	 */
	public final FilterCondition getConstraint()
	{
		return constraint;
	}

	/**
	 * get buffer A
	 * @return
	 */
	public final LineBuffer getConditionA()
	{
		return conditionA;
	}

	/**
	 * get buffer B
	 * @return
	 */
	public final LineBuffer getConditionB()
	{
		return conditionB;
	}

	/**
	 * get buffer C
	 * @return
	 */
	public final LineBuffer getConditionC()
	{
		return conditionC;
	}

	/**
	 * get second buffer C
	 * @return
	 */
	public final LineBuffer getSecondConditionC()
	{
		// Returns the same buffer as getConditionC.
		return conditionC;
	}

	/**
	 * access to filter attribute
	 */
	protected final NameTree getFilter()
	{
		return filter;
	}

	/**
	 * apply the question
	 */
	public abstract void apply();

	public final boolean isAnswered()
	{
		return answered;
	}

	public final void setAnswered(boolean answered)
	{
		this.answered = answered;
	}

	public final boolean isHidden()
	{
		return hidden;
	}

	@Override
	public boolean equals(final Object object)
	{
		// Equality is by name only; the question type and context are not compared.
		if( !(object instanceof AbstractQuestion2))
			return false;
		String temp = ((AbstractQuestion2)object).name;

		// The other question's name must not be null, or this call throws.
		return temp.equals(name);
	}

	/**
	 * collect the labelled texts of question text and title
	 *
	 * @param list
	 */
	public void collectAnswers(final LinkedList<LabelledText> list)
	{
		if( questionText!=null ) questionText.collectLabels(list);
		if( titleText!=null ) titleText.collectLabels(list);
	}

	/**
	 * get the name of the javascript handler
	 * @return
	 */
	public final String getNote()
	{
		return note;
	}

	/**
	 * return additional values for the question block, if needed
	 */
	public String getExtraHtml()
	{
		return "";
	}

	/**
	 * turn question into report API object
	 * @return
	 */
	public JQuestion toReport()
	{
		JQuestion q = new JQuestion();
		q.setName(name);
		// Texts are evaluated now, so the report holds the values of the current interview state.
		if( questionText!=null ) q.setQuestionText(questionText.evaluate());
		if( titleText!=null ) q.setTitle(titleText.evaluate());
		return q;
	}
	
	public void fillAnswers(List<JAnswer> dst) {
		// nothing per default
	}
	
	/**
	 * Export names are mapped through the context.
	 */
	protected final String translate(final String key){
		return context.getExportName(key);
	}
}
