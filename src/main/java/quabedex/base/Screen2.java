package quabedex.base;

import de.jalvivan.q.translation.controller.DatabaseAccess;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.enums.VIEWING_TIME;
import quabedex.base.json.model.NextScreenJump;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.tokenizer.Token;

/**
 * One page of the interview: the parts shown together, the texts, sources and rules of the page,
 * its place in the block tree (renderer) and its position for the progress bar. A subclass writes
 * the page; taking the answer, checking it and moving on or back is done here.
 */
public abstract class Screen2 implements Named
{
	/** how the screen is shown (the html settings) */
	protected ScreenDefinition definition;
	/** index of the screen's settings in the definition */
	protected int index;
	/** the interview */
	protected SurveyInterview context;
	/** screen name, the name of the question for a one-question screen */
	protected String screenName;
	/** the parts shown */
	protected ScreenPart content;
	/** final block holding this screen */
	protected Block renderer;
	/** progress counter of the interview */
	protected ProgressCounter progress;
	/** progress position of this screen */
	protected int position;
	/** the sources src1..src4, null if not set */
	protected LineBuffer firstEntity, secondEntity, thirdEntity, fourthEntity;
	/** html labels, null if not set */
	protected ElementGroup handler;
	/** texts before and after the html labels */
	protected Expression htmlPre, htmlPost;
	/** replacements in the sources */
	protected NameTree replacements;

	/** question of a one-question screen, or null */
	private AbstractQuestion2 question;
	/** texts of a screen definition, null to take those of the first part */
	private Expression questionText, titleText, preHelpText, postHelpText, preInterviewerHelpText, postInterviewerHelpText;
	/** filter of the screen */
	private FilterCondition rules;
	/** assertions of the screen */
	private List<BaseStatement> asserts;
	/** sort id */
	private String info;
	/** jump target after this screen, or null */
	private String nextScreen;
	/** scroll position posted back with the page */
	private int flags;
	/** number of visits; negative while the screen is off the path */
	private int visitState;
	/** time the screen was shown */
	private long shownAt;
	/** viewing time of the screen, or null */
	private QuestionVariable viewingTime;

	/**
	 * screen from a "screen name = layout" definition
	 *
	 * @param name screen name
	 * @param def definition of the screen's texts and rules
	 * @param layout tokens of the screen statement, the layout follows the "="
	 * @param questions the questions of the interview
	 * @param context interview
	 * @param definition html settings
	 */
	protected Screen2(String name, QuestionDefinition def, Token[] layout, Map<String, AbstractQuestion2> questions,
			SurveyInterview context, ScreenDefinition definition)
	{
		this.context = context;
		this.definition = definition;
		screenName = name;
		index = definition.getCount();
		progress = context.getProgressCounter();
		info = def.getSortId();
		// A missing sort id becomes "" here; the question constructor takes the css class as it
		// is.
		if (info == null)
			info = "";

		String temp;
		// Each text becomes a named element; screen "S1" gets "S1_qqtext", "S1_qqtitle" and so on.
		if ((temp = def.getText()) != null)
			questionText = context.addTextElement(name + "_qqtext", temp);
		if ((temp = def.getTitle()) != null)
			titleText = context.addTextElement(name + "_qqtitle", temp);
		if ((temp = def.getPreHelpText()) != null)
			preHelpText = context.addTextElement(name + "_qprehelptext", temp);
		if ((temp = def.getPostHelpText()) != null)
			postHelpText = context.addTextElement(name + "_qposthelptext", temp);
		if ((temp = def.getPreInterviewerHelpText()) != null)
			preInterviewerHelpText = context.addTextElement(name + "_qpreinterviewerhelptext", temp);
		if ((temp = def.getPostInterviewerHelpText()) != null)
			postInterviewerHelpText = context.addTextElement(name + "_qpostinterviewerhelptext", temp);
		if ((temp = def.getHtmlPreLabels()) != null)
			htmlPre = context.addTextElement("htmlprelabels_" + name, temp);
		if ((temp = def.getHtmlPostLabels()) != null)
			htmlPost = context.addTextElement("htmlpostlabels_" + name, temp);
		handler = def.getHtmlLabels();

		firstEntity = def.getSource1();
		secondEntity = def.getSource2();
		thirdEntity = def.getSource3();
		fourthEntity = def.getSource4();
		replacements = buildReplacements(def, context);

		rules = def.getFilter();
		asserts = def.getAssertions();

		// the layout follows "screen name ="
		Token[] parts = Token.subArrayAfter(layout, 2);
		content = context.getLogger().parseScreenPart(this, parts, questions, definition, context.getElementListAll());
	}

	/**
	 * screen showing one question; without a question only the settings are set (finished page)
	 *
	 * @param question the question or null
	 * @param context interview
	 */
	protected Screen2(AbstractQuestion2 question, SurveyInterview context)
	{
		this.context = context;
		this.question = question;
		progress = context.getProgressCounter();
		asserts = new LinkedList<BaseStatement>();
		replacements = new NameTree();
		info = "";
		// Without a question only the definition is set; name and content stay null, so the screen
		// has no questions.
		if (question == null)
		{
			definition = context.getScreenDefinition();
			return;
		}
		screenName = question.getName();
		definition = question.getFormat();
		index = question.getAnswerCount();
		content = question.getTable();
		info = question.getCssClass();
		firstEntity = question.getConditionA();
		secondEntity = question.getConditionB();
		thirdEntity = question.getConditionC();
		// This replaces the empty tree set above.
		replacements = question.getFilter();
	}

	/**
	 * build the replacements of the sources from the "srcreplace key = value" lines
	 *
	 * @param def definition
	 * @param context interview
	 * @return NameTree of NamedValues, key to text
	 */
	public static NameTree buildReplacements(QuestionDefinition def, SurveyInterview context)
	{
		NameTree tree = new NameTree();
		EntityMap map = def.getReplaceMap();
		// Numbering starts at 1 in the map's order, giving "Q1_srcreplace_1", "Q1_srcreplace_2".
		int n = 0;
		for (DataEntity entity : map.allEntities())
		{
			n++;
			Expression value = context.addTextElement(def.getName() + "_srcreplace_" + n, entity.getValue());
			tree.add(new NamedValue(entity.getName(), value));
		}
		return tree;
	}

	public final String getName()
	{
		return screenName;
	}

	/**
	 * @return String the sort id of the screen
	 */
	public final String getInfo()
	{
		return info;
	}

	public final SurveyInterview getContext()
	{
		return context;
	}

	public final ScreenDefinition getDefinition()
	{
		return definition;
	}

	public final int getIndex()
	{
		return index;
	}

	public final ScreenPart getContent()
	{
		return content;
	}

	public final Block getRenderer()
	{
		return renderer;
	}

	public final void setRenderer(Block block)
	{
		renderer = block;
	}

	public final ElementGroup getHandler()
	{
		return handler;
	}

	public final int getPosition()
	{
		return position;
	}

	/**
	 * @return FilterCondition the filter of the screen or null
	 */
	public final FilterCondition getRules()
	{
		return rules;
	}

	/**
	 * @return List the questions of the screen
	 */
	public final List<AbstractQuestion2> getQuestions()
	{
		List<AbstractQuestion2> list = new LinkedList<AbstractQuestion2>();
		if (content != null)
			content.collectQuestions(list);
		return list;
	}

	public final int getFlags()
	{
		return flags;
	}

	public final void setFlags(int flags)
	{
		this.flags = flags;
	}

	public final String getSurveyTitle()
	{
		// Inside a block, the block's page name is the title; otherwise the survey name is.
		return renderer != null ? renderer.getPageName() : context.getSurveyName();
	}

	/**
	 * @return String the respondent id of the case
	 */
	public final String getRandomId()
	{
		QuestionVariable v = context.findVariable("_respid");
		// With no "_respid" variable, the result is an empty string.
		return v == null ? "" : v.getText();
	}

	/**
	 * @return String the case id
	 */
	public final String getCaseId()
	{
		return context.getCaseId();
	}

	private static String textOf(Expression e, boolean eval)
	{
		if (e == null)
			return "";
		// eval picks the evaluated text over the raw one; a null expression or result gives "".
		String s = eval ? e.evaluate() : e.toString();
		return s == null ? "" : s;
	}

	public final String getQuestionText(boolean eval)
	{
		Expression e = questionText;
		// The screen's own text wins; the content's text is used only when the screen's is unset.
		if (e == null && content != null)
			e = content.getQuestionText();
		return textOf(e, eval);
	}

	public final String getQuestionText()
	{
		return getQuestionText(false);
	}

	public final String getTitleText()
	{
		return textOf(titleText, false);
	}

	public final String getPreHelpText(boolean eval)
	{
		Expression e = preHelpText;
		if (e == null && content != null)
			e = content.getPreHelpText();
		return textOf(e, eval);
	}

	public final String getPreHelpText()
	{
		return getPreHelpText(false);
	}

	public final String getPostHelpText(boolean eval)
	{
		Expression e = postHelpText;
		if (e == null && content != null)
			e = content.getPostHelpText();
		return textOf(e, eval);
	}

	public final String getPostHelpText()
	{
		return getPostHelpText(false);
	}

	public final String getPreInterviewerHelpText(boolean eval)
	{
		Expression e = preInterviewerHelpText;
		if (e == null && content != null)
			e = content.getPreInterviewerHelpText();
		return textOf(e, eval);
	}

	public final String getPreInterviewerHelpText()
	{
		return getPreInterviewerHelpText(false);
	}

	public final String getPostInterviewerHelpText(boolean eval)
	{
		Expression e = postInterviewerHelpText;
		if (e == null && content != null)
			e = content.getPostInterviewerHelpText();
		return textOf(e, eval);
	}

	public final String getPostInterviewerHelpText()
	{
		return getPostInterviewerHelpText(false);
	}

	public final String getHtmlPre(boolean eval)
	{
		return textOf(htmlPre, eval);
	}

	public final String getHtmlPost(boolean eval)
	{
		return textOf(htmlPost, eval);
	}

	/**
	 * resolve the references of the screen after the script is read
	 */
	public final void initialize()
	{
		if (rules != null)
			rules.init(context);
		for (BaseStatement s : asserts)
			s.bindContext(context);
		if (handler != null)
			handler.initFilter(context);
		if (content != null)
			content.initialize();
		// The null check keeps a repeated initialize from adding a second duration variable.
		if (screenName != null && context.getViewingTimeMode() != VIEWING_TIME.none
				&& context.isViewingTimeScreen(screenName) && viewingTime == null)
		{
			viewingTime = new ValueVariable(screenName + ".duration", context);
			viewingTime.setFormat(new VariableDefinition(1, 10, "0.0"));
			viewingTime.markAssigned(true);
			context.addVariable(viewingTime, true);
		}
	}

	/**
	 * @return boolean true if the screen's filter lets it be shown
	 */
	public final boolean checkRules()
	{
		// A screen without a filter is always shown.
		if (rules == null)
			return true;
		return rules.evaluate();
	}

	/**
	 * collect the names of the questions that can be shown
	 *
	 * @param names Set to be filled
	 */
	public final void applyNames(Set<String> names)
	{
		if (content != null)
			content.collectNames(names);
	}

	/**
	 * count the questions of the screen
	 *
	 * @param counters counters by question name
	 */
	public final void applyOverrides(Map<String, Counter> counters)
	{
		if (content != null)
			content.collectVariables(counters);
	}

	/**
	 * new interview: the screen has not been shown
	 */
	public final void prepare()
	{
		visitState = 0;
		nextScreen = null;
		flags = 0;
		position = 0;
	}

	/**
	 * clear the answers of the questions of the screen
	 */
	public final void prepareQuestions()
	{
		for (AbstractQuestion2 q : getQuestions())
			q.apply();
	}

	/**
	 * take the screen on or off the path of the interview
	 *
	 * @param show boolean on the path
	 */
	public final void setQuestionsEnabled(boolean show)
	{
		// The sign flips only when it disagrees with show: 2 visits hidden give -2, and shown
		// again give 2. A screen never visited stays 0.
		if (show == (visitState < 0))
			visitState = -visitState;
		// Hiding clears the answered flag; showing keeps whatever flag a question has.
		for (AbstractQuestion2 q : getQuestions())
			q.setAnswered(show && q.isAnswered());
	}

	/**
	 * refresh the screen before a request: the scroll position of an earlier page is dropped
	 */
	public final void reset()
	{
		flags = 0;
	}

	/**
	 * make the screen take the next post, as after it was written (e.g. for a restored case)
	 */
	public final void resetData()
	{
		if (content != null)
			content.markRendered();
	}

	public final void clearErrors()
	{
		flags = 0;
	}

	/**
	 * run the checks of one level on the screen and its questions
	 *
	 * @param result the check result
	 * @param level 1 answers required, 2 and 3 assertions
	 */
	public final void evaluateRules(CheckResult result, int level)
	{
		// Part checks run only for an active content.
		if (content != null && content.isActive())
			content.fillValues(result, level);
		for (BaseStatement s : asserts)
		{
			if (s.getKind() != level)
				continue;
			// The first failed assertion ends the loop unless result.enabled is set.
			if (!s.evaluate(result) && !result.enabled)
				break;
		}
	}

	/**
	 * the screen is left forward: count the visit, run the continue actions and move the progress
	 */
	public final void advance()
	{
		recordViewingTime();
		// Coming back onto the path restores the visit count before it is raised.
		if (visitState < 0)
			visitState = -visitState;
		visitState++;
		for (AbstractQuestion2 q : getQuestions())
			q.advanceRepeat();
		if (content != null)
			content.reload();
		// Progress moves past this screen, using the position taken when it was shown going
		// forward.
		progress.setCount(position + 1);
	}

	public final String getNextScreen()
	{
		return nextScreen;
	}

	/**
	 * The jump set at run time is kept in the interview's list, so it is stored with the case.
	 */
	public final void setNextScreen(String name)
	{
		// The old jump is removed first, so replacing or clearing a jump leaves no stale entry.
		if (nextScreen != null)
			context.removeNextScreenJump(new NextScreenJump(screenName, nextScreen));
		nextScreen = name;
		if (name != null)
			context.addNextScreenJump(new NextScreenJump(screenName, name));
	}

	/**
	 * @return String the visit state, e.g. "2" or "-1"
	 */
	public final String getStateString()
	{
		return String.valueOf(visitState);
	}

	public final void setVisitState(int state)
	{
		visitState = state;
	}

	public final boolean wasVisited()
	{
		return visitState > 0;
	}

	/**
	 * @return boolean true if a question of the screen can be edited afterwards
	 */
	public final boolean isTagged()
	{
		for (AbstractQuestion2 q : getQuestions())
		{
			// A hidden question counts as editable afterwards, just as an open one does.
			if (q.isHidden())
				return true;
			if (q instanceof QuestionBase && ((QuestionBase) q).isOpen())
				return true;
		}
		return false;
	}

	/**
	 * run the init actions of the questions before the screen is shown for editing; their labels
	 * follow their filters first, as when navigation shows the screen (applyNames)
	 */
	public final void finish()
	{
		// Called only for its side effects; the collected names are discarded.
		applyNames(new HashSet<String>());
		if (content != null)
			content.finish();
	}

	/**
	 * add the time since the screen was shown to its viewing time
	 */
	public final void recordViewingTime()
	{
		// Zero means the screen was not shown yet, so there is no interval to count.
		if (shownAt == 0)
			return;
		long now = System.currentTimeMillis();
		// Example: shown 12500 ms ago gives 12.5 seconds.
		double seconds = (now - shownAt) / 1000.0;
		// Moving the start to now keeps a second call from counting the same interval twice, even
		// without a duration variable.
		shownAt = now;
		if (viewingTime == null)
			return;
		Value v = viewingTime.getValue();
		// The mode "all" adds the visits up, so 12.5 then 3.0 gives 15.5. "first" keeps the first
		// value and "last" the latest.
		switch (context.getViewingTimeMode())
		{
			case first:
				if (v.isMissing())
					viewingTime.setValue(new Value(seconds));
				break;
			case last:
				viewingTime.setValue(new Value(seconds));
				break;
			case all:
				viewingTime.setValue(new Value(v.isMissing() ? seconds : v.value + seconds));
				break;
			default:
				break;
		}
	}

	/**
	 * report of the screen
	 *
	 * @return JQuestion report of the first question
	 */
	public final JQuestion toReport()
	{
		Iterator<AbstractQuestion2> it = getQuestions().iterator();
		// A screen with questions reports its first question; otherwise it reports its name and
		// evaluated text.
		if (it.hasNext())
			return it.next().toReport();
		JQuestion q = new JQuestion();
		q.setName(screenName);
		q.setQuestionText(getQuestionText(true));
		return q;
	}

	/**
	 * start the output of the screen; a subclass writes the page after calling this
	 *
	 * @param out output
	 * @param result check result to show, or null
	 * @param reason why the screen is written
	 * @param exitCode finish code or null
	 */
	public void render(PrintWriter out, CheckResult result, SCREENRENDERREASON reason, Integer exitCode)
	{
		if (reason == SCREENRENDERREASON.proceed)
		{
			// Only a forward showing takes the progress position; other showings keep the old one.
			position = progress.getCount();
			for (AbstractQuestion2 q : getQuestions())
				q.onShow();
		}
		// Only forward and backward showings run the parts' finish.
		if (reason == SCREENRENDERREASON.proceed || reason == SCREENRENDERREASON.backwards)
		{
			if (content != null)
				content.finish();
		}
		// Set on every write, so viewing time counts from the last time the page was sent.
		shownAt = System.currentTimeMillis();
	}

	/**
	 * take the answer posted for this screen; a subclass checks the request and then stores the
	 * answers with writeQuestions(map) and goes on with writeQuestions(out, log, db, rp)
	 */
	public void writeResponse(PrintWriter out, EntityMap answers, DatabaseAccess db, RequestParams rp)
	{
		// An override that skips this call leaves the time since render uncounted.
		recordViewingTime();
	}

	/**
	 * leave the screen backwards; a subclass checks the request and goes back with
	 * writeQuestions(out, db, rp)
	 */
	public abstract void finishWrite(PrintWriter out, EntityMap answers, DatabaseAccess db, RequestParams rp);

	/**
	 * write the current state of the screen again, e.g. with the results of a failed check
	 */
	public abstract void writeCustom(CheckResult result, PrintWriter out, RequestParams rp);

	/**
	 * set the progress to this screen
	 */
	public abstract void onInit();

	/**
	 * store the posted answers in the questions of the screen
	 *
	 * @param answers posted values
	 */
	protected final void writeQuestions(EntityMap answers)
	{
		if (content == null)
			return;
		content.updateIfChanged(answers, context, false);
		content.reset();
	}

	/**
	 * check the answers and move on, or write the screen again with the failed checks
	 */
	protected final void writeQuestions(PrintWriter out, Logger log, DatabaseAccess db, RequestParams rp)
	{
		// setRenderer must have been called; with no block, a NullPointerException follows.
		renderer.proceed(out, this, log, db, rp);
	}

	/**
	 * go back to the previous screen
	 */
	protected final void writeQuestions(PrintWriter out, DatabaseAccess db, RequestParams rp)
	{
		// Time is recorded before the answers may be cleared and the previous screen is shown.
		recordViewingTime();
		if (context.isClearScreenOnBack())
			prepareQuestions();
		renderer.goBack(out, this, context.getLogger(), db, rp);
	}
}
