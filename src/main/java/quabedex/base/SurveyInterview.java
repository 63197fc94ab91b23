/*
 * Builds one runnable survey interview from a tokenized script, then serves the running interview.
 * The constructor first registers built-in system variables, message texts and default settings.
 * It then reads script commands one at a time from the shared token stream and dispatches on
 * SCRIPT_COMMAND to fill the maps of variables, questions and screens and the named stores,
 * connections and mailboxes. After parsing it initializes variables, texts, arrays, the main
 * block, the write and send conditions and the action blocks. At run time, startInterview resets
 * and navigates, restoreCase rebuilds a saved case, and the remaining methods serve lookups,
 * exports, language loading and quota counting. Some commands depend on order: export, json,
 * exporttext and exporttitle act on the last variable added, setfilter and endfilter share a
 * stack, and postedit and writeviewingtime must come before any question or screen is defined.
 */
package quabedex.base;

import com.google.gson.Gson;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.webcati.model.CatiSysVariables;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import quabedex.base.enums.BROWSER;
import quabedex.base.enums.OS;
import quabedex.base.enums.POSTEDIT;
import quabedex.base.enums.QTYPE;
import quabedex.base.enums.SCRIPT_ACTION;
import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.base.enums.VARSTATE;
import quabedex.base.enums.VIEWING_TIME;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.model.NextScreenJump;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.json.reporting.JDataObject;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;
import quabedex.base.tokenizer.TokenStream;
import quabedex.html.server.SurveyRequestHandler3;

/**
 * Holds the definitions and the live state of one interview; the constructor parses the script,
 * and the run-time methods below work on the maps it fills.
 */
public final class SurveyInterview {
	/**
	 * Stays null until setCaseNumber is called; nothing in this class derives it.
	 */
	private Integer caseNumber;
	/**
	 * updateQuotas appends a quota name here each time that quota's tryIncrement succeeds, so the
	 * same name can appear more than once; removeFlaggedName removes one occurrence.
	 */
	private List<String> flaggedNames = new LinkedList<String>();

	/**
	 * setfilter pushes onto the head of this list and endfilter pops from the head, so peek always
	 * returns the most recent unclosed setfilter.
	 */
	private LinkedList<Filter> filterStack = new LinkedList<Filter>();

	private String info;
	/**
	 * Export source name to target name, filled by exportmapping; checkExportMapping keeps the
	 * first mapping for a source and rejects later ones.
	 */
	private Map<String, String> exportMappings = new HashMap<String, String>();
	/**
	 * Full names of variables marked for export, either through addVariable(variable, true) or the
	 * export command; duplicates are rejected in addExportVarName.
	 */
	private Set<String> exportVarNames = new HashSet<String>();
	private SurveySettings surveySettings;
	/**
	 * Script keyword to action lookup; both maps are static and built once in the static
	 * initializer, so all interviews share them.
	 */
	private static HashMap<String, SCRIPT_ACTION> actionMap = null;
	private static HashMap<String, SCRIPT_COMMAND> commandMap = null;
	private String serverName;

	private Valued customObject;
	private boolean writeRescueData;
	private POSTEDIT postEditMode;
	/**
	 * Set only after a valid postedit command, so a second valid one can be reported as overriding
	 * the first.
	 */
	private boolean postEditSet = false;
	private VIEWING_TIME viewingTimeMode;
	/**
	 * Stays null until a writeviewingtime command lists at least one type-2 token; a second
	 * command adds to the same list rather than replacing it.
	 */
	private List<String> viewingTimeScreens;
	/**
	 * True when the last accepted writeviewingtime command carried a screen list;
	 * isViewingTimeScreen then restricts viewing times to that list.
	 */
	private boolean viewingTimeFiltered = false;
	private boolean viewingTimesSet = false;
	/**
	 * Script default is ',' for decimals and '.' for grouping; the decimalSeparator and
	 * groupingSeparator commands accept a single character only.
	 */
	private char decimalSeparator;
	private char groupingSeparator;
	private boolean defaultNoMissing;
	private boolean gridOpenNoMissing;
	private boolean setFilterOnly;
	private boolean autoChangePbar;

	private String[] surveyArgs;

	private HashMap<String, DatabaseTable> databaseConnections;
	private HashMap<String, Mailer> mailboxes;
	private HashMap<String, SimpleDatabaseConnection> simpleDatabaseConnections;
	/**
	 * Maps each connection number to the table names registered for it; numbers come from
	 * connectionCounter and start at 1.
	 */
	private HashMap<Integer, List<String>> tablesByConnection;
	/**
	 * Connection number to connection key, the reverse direction of the lookup
	 * registerDatabaseTable needs.
	 */
	private HashMap<Integer, String> connectionKeys;
	/**
	 * Last connection number handed out; 0 before the first databaseconnection.
	 */
	private int connectionCounter;

	private LinkedList<String> loadedLanguages;
	private LinkedList<NextScreenJump> nextScreenJumps;
	private String functionName;
	private ElementList elementListAll;
	private ElementList elementListWhitelist;
	private String sourcePath;
	/**
	 * Read by addQuestion when it builds each QuestionDefinition, so a multiexportlimit command
	 * affects only questions defined after it.
	 */
	private int multiExportLimit;
	private String previousScreenName;
	/** screen or block to go to on the next navigation, or null */
	private String fileName;
	/**
	 * Stays null when the script has no block named main; startInterview checks it before doing
	 * anything else.
	 */
	public Block mainBlock;
	public SurveyHost surveyContext;
	private ElapsedTimeVariable durationVariable;
	private TextElement languagesVariable;
	private LinkedList<ContentBase> contentList;
	private VariableGroup currentQuotaGroup;
	private boolean clearScreenOnBack;
	/**
	 * Most recently accepted variable; export, json, exporttext and exporttitle apply to it, so
	 * they must directly follow the definition they modify. A duplicate name does not replace it.
	 */
	private QuestionVariable lastVariable;
	private ScreenDefinition questionFactory;
	private ResourceWrapper dataSource;
	private NameTree blockStore;
	private boolean saveIpFlag;
	private boolean textEnabled;
	private boolean keyboardEnabled;
	private boolean disableExitOnAssert;
	private boolean ignoreFilter;
	private boolean ignoreAssert;
	private boolean ignoreNoMissing;
	private ProgressCounter progressCounter;
	/**
	 * -1 until pbarmax is given; any value of 0 or less makes the constructor use the main block's
	 * question count as the progress total.
	 */
	private int pBarMax;
	/**
	 * 1 for the "missing" setting and 2 for "position" of arrayinitmode; the value is read when
	 * each array is created.
	 */
	private int arrayInitMode;
	private int maxNumAnswers;
	private int minNumAnswers;
	/**
	 * Set only by the missingvalue command; presetValues and restoreCase then mark any loaded
	 * value equal to it as missing, and createColmap writes it out.
	 */
	private Integer missingValue = null;
	private Logger logger;
	private ForwardEntityList forwardEntities;
	private int completedExitCode;
	private ActionWrapper changeLanguageAction;
	private ActionWrapper startAction;
	private ActionWrapper cmplAction;
	private ActionWrapper resumeAction;
	private ActionWrapper timeoutAction;
	/**
	 * When set by initquotainstantly, the constructor reads every quota value once after parsing.
	 */
	private boolean initQuotaInstantly;
	private boolean createDefaultSortId;
	private boolean createLabelOpenValidation;
	private ContentBase singleMessageElement;
	private ContentBase surveyClosedElement;
	private ContentBase idClosedMessage;
	private ContentBase caseInUseMessage;
	private ContentBase invalidIdMessage;

	// definitions
	private LinkedHashMap<String, QuestionVariable> variablesMap;
	private boolean showHelpText;
	private boolean showInterviewerHelpText;
	/**
	 * Insertion-ordered so that screens, questions and variables are iterated in script order by
	 * the export and restore code.
	 */
	private LinkedHashMap<String, Screen2> screensMap;
	private LinkedHashMap<String, AbstractQuestion2> questionsMap;
	private NameTree groupStore;
	private NameTree actionBlockStore;
	private NameTree openNumFormatStore;
	private NameTree arraySortStore;
	private NameTree labelStore;
	/**
	 * Separate from variablesMap: a vararray is not reachable through findVariable, only through
	 * getVarArray.
	 */
	private Map<String, VariableArray> varArraysMap;
	private Map<String, QuotaVariable> quotaMap;
	private Map<String, PreQuotaVariable> preQuotaMap;

	private String missingText;
	private String itemMissingText;
	private String noAnswerLabel;
	private String labelOpenErrorMessage;
	private ValueVariable breakCountVariable;
	/**
	 * All three conditions start from the parsed expression "1 eq 2" and are replaced by the
	 * matching script command; each is initialized with init(this) after parsing.
	 */
	private FilterCondition dataWriteCondition;
	private FilterCondition quotaWriteCondition;
	private FilterCondition dataSendCondition;
	private CatiSysVariables catiSysVariables;
	/**
	 * Null before any catiaddressdata command, true between "begin" and "end", false after "end";
	 * while true, compute and textelement names must be lowercase and get the "cati.address."
	 * prefix.
	 */
	private Boolean catiAddressFlag;

	static {
		// Maps every action by its enum name, then swaps the four underscored names for the bare
		// script keywords, so "if" resolves to if_ and "if_" no longer resolves.
		if (actionMap == null) {
			actionMap = new HashMap<String, SCRIPT_ACTION>();
			for (SCRIPT_ACTION action : SCRIPT_ACTION.values()) {
				actionMap.put(action.name(), action);
			}
			actionMap.remove(SCRIPT_ACTION.if_.name());
			actionMap.remove(SCRIPT_ACTION.for_.name());
			actionMap.remove(SCRIPT_ACTION.foreach_.name());
			actionMap.remove(SCRIPT_ACTION.while_.name());
			actionMap.put("if", SCRIPT_ACTION.if_);
			actionMap.put("for", SCRIPT_ACTION.for_);
			actionMap.put("foreach", SCRIPT_ACTION.foreach_);
			actionMap.put("while", SCRIPT_ACTION.while_);
		}
		// Same swap for commands: "assert" and "if" map to the underscored constants, whose
		// underscored names are removed.
		if (commandMap == null) {
			commandMap = new HashMap<String, SCRIPT_COMMAND>();
			for (SCRIPT_COMMAND command : SCRIPT_COMMAND.values()) {
				commandMap.put(command.name(), command);
			}
			commandMap.remove(SCRIPT_COMMAND.assert_.name());
			commandMap.remove(SCRIPT_COMMAND.if_.name());
			commandMap.put("assert", SCRIPT_COMMAND.assert_);
			commandMap.put("if", SCRIPT_COMMAND.if_);
		}
	}

	/**
	 * Everything runs inside one try block: an exception logs in debug mode, prints the stack
	 * trace and ends construction early, so the returned instance may lack a main block or
	 * post-parse initialization.
	 */
	public SurveyInterview(SurveyHost surveyHost, ScreenDefinition screenDefinition, String[] surveyArgs,
			String sourcePath, ResourceWrapper dataSource, String surveyName, String respIdDefault,
			String caseIdDefault, String jsessionId, Resettable tokenStream, String serverName, String userAgent,
			String ipAddress, Logger logger) {
		try {
			this.surveyContext = surveyHost;
			this.dataSource = dataSource;
			this.logger = logger;
			this.serverName = serverName;

			// Starts in the "missing" array mode until an arrayinitmode command changes it.
			this.arrayInitMode = 1;

			// the definitions
			this.questionsMap = new LinkedHashMap<String, AbstractQuestion2>();
			this.screensMap = new LinkedHashMap<String, Screen2>();
			this.variablesMap = new LinkedHashMap<String, QuestionVariable>();
			this.quotaMap = new LinkedHashMap<String, QuotaVariable>();
			this.preQuotaMap = new LinkedHashMap<String, PreQuotaVariable>();

			this.groupStore = new NameTree();
			this.actionBlockStore = new NameTree();
			this.openNumFormatStore = new NameTree();
			this.arraySortStore = new NameTree();
			this.labelStore = new NameTree();

			this.contentList = new LinkedList<ContentBase>();

			this.varArraysMap = new HashMap<String, VariableArray>();

			// The maps and stores above are created before load receives this instance, so they
			// already exist while the screen definition is loading.
			this.questionFactory = screenDefinition;
			this.questionFactory.load(this);
			this.loadedLanguages = new LinkedList<String>();

			this.databaseConnections = new HashMap<String, DatabaseTable>();
			this.mailboxes = new HashMap<String, Mailer>();
			this.simpleDatabaseConnections = new HashMap<String, SimpleDatabaseConnection>();
			this.tablesByConnection = new HashMap<Integer, List<String>>();
			this.connectionKeys = new HashMap<Integer, String>();
			this.connectionCounter = 0;

			this.nextScreenJumps = new LinkedList<NextScreenJump>();

			// With these defaults a number is written like 1.234,5; the script can change both.
			this.groupingSeparator = '.';
			this.decimalSeparator = ',';
			this.defaultNoMissing = true;
			this.gridOpenNoMissing = false;
			this.setFilterOnly = false;
			this.autoChangePbar = false;

			this.itemMissingText = "Bitte antworten Sie auf alle Kategorien.";
			this.labelOpenErrorMessage = "Bitte antworten Sie vollst\u00e4ndig samt Texteingaben.";
			this.missingText = "Bitte beantworten Sie die Frage.";
			// Integer.MAX_VALUE for the limits means no upper bound until the script sets one;
			// minNumAnswers starts at 0.
			this.multiExportLimit = Integer.MAX_VALUE;
			this.maxNumAnswers = Integer.MAX_VALUE;
			this.minNumAnswers = 0;
			this.noAnswerLabel = "Keine Angabe";

			this.surveyArgs = surveyArgs;
			// The settings loaded here are passed again to getResources(surveySettings) for the
			// preload check and for respondent presets.
			this.surveySettings = this.surveyContext.getLabelResources().loadSurveySettings(surveyName);

			this.elementListAll = new ElementList();

			// A whitelist exists only when a source path is given; with no whitelist, no block,
			// screen or question is filtered out.
			if (!CapiActionHandler.isNullOrEmpty(sourcePath)) {
				this.sourcePath = sourcePath;
				this.elementListWhitelist = this.surveyContext.getLabelResources().listElements(surveyName, sourcePath);
			}

			// Must be true before the built-in messages below are created, because addTextElement
			// picks DynamicText or PlainText from this flag.
			this.textEnabled = true;
			this.showHelpText = true;
			this.showInterviewerHelpText = true;
			// Replaced by an empty string so that _useragent, BROWSER.getInstance and
			// OS.getInstance never receive null from this point.
			if (userAgent == null) {
				userAgent = "";
			}

			// One Counter per question accepted by addQuestion, sorted by name;
			// checkQuestionCounts later compares them with how often the main block uses each
			// question.
			Map<String, Counter> questionCounts = new TreeMap<String, Counter>();

			// init internal text elements
			this.singleMessageElement = this.addTextElement("_singlemsg", "Labels unstimmig");
			// The five built-in messages are registered through addTextElement so they join
			// contentList; the matching script commands and loadLanguage can then replace their
			// text by name.
			this.idClosedMessage = this.addTextElement("_idclosed",
					"Invalid respondent ID.<br>"
							+ "This ID has an invalid syntax (only A-Z, a-z and 0-9 are allowed), "
							+ "is not registered to participate or has already been used.");
			this.caseInUseMessage = this.addTextElement("_caseinuse",
					"The requested case is currently in use. Please try again later.");
			this.invalidIdMessage = this.addTextElement("_invalidrespid",
					"Invalid respondent ID.<br>"
							+ "This ID has an invalid syntax (only A-Z, a-z and 0-9 are allowed), "
							+ "is not registered to participate or has already been used.");
			this.surveyClosedElement = this.addTextElement("_surveyclosed",
					"The survey is currently inactive. Please try again in a few minutes. "
							+ "If this messages still appears the survey might already have been closed.");

			// Filled from the "idmode" request parameter in applyParameters.
			StringQuestion sq = new StringQuestion("_idmode", this);
			sq.setFormat(null);
			this.addVariable(sq);

			// Marked assigned and exported; updateDuration adds elapsed time to it.
			this.durationVariable = new ElapsedTimeVariable("_duration", this);
			this.durationVariable.markAssigned(true);
			this.addVariable(this.durationVariable, true);

			// case id and respid variables
			sq = new StringQuestion("_caseid", this);
			// _caseid and _respid start with the defaults passed in and are exported; getCaseId
			// and runRespondentIdAction read them back.
			sq.setFormat(new VariableDefinition(1, 30, "text"));
			sq.setValue(caseIdDefault);
			sq.markAssigned(true);
			this.addVariable(sq, true);

			sq = new StringQuestion("_respid", this);
			sq.setFormat(new VariableDefinition(1, 64, "text"));
			sq.setValue(respIdDefault);
			sq.markAssigned(true);
			this.addVariable(sq, true);

			sq = new StringQuestion("_randomid", this);
			// A fresh string of 20 random letters per instance, returned by getRandomId.
			sq.setValue(ComputeParser.randomLetters(20));
			sq.setFormat(new VariableDefinition(1, 30, "text"));
			sq.markAssigned(true);
			this.addVariable(sq);

			sq = new StringQuestion("_jsessionid", this);
			sq.setFormat(new VariableDefinition(1, 40, "text"));
			sq.setValue(jsessionId);
			sq.markAssigned(true);
			this.addVariable(sq);

			// Empty at start; applyParameters sets it from the "uniquekey" request parameter.
			sq = new StringQuestion("_uniquekey", this);
			sq.setFormat(new VariableDefinition(1, 40, "text"));
			sq.markAssigned(true);
			this.addVariable(sq);

			// setCurrentScreen writes this and records the previous name when it changes.
			sq = new StringQuestion("_currentScreen", this);
			sq.setFormat(new VariableDefinition(1, 40, "text"));
			sq.markAssigned(true);
			this.addVariable(sq, true);

			sq = new StringQuestion("_surveyname", this);
			sq.setFormat(new VariableDefinition(1, 40, "text"));
			sq.setValue(surveyName);
			sq.markAssigned(true);
			this.addVariable(sq);

			// Holds the space-separated list of languages that loadLanguage has applied.
			this.languagesVariable = new TextElement("_languages", this, false);
			this.languagesVariable.setFormat(null);
			this.addVariable(this.languagesVariable);

			TextElement te = new TextElement("_quotaerrormsg", this);
			te.setFormat(null);
			this.addVariable(te);

			// The counter runs 1 to 8, giving template1 through template8, each created with the
			// saved flag true.
			for (int templateCounter = 1; templateCounter < 9; ++templateCounter) {
				te = new TextElement("template" + templateCounter, this, true);
				te.setFormat(null);
				this.addVariable(te);
			}

			ValueVariable vv = new ValueVariable("_finished", this);
			vv.setValue(new Value());
			vv.setFormat(new VariableDefinition(1, 10, "0"));
			vv.markAssigned(true);
			this.addVariable(vv, true);

			// A numeric zero in the missing state.
			vv = new ValueVariable("_missing", this);
			vv.setValue(new Value(0.0D, VARSTATE.missing));
			vv.setFormat(null);
			this.addVariable(vv);

			// The value is set after the variable is registered; addVariable only stores the
			// reference, so the order does not matter here.
			vv = new ValueVariable("_revision", this);
			vv.setFormat(null);
			this.addVariable(vv);
			vv.setValue(new Value(2216.0D));

			vv = new ValueVariable("_cancel", this);
			vv.setValue(new Value());
			vv.setFormat(null);
			this.addVariable(vv);

			// Assigned with a one-digit format, unlike _cancel and _timeoutts, which have no
			// format.
			vv = new ValueVariable("_resume", this);
			vv.setValue(new Value());
			vv.setFormat(new VariableDefinition(1, 1, "0"));
			vv.markAssigned(true);
			this.addVariable(vv);

			vv = new ValueVariable("_timeoutts", this);
			vv.setValue(new Value());
			vv.setFormat(null);
			this.addVariable(vv);

			// The start variables pass false as the second argument and the finish and current
			// ones pass true; setFinishTime later sets _finishdate and _finishtime to today.
			DateVariable startDate = new DateVariable("_startdate", false, this);
			startDate.markAssigned(true);
			this.addVariable(startDate, true);

			DateVariable2 startTime = new DateVariable2("_starttime", false, this);
			startTime.markAssigned(true);
			this.addVariable(startTime, true);

			DateVariable finishDate = new DateVariable("_finishdate", true, this);
			finishDate.markAssigned(true);
			this.addVariable(finishDate, true);

			DateVariable2 finishTime = new DateVariable2("_finishtime", true, this);
			finishTime.markAssigned(true);
			this.addVariable(finishTime, true);

			DateVariable currentDate = new DateVariable("_currentdate", true, this);
			currentDate.setFormat(null);
			this.addVariable(currentDate);

			DateVariable2 currentTime = new DateVariable2("_currenttime", true, this);
			currentTime.setFormat(null);
			this.addVariable(currentTime);

			TimestampedValue currentMillis = new TimestampedValue("_currentmillis", true, this);
			currentMillis.setFormat(null);
			this.addVariable(currentMillis);

			StartDayOfWeekQuestion sdoq = new StartDayOfWeekQuestion("_startdayofweek", false, this);
			sdoq.markAssigned(true);
			this.addVariable(sdoq);

			// Kept in a field because startInterview resets it to 0, incrementBreakCount adds 1
			// and getBreakCount reads it.
			this.breakCountVariable = new ValueVariable("_breakcount", this);
			this.breakCountVariable.setValue(new Value());
			this.breakCountVariable.setFormat(new VariableDefinition(1, 10, "0"));
			this.breakCountVariable.markAssigned(true);
			this.addVariable(this.breakCountVariable, true);

			// Left empty unless the script says saveip yes; the address is filled in only after
			// parsing.
			StringQuestion ipQuestion = new StringQuestion("_ip", this);
			ipQuestion.setFormat(new VariableDefinition(1, 40, "text"));
			ipQuestion.markAssigned(true);
			this.addVariable(ipQuestion);

			sq = new StringQuestion("_useragent", this);
			sq.setValue(userAgent);
			sq.setFormat(null);
			this.addVariable(sq);

			// _browser and _os store the codes that BROWSER and OS derive from the user agent
			// string.
			vv = new ValueVariable("_browser", this);
			vv.setFormat(new VariableDefinition(1, 3, "0"));
			vv.markAssigned(true);
			vv.setValue(new Value(BROWSER.getInstance(userAgent).getValue()));
			this.addVariable(vv, true);

			vv = new ValueVariable("_os", this);
			vv.setFormat(new VariableDefinition(1, 3, "0"));
			vv.markAssigned(true);
			vv.setValue(new Value(OS.getInstance(userAgent).getValue()));
			this.addVariable(vv, true);

			// Creates ext1 to ext30; ext1 to ext10 get a format and are marked assigned, ext11 to
			// ext30 get no format. applyParameters fills all thirty from the request, restoreCase
			// only ext21 to ext30.
			for (int extCounter = 1; extCounter < 31; ++extCounter) {
				sq = new StringQuestion("ext" + extCounter, this);
				if (extCounter < 11) {
					sq.setFormat(new VariableDefinition(1, 10, "text"));
					sq.markAssigned(true);
				} else {
					sq.setFormat(null);
				}
				this.addVariable(sq);
			}

			// Cleared before parsing and again at the start of startInterview and in restoreCase.
			GlobalState.reset();
			RessourceAccess rd = this.surveyContext.getLabelResources();
			// quota entities for the quotavar check
			NameTree quotaEntities = new NameTree();
			// The quota list is read only in debug mode, because it feeds only the debug check in
			// the quotavar case.
			if (this.logger.isDebug()) {
				for (Object entity : rd.listAllQuotas(this.getSurveyName())) {
					quotaEntities.add((Named) entity);
				}
			}

			// The same parsed token array is given to all three conditions; the script's condition
			// commands build new FilterCondition objects instead of changing these.
			Token[] tokenz = new TokenStream("1 eq 2", null).nextTokens();
			this.dataWriteCondition = new FilterCondition(tokenz);
			this.quotaWriteCondition = new FilterCondition(tokenz);
			this.dataSendCondition = new FilterCondition(tokenz);
			// These two flags only drive the debug warnings after parsing about missing write
			// conditions.
			boolean dataWriteSet = false;
			boolean quotaWriteSet = false;
			this.writeRescueData = false;
			this.initQuotaInstantly = false;
			// Default class name for functions, "Func_" plus the survey name; javalibclass
			// replaces it.
			this.functionName = "Func_" + surveyHost.getSurveyName();
			this.blockStore = new NameTree();
			this.completedExitCode = 1;
			this.postEditMode = POSTEDIT.none;
			this.viewingTimeMode = VIEWING_TIME.none;
			this.progressCounter = new ProgressCounter();
			this.progressCounter.setCompleted(200);
			// -1 marks that no pbarmax was given; see the progress total after parsing.
			this.pBarMax = -1;

			// parse the script commands
			while (tokenStream.isAnswered()) {
				// Each pass pulls the next command as a token array from the shared stream; the
				// first token is the command word. An empty command is skipped without an error.
				Token[] tokens2 = tokenStream.getTextToken().toArray();
				if (tokens2 == null || tokens2.length <= 0) {
					continue;
				}
				String elementName = "";
				boolean ok = false;

				String cmd = tokens2[0].getText();

				if (this.logger.isDebug()) {
					this.logger.debug("command:" + cmd);
				}

				// Names that match no command map to SCRIPT_COMMAND.unknown and fall through to
				// the default branch, which leaves ok false.
				SCRIPT_COMMAND command = getCommandEnum(cmd);
				switch (command) {
				case actionblock: {
					// Needs exactly four tokens of types 2, 8 and 6 after the command word; a
					// second action block with the same name is logged and dropped, keeping the
					// first.
					if (tokens2.length == 4 && tokens2[1].getType() == 2
							&& tokens2[2].getType() == 8 && tokens2[3].getType() == 6) {
						String identify = tokens2[1].getText();

						this.checkVariableName(identify);

						if (this.getActionBlock(identify) != null) {
							this.logger.error("ActionBlock " + identify + " already exists!");
							break;
						}

						this.actionBlockStore.add(new ActionWrapper(identify,
								((TokenList) tokens2[3]).toArray(), this));
						ok = true;
					}
					break;
				}
				case array: {
					// Needs one type-5 list holding a single all-digit size token; the array is
					// created with the arrayInitMode current at this point.
					if (tokens2.length == 3 && tokens2[1].getType() == 2
							&& tokens2[2].getType() == 5) {
						Token[] items = ((TokenList) tokens2[2]).toArray();
						if (items.length == 1 && items[0].getType() == 2) {
							String size = items[0].getText();
							if (ComputeParser.isDigits(size)) {
								String identify = tokens2[1].getText();
								this.checkVariableName(identify);
								QArray array = new QArray(identify,
										ComputeParser.parseIntOrZero(size), this,
										false, this.arrayInitMode,
										Variable.VARTYPE.QARRAY);
								this.addVariable(array);
								ok = true;
							}
						}
					}
					break;
				}
				case arrayinitmode: {
					// Only "missing" and "position" are accepted, case-insensitively; any other
					// value leaves ok false and is reported as an unknown command.
					String string = ComputeParser.parseStringArg(tokens2, this.logger);
					if (string.equalsIgnoreCase("missing")) {
						this.arrayInitMode = 1;
						ok = true;
						break;
					}
					if (string.equalsIgnoreCase("position")) {
						this.arrayInitMode = 2;
						ok = true;
					}
					break;
				}
				case arraysortorder: {
					// The referenced variable must already be defined and be an array; a non-array
					// or an unknown name leaves ok false and triggers the unknown-command error.
					if (tokens2.length == 4 && tokens2[1].getType() == 2
							&& tokens2[2].getType() == 8 && tokens2[3].getType() == 2) {
						String arrayStr = tokens2[3].getText();
						QuestionVariable qv = this.findVariable(arrayStr);
						if (qv != null) {
							if (qv.isArray()) {
								String identify = tokens2[1].getText();
								this.checkVariableName(identify);
								this.arraySortStore.add(new ArrayFormatter(identify, (QArray) qv));
								ok = true;
							}
							break;
						}
						if (this.logger.isDebug()) {
							this.logger.error("ArraySortOrder definition " + arrayStr + " not found");
						}
					}
					break;
				}
				case autochangepbar: {
					String a = ComputeParser.parseStringArg(tokens2, this.logger);
					this.autoChangePbar = ComputeParser.parseYesNo(a, this.logger);
					ok = true;
					break;
				}
				case block: {
					// Accepts four tokens, or five when the fifth is of type 2, with types 2, 2, 8
					// and 4 in the first four places. ok is set before the whitelist check, so a
					// whitelisted-out block is not reported as unknown.
					if ((tokens2.length != 4
							&& (tokens2.length != 5 || tokens2[4].getType() != 2))
							|| tokens2[0].getType() != 2 || tokens2[1].getType() != 2
							|| tokens2[2].getType() != 8 || tokens2[3].getType() != 4) {
						break;
					}
					ok = true;
					String identify = tokens2[1].getText();
					this.checkVariableName(identify);
					if (this.logger.isDebug()) {
						Object existing = this.findVariable(identify);
						if (existing == null) {
							existing = this.screensMap.get(identify);
						}
						if (existing == null) {
							existing = this.blockStore.get(identify);
						}
						if (existing != null) {
							this.logger.error("An object named '" + identify + "' already exists");
						}
					}

					Block block = new Block(identify,
							((TokenList) tokens2[3]).toArray(), this, this.blockStore,
							tokenStream, this.surveyContext, this.logger,
							this.elementListAll);
					// The main block is kept aside and added to blockStore only after parsing, so
					// the whitelist never removes it.
					if (identify.equals("main")) {
						this.mainBlock = block;
						break;
					}
					// A block missing from the whitelist is recorded in elementListAll instead of
					// blockStore, so it cannot be found by name later.
					if (this.elementListWhitelist != null
							&& !this.elementListWhitelist.containsBlock(identify)) {
						// remove block due to whitelist
						this.elementListAll.addBlock(identify);
						if (this.logger.isDebug()) {
							this.logger.warning("Block " + identify + " removed due to whitelist");
						}
						break;
					}
					this.blockStore.add(block);
					break;
				}
				case caseinusemsg: {
					this.caseInUseMessage.set(ComputeParser.parseStringArg(tokens2, this.logger), this);
					ok = true;
					break;
				}
				case catiaddressdata: {
					// "begin" while a block is still open logs "Expected end"; "begin" after an
					// earlier "end" logs an override. "end" without an open block logs an error
					// but still closes.
					if (tokens2.length == 2 && tokens2[1].getType() == 2) {
						if (tokens2[1].getText().equals("begin")) {
							if (this.catiAddressFlag != null) {
								String msg = this.catiAddressFlag.booleanValue()
										? "CatiAddressData: Expected end"
										: "CatiAddressData: Overriding definition";
								this.logger.error(msg);
							}
							this.catiAddressFlag = true;
							ok = true;
							break;
						}
						if (tokens2[1].getText().equals("end")) {
							if (this.catiAddressFlag == null
									|| !this.catiAddressFlag.booleanValue()) {
								this.logger.error("CatiAddressData: Missing CatiAddressData begin");
							}
							this.catiAddressFlag = false;
							ok = true;
						}
					}
					break;
				}
				case changelanguageactionblock: {
					// The five global action blocks share one pattern: the last definition wins, a
					// repeat is warned about only in debug mode, and a null parse result leaves ok
					// false.
					if (this.logger.isDebug() && this.changeLanguageAction != null) {
						this.logger.warning("global changeLanguageActionBlock defined multiple times");
					}
					this.changeLanguageAction = ComputeParser.parseArrayRef(tokens2, this);
					if (this.changeLanguageAction != null) {
						ok = true;
					}
					break;
				}
				// Obsolete commands are accepted and otherwise ignored, so old scripts still parse
				// without an unknown-command error.
				case checksum:
				case clearfilteredquestions:
				case computemissingaszero:
				case defaultlanguage:
				case gtcdataexportcondition:
				case gtcreplaceexistingcases:
				case numqdecimalseparators:
				case presetfromlast:
				case writeobserverfiles: {
					if (this.logger.isDebug()) {
						this.logger.warning("Obsolete command. [" + command.name() + "]");
					}
					ok = true;
					break;
				}
				case clearscreenonback: {
					String clearscreen = ComputeParser.parseStringArg(tokens2, this.logger);
					this.clearScreenOnBack = ComputeParser.parseYesNo(clearscreen, this.logger);
					ok = true;
					break;
				}
				case cmplactionblock: {
					if (this.logger.isDebug() && this.cmplAction != null) {
						this.logger.warning("global cmplActionBlock defined multiple times");
					}
					this.cmplAction = ComputeParser.parseArrayRef(tokens2, this);
					if (this.cmplAction != null) {
						ok = true;
					}
					break;
				}
				case completedexitcode: {
					// Needs three tokens with a type-8 token in the middle; the number is read
					// with parseIntOrZero.
					if (tokens2.length == 3 && tokens2[1].getType() == 8) {
						this.completedExitCode = ComputeParser.parseIntOrZero(tokens2[2].getText());
						ok = true;
					}
					break;
				}
				case component: {
					// Registers a labelled text by name; a later generalheader command can replace
					// its value only if the component was defined first.
					if (tokens2.length == 4 && tokens2[1].getType() == 2
							&& tokens2[2].getType() == 8) {
						this.labelStore.add(new LabelledText(tokens2[1].getText(), tokens2[3].getText()));
						ok = true;
					}
					break;
				}
				case compute: {
					// The expression is every token after index 2. Inside an open catiaddressdata
					// block a name such as "zip" must be lowercase and is stored as
					// "cati.address.zip".
					if (tokens2.length > 3 && tokens2[1].getType() == 2
							&& tokens2[2].getType() == 8) {
						String name = tokens2[1].getText();
						if (this.catiAddressFlag != null && this.catiAddressFlag) {
							this.checkLowerVariableName(name);
							name = catiAddressKey(name);
						} else {
							this.checkVariableName(name);
						}
						Token[] filter2 = Token.subArrayAfter(tokens2, 2);
						this.addVariable(new ProxyVariable(name, filter2, this, Variable.VARTYPE.COMPUTE));
						ok = true;
					}
					break;
				}
				case createdefaultsortid: {
					String a2 = ComputeParser.parseStringArg(tokens2, this.logger);
					this.createDefaultSortId = ComputeParser.parseYesNo(a2, this.logger);
					ok = true;
					break;
				}
				case createlabelopenvalidation: {
					String a3 = ComputeParser.parseStringArg(tokens2, this.logger);
					this.createLabelOpenValidation = ComputeParser.parseYesNo(a3, this.logger);
					ok = true;
					break;
				}
				case customsurveyobject: {
					if (tokens2.length == 3) {
						ok = this.loadCustomSurveyObject(ComputeParser.parseStringArg(tokens2, this.logger),
								surveyName, rd);
					}
					break;
				}
				case databaseconnection: {
					// Outer shape must be types 2, 2, 8, 4 and the inner list types 3, 7, 4; the
					// table name must start with a letter and hold only letters, digits and
					// underscores.
					if (!Token.matchesTypes(tokens2, 2, 2, 8, 4)) {
						break;
					}
					ok = true;
					final String databaseConnectionName = tokens2[1].getText();
					this.checkVariableName(databaseConnectionName);
					if (this.databaseConnections.get(databaseConnectionName) != null) {
						this.logger.error("DatabaseConnection " + databaseConnectionName + " already exists!");
						break;
					}

					final Token[] dbParameterTokens = ((TokenList) tokens2[3]).toArray();
					if (!Token.matchesTypes(dbParameterTokens, 3, 7, 4)) {
						this.logger.error("DatabaseConnection " + databaseConnectionName + " with invalid syntax!");
						break;
					}

					final String databaseTableName = dbParameterTokens[0].getText();
					if (!databaseTableName.isEmpty() && databaseTableName.matches("[a-zA-Z][a-zA-Z0-9_]*")) {
						final DatabaseTable db = new DatabaseTable(this, databaseConnectionName, databaseTableName,
								((TokenList) dbParameterTokens[2]).toArray());
						this.databaseConnections.put(databaseConnectionName, db);
						// The table is filed under the number of its connection URL; setUp runs
						// only after the whole script is parsed.
						this.registerDatabaseTable(db.getUrl(), databaseTableName);
						break;
					}
					this.logger.error(String.format("DatabaseConnection %s: Invalid table name '%s'",
							databaseConnectionName, databaseTableName));
					break;
				}
				case datasendcondition: {
					// The condition is every token after the command word, so at least two tokens
					// must follow it.
					if (tokens2.length > 2) {
						this.dataSendCondition = new FilterCondition(Token.subArrayAfter(tokens2, 1));
						ok = true;
					}
					break;
				}
				case datawritecondition: {
					if (tokens2.length > 2) {
						this.dataWriteCondition = new FilterCondition(Token.subArrayAfter(tokens2, 1));
						ok = true;
						dataWriteSet = true;
					}
					break;
				}
				case decimalformat: {
					if (tokens2.length > 3 && tokens2[1].getType() == 2
							&& tokens2[2].getType() == 8 && tokens2[3].getType() == 4) {
						String identify = tokens2[1].getText();
						this.checkVariableName(identify);
						Token[] items = ((TokenList) tokens2[3]).toArray();
						this.addVariable(new DecimalVariable(identify, items, this));
						ok = true;
					}
					break;
				}
				case decimalSeparator: {
					String string = ComputeParser.parseStringArg(tokens2, this.logger);
					// A separator longer or shorter than one character is rejected as an unknown
					// command, and the previous separator stays.
					if (string.length() == 1) {
						this.decimalSeparator = string.charAt(0);
						ok = true;
					}
					break;
				}
				case decisionvar: {
					if (tokens2.length == 4 && tokens2[1].getType() == 2
							&& tokens2[2].getType() == 8 && tokens2[3].getType() == 4) {
						String identify = tokens2[1].getText();
						this.checkVariableName(identify);
						this.addVariable(new ConditionVariable(identify, ((TokenList) tokens2[3]).toArray(), this));
						ok = true;
					}
					break;
				}
				case defaultnomissing: {
					String a = ComputeParser.parseStringArg(tokens2, this.logger);
					this.defaultNoMissing = ComputeParser.parseYesNo(a, this.logger);
					ok = true;
					break;
				}
				case dictfilevar: {
					// The inner list must have three items with a comma in the middle; the third
					// names a variable that must already be defined, or the command counts as
					// unknown.
					if (tokens2.length == 4 && tokens2[2].getType() == 8
							&& tokens2[3].getType() == 4) {
						String identify = tokens2[1].getText();
						this.checkVariableName(identify);
						Token[] items = ((TokenList) tokens2[3]).toArray();
						if (items.length == 3 && items[1].hasText(",")) {
							String itemsStr = items[0].getText();
							QuestionVariable selectedClass = this.findVariable(items[2].getText());
							if (selectedClass != null) {
								this.addVariable(new LazyResourceText(identify, itemsStr, selectedClass,
										this.surveyContext.getSurveyName(), this.surveyContext.getLabelResources(),
										this));
								ok = true;
							}
						}
					}
					break;
				}
				case disableexitonassert: {
					String a4 = ComputeParser.parseStringArg(tokens2, this.logger);
					this.disableExitOnAssert = ComputeParser.parseYesNo(a4, this.logger);
					ok = true;
					break;
				}
				case enablekeyboard: {
					String a5 = ComputeParser.parseStringArg(tokens2, this.logger);
					this.keyboardEnabled = ComputeParser.parseYesNo(a5, this.logger);
					ok = true;
					break;
				}
				case enabletextreplace: {
					String a6 = ComputeParser.parseStringArg(tokens2, this.logger);
					this.textEnabled = ComputeParser.parseYesNo(a6, this.logger);
					ok = true;
					break;
				}
				case endfilter: {
					// Accepts a bare endfilter or one with a type-2 name. The name is checked
					// against the innermost setfilter only in debug mode; an empty stack is never
					// popped, and the command is accepted either way.
					if (tokens2.length != 1
							&& (tokens2.length != 2 || tokens2[1].getType() != 2))
						break;
					if (this.logger.isDebug()) {
						String filterName = tokens2.length == 2 ? tokens2[1].getText() : null;
						if (this.filterStack.isEmpty()) {
							this.logger.error(String.format("endfilter %s without previous setfilter",
									filterName != null ? filterName : ""));
						} else if (!this.filterStack.peek().matches(filterName)) {
							String setFilterName = this.filterStack.peek().getName();
							if (setFilterName == null) {
								setFilterName = "without name";
							}
							this.logger.error(String.format("endfilter %s doesn't fit to setfilter %s",
									filterName != null ? filterName : "", setFilterName));
						}
					}
					if (!this.filterStack.isEmpty()) {
						this.filterStack.pop();
					}
					ok = true;
					break;
				}
				case export: {
					// Applies to lastVariable, so export must directly follow the compute, group
					// or array it marks.
					if (tokens2.length == 1) {
						this.exportCurrentVariable();
						ok = true;
					}
					break;
				}
				case exportmapping: {
					// Both arguments must be of type 3; the mapping is checked and stored by
					// checkExportMapping.
					if (tokens2.length == 3 && tokens2[1].getType() == 3
							&& tokens2[2].getType() == 3) {
						this.checkExportMapping(tokens2[1].getText(), tokens2[2].getText());
						ok = true;
					}
					break;
				}
				case exporttext: {
					this.applyExportText(tokens2);
					ok = true;
					break;
				}
				case exporttitle: {
					this.applyExportTitle(tokens2);
					ok = true;
					break;
				}
				case finishforward: {
					if (this.logger.isDebug() && this.forwardEntities != null) {
						this.logger.error("multiple, overriding definition of FinishForward.");
					}
					// A second FinishForward replaces the first; the debug message is logged even
					// when the new one has invalid syntax.
					if (tokens2.length == 3 && tokens2[1].getType() == 8
							&& tokens2[2].getType() == 6) {
						this.forwardEntities = new ForwardEntityList(((TokenList) tokens2[2]).toArray(), this);
						ok = true;
					}
					break;
				}
				case generalheader: {
					LabelledText lt;
					// Succeeds only when a component of that name already exists in labelStore;
					// otherwise ok stays false.
					if (tokens2.length == 4 && tokens2[1].getType() == 2
							&& tokens2[2].getType() == 8
							&& (lt = (LabelledText) this.labelStore.get(tokens2[1].getText())) != null) {
						lt.setValue(tokens2[3].getText());
						ok = true;
					}
					break;
				}
				case gridopennomissing: {
					String a7 = ComputeParser.parseStringArg(tokens2, this.logger);
					this.gridOpenNoMissing = ComputeParser.parseYesNo(a7, this.logger);
					ok = true;
					break;
				}
				case group: {
					// GroupVariable receives the shared token stream itself, not only this
					// command's tokens.
					String identify = ComputeParser.parseQuestionName(tokens2, this.logger);
					this.checkVariableName(identify);
					this.addVariable(new GroupVariable(identify, tokenStream, this));
					ok = true;
					break;
				}
				case groupingSeparator: {
					String string = ComputeParser.parseStringArg(tokens2, this.logger);
					if (string.length() == 1) {
						this.groupingSeparator = string.charAt(0);
						ok = true;
					}
					break;
				}
				case html: {
					// Without a screen definition the html command is accepted and ignored;
					// otherwise a type-6 argument is handed to parseHtml with the command word.
					if (tokens2.length == 2) {
						if (this.questionFactory == null) {
							ok = true;
							break;
						}
						if (tokens2[1].getType() == 6) {
							this.questionFactory.parseHtml(((TokenList) tokens2[1]).getContent(), cmd, this.logger,
									this);
							ok = true;
						}
					}
					break;
				}
				case idclosedmsg: {
					this.idClosedMessage.set(ComputeParser.parseStringArg(tokens2, this.logger), this);
					ok = true;
					break;
				}
				case ignoreassert: {
					String a8 = ComputeParser.parseStringArg(tokens2, this.logger);
					this.ignoreAssert = ComputeParser.parseYesNo(a8, this.logger);
					ok = true;
					break;
				}
				case ignorefilter: {
					String a9 = ComputeParser.parseStringArg(tokens2, this.logger);
					this.ignoreFilter = ComputeParser.parseYesNo(a9, this.logger);
					ok = true;
					break;
				}
				case ignorenomissing: {
					String a10 = ComputeParser.parseStringArg(tokens2, this.logger);
					this.ignoreNoMissing = ComputeParser.parseYesNo(a10, this.logger);
					ok = true;
					break;
				}
				case initquotainstantly: {
					// Accepted only with no arguments.
					if (tokens2.length == 1) {
						this.initQuotaInstantly = true;
						ok = true;
					}
					break;
				}
				case intrandom: {
					// Needs exactly five tokens; the two bounds are read with parseIntOrZero.
					if (tokens2.length == 5 && tokens2[1].getType() == 2
							&& tokens2[2].getType() == 8) {
						String identify = tokens2[1].getText();
						this.checkVariableName(identify);
						int min = ComputeParser.parseIntOrZero(tokens2[3].getText());
						int max = ComputeParser.parseIntOrZero(tokens2[4].getText());
						this.addVariable(new RangeNumberVariable(identify, min, max, this));
						ok = true;
					}
					break;
				}
				case invalididmsg: {
					this.invalidIdMessage.set(ComputeParser.parseStringArg(tokens2, this.logger), this);
					ok = true;
					break;
				}
				case invalidsinglemsg: {
					this.singleMessageElement.set(ComputeParser.parseStringArg(tokens2, this.logger), this);
					ok = true;
					break;
				}
				case itemmissingtext: {
					this.itemMissingText = ComputeParser.parseStringArg(tokens2, this.logger);
					ok = true;
					break;
				}
				case javalibclass: {
					this.functionName = ComputeParser.parseStringArg(tokens2, this.logger);
					ok = true;
					break;
				}
				case json: {
					this.applyJson(tokens2);
					ok = true;
					break;
				}
				case labelopenerrormessage: {
					this.labelOpenErrorMessage = ComputeParser.parseStringArg(tokens2, this.logger);
					ok = true;
					break;
				}
				case mailbox: {
					// Outer shape as in databaseconnection; the inner list must have either five
					// or seven tokens in the alternating type pattern below.
					if (!Token.matchesTypes(tokens2, 2, 2, 8, 4)) {
						break;
					}
					ok = true;
					final String mailboxName = tokens2[1].getText();
					this.checkVariableName(mailboxName);
					if (this.mailboxes.get(mailboxName) != null) {
						this.logger.error("Mailbox " + mailboxName + " already exists!");
						break;
					}

					final Token[] emailParameterTokens = ((TokenList) tokens2[3]).toArray();
					final String mailInvalidSyntaxMessage = "Mailbox " + mailboxName
							+ " with invalid syntax!";
					if (!Token.matchesTypes(emailParameterTokens, 3, 7, 3, 7, 3)
							&& !Token.matchesTypes(emailParameterTokens, 3, 7, 3, 7, 3, 7, 3)) {
						this.logger.error(mailInvalidSyntaxMessage);
						break;
					}

					String senderAdress = emailParameterTokens[2].getText();
					String userName = emailParameterTokens[4].getText();
					// With five inner tokens, sender and user name come from positions 2 and 4;
					// with seven they come from positions 4 and 6.
					if (emailParameterTokens.length == 7) {
						senderAdress = emailParameterTokens[4].getText();
						userName = emailParameterTokens[6].getText();
					}

					final Mailer mailer = new Mailer(this, mailboxName,
							emailParameterTokens[0].getText(),
							emailParameterTokens[2].getText(), senderAdress, userName);
					this.mailboxes.put(mailboxName, mailer);
					break;
				}
				case maxnumanswers: {
					final String maxText = ComputeParser.parseStringArg(tokens2, this.logger);
					// "default" in any letter case restores the unbounded Integer.MAX_VALUE;
					// minnumanswers below restores 0 the same way.
					this.maxNumAnswers = maxText.equalsIgnoreCase("default")
							? Integer.MAX_VALUE
							: ComputeParser.parseIntSafe(maxText);
					ok = true;
					break;
				}
				case minnumanswers: {
					final String minText = ComputeParser.parseStringArg(tokens2, this.logger);
					this.minNumAnswers = minText.equalsIgnoreCase("default") ? 0
							: ComputeParser.parseIntSafe(minText);
					ok = true;
					break;
				}
				case missingtext: {
					this.missingText = ComputeParser.parseStringArg(tokens2, this.logger);
					ok = true;
					break;
				}
				case missingvalue: {
					// The tokens go through Token.mergeNegatives before the length check, so the
					// expected shape is command, type-8 token, value.
					Token[] merged = Token.mergeNegatives(tokens2);
					if (merged.length == 3 && merged[1].getType() == 8) {
						try {
							this.missingValue = Integer.parseInt(merged[2].getText());
							if (this.logger.isDebug()) {
								this.logger.warning("Obsolete command. [" + command.name()
										+ "] Only used for compatibility reasons");
							}
						} catch (Exception e) {
							if (this.logger.isDebug()) {
								this.logger.error("Allowed range for missingvalue is from -2147483648 to 2147483647");
							}
						}
						// A value outside int range is logged in debug mode but the command is
						// still accepted, and the earlier missingValue stays.
						ok = true;
					}
					break;
				}
				case multiexportlimit: {
					final String multiexportText = ComputeParser.parseStringArg(tokens2, this.logger);
					final int multiexportNum = ComputeParser.parseIntSafe(multiexportText);
					// Zero or a negative number is logged and ignored; the command is still
					// accepted.
					if (multiexportNum <= 0) {
						this.logger.error(String.format("%s (%s)", "Invalid value.", multiexportText));
					} else {
						this.multiExportLimit = multiexportNum;
					}
					ok = true;
					break;
				}
				case multigridq: {
					// Each question command hands its tokens to addQuestion with its QTYPE;
					// passwdq maps to QTYPE.passwordq.
					this.addQuestion(tokens2, QTYPE.multigridq, tokenStream, questionCounts);
					ok = true;
					break;
				}
				case multiq: {
					this.addQuestion(tokens2, QTYPE.multiq, tokenStream, questionCounts);
					ok = true;
					break;
				}
				case multiqtextinsert: {
					if (tokens2.length == 4 && tokens2[1].getType() == 2
							&& tokens2[2].getType() == 8 && tokens2[3].getType() == 4) {
						String identify = tokens2[1].getText();
						this.checkVariableName(identify);
						this.addVariable(new MultiQTextInsertCommand(identify,
								((TokenList) tokens2[3]).toArray(), this));
						ok = true;
					}
					break;
				}
				case noanswerlabel: {
					this.noAnswerLabel = ComputeParser.parseStringArg(tokens2, this.logger);
					ok = true;
					break;
				}
				case numq: {
					this.addQuestion(tokens2, QTYPE.numq, tokenStream, questionCounts);
					ok = true;
					break;
				}
				case opennumformat: {
					// Two accepted shapes: ten tokens, or eleven with an extra all-digit decimal
					// token at index 9. Indexes 3 to 6 are four digit counts, 7 and 8 the numeric
					// bounds, and the last token a type-3 text.
					Token[] merged = Token.mergeNegatives(tokens2);
					if (merged.length == 10) {
						if (merged[1].getType() == 2 && merged[2].getType() == 8
								&& merged[3].getType() == 2 && merged[4].getType() == 2
								&& merged[5].getType() == 2 && merged[6].getType() == 2
								&& merged[7].getType() == 2 && merged[8].getType() == 2
								&& ComputeParser.isDigits(merged[3].getText())
								&& ComputeParser.isDigits(merged[4].getText())
								&& ComputeParser.isDigits(merged[5].getText())
								&& ComputeParser.isDigits(merged[6].getText())
								&& ComputeParser.isNumeric(merged[7].getText())
								&& ComputeParser.isNumeric(merged[8].getText())
								&& merged[9].getType() == 3) {
							String identify = merged[1].getText();
							this.checkVariableName(identify);
							// The four counts are, in order, minimum and maximum digits before the
							// comma and minimum and maximum digits after it, as checkOpenNumFormat
							// reads them.
							int[] elements = new int[4];
							for (int nf = 0; nf < 4; ++nf) {
								elements[nf] = ComputeParser.parseIntOrZero(merged[nf + 3].getText());
							}
							double mn = ComputeParser.parseDouble(merged[7].getText());
							double mx = ComputeParser.parseDouble(merged[8].getText());
							if (this.logger.isDebug()) {
								this.checkOpenNumFormat(identify, elements, mn, mx);
								if (this.openNumFormatStore.contains(identify)) {
									this.logger.error("OpenNumFormat namend " + identify + " already exists");
								}
							}
							this.openNumFormatStore.add(new NumericFormat(identify, elements, mn, mx,
									merged[9].getText(), false, 0.0D, this));
							ok = true;
						}
						break;
					}
					// The eleven-token shape adds the decimal value and passes true to
					// NumericFormat, where the ten-token shape passes false and 0.0.
					if (merged.length == 11 && merged[1].getType() == 2
							&& merged[2].getType() == 8 && merged[3].getType() == 2
							&& merged[4].getType() == 2 && merged[5].getType() == 2
							&& merged[6].getType() == 2 && merged[7].getType() == 2
							&& merged[8].getType() == 2 && merged[9].getType() == 2
							&& ComputeParser.isDigits(merged[3].getText())
							&& ComputeParser.isDigits(merged[4].getText())
							&& ComputeParser.isDigits(merged[5].getText())
							&& ComputeParser.isDigits(merged[6].getText())
							&& ComputeParser.isNumeric(merged[7].getText())
							&& ComputeParser.isNumeric(merged[8].getText())
							&& ComputeParser.isDigits(merged[9].getText())
							&& merged[10].getType() == 3) {
						String identify = merged[1].getText();
						this.checkVariableName(identify);
						int[] elements = new int[4];
						for (int nf = 0; nf < 4; ++nf) {
							elements[nf] = ComputeParser.parseIntOrZero(merged[nf + 3].getText());
						}
						double mn = ComputeParser.parseDouble(merged[7].getText());
						double mx = ComputeParser.parseDouble(merged[8].getText());
						double mDecimal = ComputeParser.parseDouble(merged[9].getText());
						if (this.logger.isDebug()) {
							this.checkOpenNumFormat(identify, elements, mn, mx);
							if (this.openNumFormatStore.contains(identify)) {
								this.logger.error("OpenNumFormat namend " + identify + " already exists");
							}
						}
						this.openNumFormatStore.add(new NumericFormat(identify, elements, mn, mx,
								merged[10].getText(), true, mDecimal, this));
						ok = true;
					}
					break;
				}
				case openq: {
					this.addQuestion(tokens2, QTYPE.openq, tokenStream, questionCounts);
					ok = true;
					break;
				}
				case passwdq: {
					this.addQuestion(tokens2, QTYPE.passwordq, tokenStream, questionCounts);
					ok = true;
					break;
				}
				case pbarmax: {
					if (tokens2.length == 3 && tokens2[1].getType() == 8) {
						this.pBarMax = ComputeParser.parseIntOrZero(tokens2[2].getText());
						if (this.logger.isDebug() && this.pBarMax <= 0) {
							this.logger.error("Invalid pBarMax parameter");
						}
						ok = true;
					}
					break;
				}
				case postedit: {
					if (tokens2.length != 3)
						break;
					// Once any question exists, postedit is accepted but ignored, with an error
					// only in debug mode.
					if (!this.questionsMap.isEmpty()) {
						if (this.logger.isDebug()) {
							this.logger.error("PostEdit: Parameter has to be set before defining Questions.");
						}
						ok = true;
						break;
					}
					try {
						// The third token is lowercased and must name a POSTEDIT constant; an
						// unknown name falls back to none and leaves ok false.
						this.postEditMode = POSTEDIT.valueOf(tokens2[2].getText().toLowerCase());
						ok = true;
					} catch (Exception e) {
						this.postEditMode = POSTEDIT.none;
					}
					if (ok) {
						if (this.postEditSet && this.logger.isDebug()) {
							this.logger.error("PostEdit: Multiple, overriding definitions.");
						}
						this.postEditSet = true;
					}
					break;
				}
				case prequotavar: {
					String[] vars;
					// Needs a single token of the form "a.b"; it is split at the dot into exactly
					// two parts.
					if (tokens2.length == 2 && (vars = tokens2[1].getText().split("\\.")).length == 2) {
						PreQuotaVariable ppv = new PreQuotaVariable(vars[0], vars[1], this);
						this.addVariable(ppv);
						this.preQuotaMap.put(ppv.getName(), ppv);
						ok = true;
					}
					break;
				}
				case quotagroup: {
					String identify = "";
					// Three forms: "name = list" defines a group from the list text, "name begin"
					// opens a group that following quotavar commands join, and "end" closes the
					// open group.
					if (tokens2.length == 3 || tokens2.length == 4) {
						identify = tokens2[1].getText();
						this.checkVariableName(identify);
					}
					if (tokens2.length == 4) {
						if (tokens2[2].getType() == 8 && tokens2[3].getType() == 4) {
							VariableGroup quotaGroup = new VariableGroup(identify, tokens2[3].getText(), this);
							this.groupStore.add(quotaGroup);
							ok = true;
						}
						break;
					}
					if (tokens2.length == 3) {
						if (tokens2[1].getType() == 2 && tokens2[2].getType() == 2
								&& tokens2[2].getText().equals("begin")) {
							VariableGroup quotaGroup = new VariableGroup(identify);
							this.groupStore.add(quotaGroup);
							this.currentQuotaGroup = quotaGroup;
							ok = true;
						}
						break;
					}
					if (tokens2.length == 2 && tokens2[1].getType() == 2
							&& tokens2[1].getText().equals("end") && this.currentQuotaGroup != null) {
						this.currentQuotaGroup = null;
						ok = true;
					}
					break;
				}
				case quotavar: {
					// Accepts more than four tokens, or exactly four when the last is of type 4;
					// shorter commands are unknown.
					if (tokens2.length <= 4 && (tokens2.length != 4 || tokens2[3].getType() != 4)) {
						break;
					}
					QuotaVariable quotaVariable = new QuotaVariable(tokens2, this);
					this.addVariable(quotaVariable);
					this.quotaMap.put(quotaVariable.getName(), quotaVariable);
					ok = true;
					// A quota defined between "quotagroup name begin" and "quotagroup end" is also
					// added to that group.
					if (this.currentQuotaGroup != null) {
						this.currentQuotaGroup.addVariable(quotaVariable);
					}
					// In debug mode the name is checked after the quota is created, and every
					// quota must appear in the survey's quota list loaded before the loop.
					if (this.logger.isDebug()) {
						String quotaName = quotaVariable.getName();
						this.checkVariableName(quotaName);
						QuotaEntity entity = (QuotaEntity) quotaEntities.get(quotaName);
						if (entity == null) {
							this.logger.error("QuotaVar " + quotaName
									+ " definded in script, but missing in quota list");
						}
					}
					break;
				}
				case quotawritecondition: {
					if (tokens2.length > 2) {
						this.quotaWriteCondition = new FilterCondition(Token.subArrayAfter(tokens2, 1));
						ok = true;
						quotaWriteSet = true;
					}
					break;
				}
				case restrictvar: {
					if (tokens2.length == 4 && tokens2[1].getType() == 2
							&& tokens2[2].getType() == 8 && tokens2[3].getType() == 4) {
						String identify = tokens2[1].getText();
						this.checkVariableName(identify);
						this.addVariable(new MatchElement(identify, ((TokenList) tokens2[3]).toArray(), this));
						ok = true;
					}
					break;
				}
				case resumeactionblock: {
					if (this.logger.isDebug() && this.resumeAction != null) {
						this.logger.warning("global resumeActionBlock defined multiple times");
					}
					this.resumeAction = ComputeParser.parseArrayRef(tokens2, this);
					if (this.resumeAction != null) {
						ok = true;
					}
					break;
				}
				case saveip: {
					String a = ComputeParser.parseStringArg(tokens2, this.logger);
					this.saveIpFlag = ComputeParser.parseYesNo(a, this.logger);
					ok = true;
					break;
				}
				case screen: {
					// Needs at least four tokens with a type-8 token at index 2; the screen itself
					// is built by the logger's createScreen.
					if (tokens2.length >= 4 && tokens2[2].getType() == 8) {
						if (this.logger.isDebug()) {
							String identify = tokens2[1].getText();
							Object existing = this.findVariable(identify);
							if (existing == null) {
								existing = this.screensMap.get(identify);
							}
							if (existing == null) {
								existing = this.blockStore.get(identify);
							}
							if (existing != null) {
								this.logger.error("An object named '" + identify + "' already exists");
							}
						}
						String identify = tokens2[1].getText();
						this.checkVariableName(identify);
						QuestionDefinition qd = new QuestionDefinition(identify,
								QTYPE.screen, tokenStream, this, null, false, 2,
								Integer.MAX_VALUE);
						Screen2 screen = this.logger.createScreen(identify, qd, tokens2, this.questionsMap, this, rd,
								this.questionFactory);
						// A screen kept by the whitelist is stored twice: in screensMap and
						// wrapped as a Block in blockStore, so blocks can reach it by name.
						if (this.elementListWhitelist != null
								&& !this.elementListWhitelist.containsScreen(identify)) {
							// remove screen due to whitelist
							this.elementListAll.addScreen(identify);
							if (this.logger.isDebug()) {
								this.logger.warning("Screen " + identify + " removed due to whitelist");
							}
						} else {
							this.screensMap.put(screen.getName(), screen);
							this.blockStore.add(new Block(screen.getName(), screen, this.surveyContext));
						}
						ok = true;
					}
					break;
				}
				case setfilter: {
					// The command is split at its type-8 token and must give exactly two parts:
					// the filter head and the condition tokens.
					List args = Token.splitBy(tokens2, 8);
					if (args.size() != 2) {
						break;
					}
					Token[] tokensf = (Token[]) args.get(0);
					// The head may be the bare command, command plus name, command plus "text"
					// plus a string, or command plus name plus "text" plus a string; for example
					// "setfilter f1" gives name f1 and no text.
					if (tokensf.length == 1
							|| tokensf.length == 2 && tokensf[1].getType() == 2
							|| tokensf.length == 3 && tokensf[1].getType() == 2
									&& tokensf[1].getText().equalsIgnoreCase("text")
									&& tokensf[2].getType() == 3
							|| tokensf.length == 4 && tokensf[1].getType() == 2
									&& tokensf[2].getType() == 2
									&& tokensf[2].getText().equalsIgnoreCase("text")
									&& tokensf[3].getType() == 3) {
						String filterName = null;
						String filterText = null;
						switch (tokensf.length) {
						case 2:
							filterName = tokensf[1].getText();
							break;
						case 3:
							filterText = tokensf[2].getText();
							break;
						case 4:
							filterName = tokensf[1].getText();
							filterText = tokensf[3].getText();
							break;
						default:
							break;
						}
						// The condition tokens are kept in the Filter, and the pushed filter stays
						// current until the matching endfilter.
						this.filterStack.push(new Filter(filterName, filterText, (Token[]) args.get(1)));
						ok = true;
					}
					break;
				}
				case setfilteronly: {
					String a11 = ComputeParser.parseStringArg(tokens2, this.logger);
					this.setFilterOnly = ComputeParser.parseYesNo(a11, this.logger);
					ok = true;
					break;
				}
				case settext: {
					// Expects a type-4 list of three items: variable name, comma, value.
					if (tokens2.length == 2 && tokens2[1].getType() == 4) {
						Token[] items = ((TokenList) tokens2[1]).toArray();
						String identify = items[0].getText();
						String value = items[2].getText();
						// Without a comma in the middle the command is still accepted and nothing
						// is set.
						if (items[1].hasText(",")) {
							TextElement textElement = (TextElement) this.findVariable(identify);
							if (textElement != null) {
								textElement.setValue(value);
							} else if (this.logger.isDebug()) {
								this.logger.error("unknown text variable: " + identify);
							}
						}
						ok = true;
					}
					break;
				}
				case showhelptext: {
					String a12 = ComputeParser.parseStringArg(tokens2, this.logger);
					this.showHelpText = ComputeParser.parseYesNo(a12, this.logger);
					ok = true;
					break;
				}
				case showinterviewerhelptext: {
					String a13 = ComputeParser.parseStringArg(tokens2, this.logger);
					this.showInterviewerHelpText = ComputeParser.parseYesNo(a13, this.logger);
					ok = true;
					break;
				}
				case simpledatabaseconnection: {
					if (!Token.matchesTypes(tokens2, 2, 2, 8, 4)) {
						break;
					}
					ok = true;
					final String databaseConnectionName = tokens2[1].getText();
					this.checkVariableName(databaseConnectionName);
					if (this.simpleDatabaseConnections.get(databaseConnectionName) != null) {
						this.logger.error("SimpleDatabaseConnection " + databaseConnectionName
								+ " already exists!");
						break;
					}

					final SimpleDatabaseConnection db = new SimpleDatabaseConnection(this,
							databaseConnectionName, ((TokenList) tokens2[3]).toArray());
					this.simpleDatabaseConnections.put(databaseConnectionName, db);
					break;
				}
				case singlegridq: {
					this.addQuestion(tokens2, QTYPE.singlegridq, tokenStream, questionCounts);
					ok = true;
					break;
				}
				case singleq: {
					this.addQuestion(tokens2, QTYPE.singleq, tokenStream, questionCounts);
					ok = true;
					break;
				}
				case startactionblock: {
					if (this.logger.isDebug() && this.startAction != null) {
						this.logger.warning("global startActionBlock defined multiple times");
					}
					this.startAction = ComputeParser.parseArrayRef(tokens2, this);
					if (this.startAction != null) {
						ok = true;
					}
					break;
				}
				case surveyclosedmsg: {
					this.surveyClosedElement.set(ComputeParser.parseStringArg(tokens2, this.logger), this);
					ok = true;
					break;
				}
				case textarray: {
					// Needs four tokens with types 2 and 8 at indexes 1 and 2; the fourth is
					// either a type-6 list of texts or the name of an earlier question.
					if (tokens2.length != 4 || tokens2[1].getType() != 2
							|| tokens2[2].getType() != 8)
						break;
					String identify = tokens2[1].getText();
					this.checkVariableName(identify);
					// A duplicate name is logged here, and addVariable then rejects the new array
					// as a duplicate too.
					if (this.findVariable(identify) != null) {
						this.logger.error("duplicate textArray: " + identify);
					}
					if (tokens2[3].getType() == 6) {
						this.addVariable(new TextArrayScreen(identify, ((TokenList) tokens2[3]).toArray(), this));
						ok = true;
						break;
					}
					if (tokens2[3].getType() != 2)
						break;
					AbstractQuestion2 qs = this.questionsMap.get(tokens2[3].getText());
					if (qs == null) {
						if (this.logger.isDebug()) {
							this.logger.error("Question " + tokens2[3].getText() + " not found");
						}
						break;
					}
					// The texts are taken from the question's value labels, one per label, in
					// label order.
					List lvl = ((Question) qs).getLabels().getLabels();
					ContentBase[] texts = new ContentBase[lvl.size()];
					int nt = 0;
					Iterator iterator = lvl.iterator();
					while (iterator.hasNext()) {
						texts[nt] = (ContentBase) ((ValueLabel) iterator.next()).getLabel();
						nt++;
					}
					this.addVariable(new TextArrayScreen(identify, texts, this));
					ok = true;
					break;
				}
				case textelement: {
					String defaultValue = null;
					boolean saved = false;
					// Three forms: name only; name = "default"; name = "default" saved. Any other
					// keyword than "saved" is logged in debug mode but still accepted.
					if (tokens2.length == 2) {
						elementName = tokens2[1].getText();
						ok = true;
					} else if (tokens2.length == 4 && tokens2[2].getType() == 8
							&& tokens2[3].getType() == 3) {
						elementName = tokens2[1].getText();
						defaultValue = tokens2[3].getText();
						ok = true;
					} else if (tokens2.length == 5 && tokens2[2].getType() == 8
							&& tokens2[3].getType() == 3 && tokens2[4].getType() == 2) {
						elementName = tokens2[1].getText();
						defaultValue = tokens2[3].getText();
						String flag = tokens2[4].getText();
						if (flag.equals("saved")) {
							saved = true;
						} else if (this.logger.isDebug()) {
							this.logger.error("invalid keyword '" + tokens2[4].getText() + "' in command " + cmd);
						}
						ok = true;
					}
					if (!ok)
						break;
					// Inside an open catiaddressdata block the name gets the "cati.address."
					// prefix, as in compute.
					if (this.catiAddressFlag != null && this.catiAddressFlag) {
						this.checkLowerVariableName(elementName);
						elementName = catiAddressKey(elementName);
					} else {
						this.checkVariableName(elementName);
					}
					TextElement textElement = new TextElement(elementName, this, saved);
					if (defaultValue != null) {
						textElement.setValue(defaultValue);
					}
					this.addVariable(textElement);
					break;
				}
				case textq: {
					this.addQuestion(tokens2, QTYPE.textq, tokenStream, questionCounts);
					ok = true;
					break;
				}
				case timeoutactionblock: {
					if (this.logger.isDebug() && this.timeoutAction != null) {
						this.logger.warning("global timeoutActionBlock defined multiple times");
					}
					this.timeoutAction = ComputeParser.parseArrayRef(tokens2, this);
					if (this.timeoutAction != null) {
						ok = true;
					}
					break;
				}
				case uploadq: {
					this.addQuestion(tokens2, QTYPE.uploadq, tokenStream, questionCounts);
					ok = true;
					break;
				}
				case vararray: {
					// A second vararray with the same name replaces the first; the duplicate is
					// only logged in debug mode.
					if (tokens2.length == 4 && tokens2[1].getType() == 2
							&& tokens2[2].getType() == 8 && tokens2[3].getType() == 4) {
						String identify = tokens2[1].getText();
						this.checkVariableName(identify);
						if (this.logger.isDebug() && this.varArraysMap.get(identify) != null) {
							this.logger.error("duplicate varArray: " + identify);
						}
						this.varArraysMap.put(identify, new VariableArray(identify,
								((TokenList) tokens2[3]).toArray(), this));
						ok = true;
					}
					break;
				}
				case writerescuedata: {
					String a14 = ComputeParser.parseStringArg(tokens2, this.logger);
					this.writeRescueData = ComputeParser.parseYesNo(a14, this.logger);
					ok = true;
					break;
				}
				case writetimestamp: {
					// Accepted and ignored.
					ok = true;
					break;
				}
				case writeviewingtime: {
					// Needs three tokens, or four when the last is a type-4 screen list, with a
					// type-8 token at index 1.
					if ((tokens2.length != 3
							&& (tokens2.length != 4 || tokens2[3].getType() != 4))
							|| tokens2[1].getType() != 8)
						break;
					// Once any screen exists, the command is accepted but has no effect, with an
					// error only in debug mode.
					if (this.screensMap.size() > 0) {
						if (this.logger.isDebug()) {
							this.logger.error("WriteViewingTime: Parameter has to be set before defining Screens or Blocks.");
						}
						ok = true;
						break;
					}
					try {
						this.viewingTimeMode = VIEWING_TIME.valueOf(tokens2[2].getText().toLowerCase());
						ok = true;
					} catch (Exception e) {
						this.viewingTimeMode = VIEWING_TIME.none;
					}
					this.viewingTimeFiltered = false;
					// The screen list is read only when the mode name was valid; only type-2
					// tokens are taken as screen names.
					if (ok && tokens2.length == 4) {
						this.viewingTimeFiltered = true;
						Token[] children = ((TokenList) tokens2[3]).toArray();
						for (Token child : children) {
							if (child.getType() == 2) {
								if (this.viewingTimeScreens == null) {
									this.viewingTimeScreens = new LinkedList<String>();
								}
								String screenName = child.getText();
								if (!this.viewingTimeScreens.contains(screenName)) {
									this.viewingTimeScreens.add(screenName);
								} else if (this.logger.isDebug()) {
									this.logger.error("WriteViewingTime: Duplicate token in screenlist ["
											+ child.getText() + "]");
								}
							} else if (this.logger.isDebug()) {
								this.logger.error("WriteViewingTime: Invalid token in screenlist ["
										+ child.getText() + "]");
							}
						}
					}
					if (ok) {
						if (this.viewingTimesSet && this.logger.isDebug()) {
							this.logger.error("WriteViewingTime: Multiple, overriding definitions.");
						}
						this.viewingTimesSet = true;
					}
					break;
				}
				default:
					break;
				}
				// A known command whose syntax did not match also lands here, since its case left
				// ok false.
				if (!ok) {
					this.logger.error("Unknown command: " + cmd);
				}
			}

			// Without a main block the constructor stops here, before any variable, text or
			// condition initialization.
			if (this.mainBlock == null) {
				this.logger.error("Block main not found");
				return;
			}
			this.blockStore.add(this.mainBlock);
			// A rescue-data flag forced in the shared GlobalState overrides the script's
			// writerescuedata setting.
			if (GlobalState.isRescueDataForced()) {
				this.writeRescueData = true;
			}
			// Runs after the whole script is read, so variables, texts, arrays and the main block
			// can refer to names defined later in the script.
			for (QuestionVariable qv : this.variablesMap.values()) {
				qv.init();
			}
			this.resolveTexts();
			for (VariableArray array : this.varArraysMap.values()) {
				array.init();
			}
			this.mainBlock.init(this);
			// resolve links to screens/questions
			this.dataWriteCondition.init(this);
			this.quotaWriteCondition.init(this);
			this.dataSendCondition.init(this);
			// Action blocks are prepared only after the main block and conditions are initialized.
			if (this.changeLanguageAction != null) {
				this.changeLanguageAction.prepare(this);
			}
			if (this.startAction != null) {
				this.startAction.prepare(this);
			}
			if (this.cmplAction != null) {
				this.cmplAction.prepare(this);
			}
			if (this.timeoutAction != null) {
				this.timeoutAction.prepare(this);
			}
			if (this.resumeAction != null) {
				this.resumeAction.prepare(this);
			}
			if (this.forwardEntities != null) {
				this.forwardEntities.apply(this);
			}
			if (this.logger.isDebug()) {
				if (!dataWriteSet) {
					this.logger.warning("dataWriteCondition missing in script");
				}
				if (!quotaWriteSet) {
					this.logger.warning("quotaWriteCondition missing in script");
				}
				// Screen names unknown to the main block are logged and removed, so
				// isViewingTimeScreen never matches them.
				if (this.viewingTimeScreens != null) {
					List<String> warnings = new LinkedList<String>();
					for (String screenName : this.viewingTimeScreens) {
						if (this.mainBlock.findQuestion(screenName) == null) {
							warnings.add(screenName);
							this.logger.error("WriteViewingTime: Unknown screen [" + screenName + "]");
						}
					}
					this.viewingTimeScreens.removeAll(warnings);
				}
				if (!this.filterStack.isEmpty()) {
					this.logger.error("missing endfilter statement");
				}
				String[] preload = this.surveyContext.getResources(this.surveySettings)
						.listNamesArray(surveyName);
				// The preload check starts at the second name of the list; each must exist as a
				// script variable.
				if (preload != null && preload.length > 1) {
					for (int varNumber = 1; varNumber < preload.length; ++varNumber) {
						if (this.findVariable(preload[varNumber]) == null) {
							this.logger.error(String.format("%s [%s]", "Preload variable missing in script.",
									preload[varNumber]));
						}
					}
				}
			}
			// Both checks return at once outside debug mode.
			this.checkQuestionCounts(questionCounts);
			this.checkExportNames();
			// With no positive pbarmax, the total is the main block's question count; for example
			// pbarmax 50 sets the total to 50 whatever the count.
			if (this.pBarMax <= 0) {
				this.progressCounter.setTotal(this.mainBlock.countQuestions());
			} else {
				this.progressCounter.setTotal(this.pBarMax);
			}
			// Each quota's getValue is called once here; the results are discarded.
			if (this.initQuotaInstantly) {
				for (QuotaVariable q : this.quotaMap.values()) {
					q.getValue();
				}
			}
			// The IP address is stored only after parsing, so a saveip command anywhere in the
			// script takes effect.
			if (this.saveIpFlag) {
				ipQuestion.setValue(ipAddress);
			}

			// initialize mailboxes
			for (Mailer mailbox : this.mailboxes.values()) {
				// Mailboxes and connections are started only after parsing, so their definitions
				// may appear anywhere in the script.
				mailbox.testConnection();
			}

			// initialize databaseConnections
			for (DatabaseTable databaseTable : this.databaseConnections.values()) {
				databaseTable.setUp();
			}

			for (SimpleDatabaseConnection db : this.simpleDatabaseConnections.values()) {
				db.init();
			}
		} catch (final Exception ex) {
			if (this.logger.isDebug()) {
				this.logger.error(ex.toString());
			}
			ex.printStackTrace();
		}
	}

	/**
	 * Counts how often the main block uses each question; in debug mode an unused question is a
	 * warning and a question used more than once is an error.
	 */
	private void checkQuestionCounts(Map<String, Counter> questionCounts) {
		if (!this.logger.isDebug()) {
			return;
		}
		this.mainBlock.collectValues(questionCounts);
		for (Counter count : questionCounts.values()) {
			if (count.getCount() == 0) {
				this.logger.warning("Question " + count.getName() + " doesn't appear");
				continue;
			}
			if (count.getCount() > 1) {
				this.logger.error("Question " + count.getName() + " appears " + count.getCount() + " times");
			}
		}
	}

	/**
	 * Starts a new interview for this instance; with prepareOnly set, everything but the first
	 * navigation is done and nothing is written.
	 */
	public final void startInterview(PrintWriter writer, RequestParams parameters, DatabaseAccess access,
			RequestParams context, boolean prepareOnly) {
		if (this.mainBlock == null) {
			writer.write(this.logger.formatError("Interview not found (missing block main)."));
			return;
		}
		// Order matters: the request context and shared state are reset, request parameters
		// applied and break count zeroed before questions and blocks are reset and randomized.
		context.init();
		GlobalState.reset();
		this.applyParameters(parameters);
		this.breakCountVariable.setValue(new Value(0.0D));
		for (Screen2 screen : this.screensMap.values()) {
		}
		this.resetQuestions();
		this.mainBlock.reset();
		this.mainBlock.randomize();
		// The start action runs last, after respondent presets, so it sees the preset and
		// parameter values.
		this.executeStartAction();
		if (prepareOnly) {
			return;
		}
		this.mainBlock.navigate(writer, null, true, this.logger, access, context);
	}

	/**
	 * Creates one question of the given type from its command tokens and registers it under its
	 * name; whitelisted-out questions are only recorded in elementListAll.
	 */
	private void addQuestion(Token[] tokens, QTYPE qtype, Resettable tokenStream,
			Map<String, Counter> questionCounts) {
		String name = ComputeParser.parseQuestionName(tokens, this.logger);
		if (this.logger.isDebug()) {
			this.logger.debug("Add Question " + name + "...");
			this.checkVariableName(name);
			Object existing = this.findVariable(name);
			if (existing == null) {
				existing = this.screensMap.get(name);
			}
			if (existing == null) {
				existing = this.blockStore.get(name);
			}
			if (existing != null) {
				this.logger.error("An object named '" + name + "' already exists");
			}
		}
		// defaultNoMissing and multiExportLimit are read now, so those settings affect only
		// questions defined after them.
		QuestionDefinition qd = new QuestionDefinition(name, qtype, tokenStream, this, this.questionFactory,
				this.defaultNoMissing, 1, this.multiExportLimit);
		qd.setSkipped(this.gridOpenNoMissing);
		if (this.elementListWhitelist != null && !this.elementListWhitelist.containsQuestion(name)) {
			this.elementListAll.addQuestion(name);
			if (this.logger.isDebug()) {
				this.logger.warning("Question " + name + " removed due to whitelist");
			}
			return;
		}
		AbstractQuestion2 question = null;
		switch (qtype) {
		case multiq:
			question = new QuestionMulti(qd);
			break;
		case multigridq:
			question = new QuestionMultiGrid(qd);
			break;
		case numq:
			question = new NumQuestion(qd);
			break;
		case openq:
			question = new OpenQuestion(qd);
			break;
		case passwordq:
			question = new OpenTextQuestion(qd);
			break;
		case singleq:
			question = new SingleQuestion(qd);
			break;
		case singlegridq:
			question = new SingleGridQuestion(qd);
			break;
		case textq:
			question = new StemQuestion(qd);
			break;
		case uploadq:
			question = new ListQuestion(qd);
			break;
		default:
			break;
		}
		// On a duplicate name the first question stays and no new counter is made; a null question
		// or name is silently skipped.
		if (question != null && question.getName() != null) {
			if (this.questionsMap.containsKey(question.getName())) {
				this.logger.error("duplicate question name: " + name);
				return;
			}
			questionCounts.put(question.getName(), new Counter(question.getName()));
			this.questionsMap.put(question.getName(), question);
		}
	}

	/**
	 * Unknown names are ignored. A value equal to missingValue is marked missing; for example with
	 * missingvalue -9, a preset "-9" becomes a missing value.
	 */
	public final void presetValues(Map<String, String> values) {
		for (String name : values.keySet()) {
			QuestionVariable variable = this.findVariable(name);
			if (variable != null) {
				variable.setValue(values.get(name));
				Value value = variable.getValue();
				if (this.missingValue != null && value.equalsValue(this.missingValue.intValue())) {
					value.setMissing();
				}
			}
		}
	}

	/**
	 * Returns null when no opennumformat with that name exists.
	 */
	public final NumericFormat getOpenNumFormat(String name) {
		return (NumericFormat) this.openNumFormatStore.get(name);
	}

	/**
	 * Looks up in three steps: an arraysortorder with the full name, then a main-block element
	 * named by the part before the first dot, then a question of that name, whose createAnswer
	 * gets all parts; for "q5.a" the last two steps use "q5".
	 */
	public final TextBlockSource getSortOrder(String name) {
		Token[] parts = Token.split(name, '.');
		TextBlockSource sortOrder;
		AbstractQuestion2 question;
		if ((sortOrder = (TextBlockSource) this.arraySortStore.get(name)) == null
				&& (sortOrder = this.mainBlock.findElement(parts[0].getText())) == null
				&& (question = this.questionsMap.get(parts[0].getText())) != null) {
			sortOrder = question.createAnswer(parts);
		}
		if (sortOrder == null) {
			this.logger.error("sortOrder " + parts[0].getText() + " not found");
		}
		return sortOrder;
	}

	/**
	 * Prepares every question and then every screen for a fresh run; used by startInterview and
	 * restoreCase.
	 */
	private void resetQuestions() {
		for (AbstractQuestion2 question : this.questionsMap.values()) {
			question.prepare();
		}
		for (Screen2 screen : this.screensMap.values()) {
			screen.prepare();
		}
	}

	public final boolean isDisableExitOnAssert() {
		return this.disableExitOnAssert;
	}

	public final boolean isIgnoreAssert() {
		return this.ignoreAssert;
	}

	public final boolean isKeyboardEnabled() {
		return this.keyboardEnabled;
	}

	public final boolean isIgnoreFilter() {
		return this.ignoreFilter;
	}

	public final boolean isIgnoreNoMissing() {
		return this.ignoreNoMissing;
	}

	/**
	 * Writes the variable include file: optional header comments, exported variables, viewing
	 * times, then questions.
	 */
	public final void writeVarInc(VarIncSettings settings, LineBuffer textFile, NameTree labels, String language) {
		// A settings object without a type falls back to LEGACY.
		Ressources.VARINC_TYPE type = settings.getType() == null ? Ressources.VARINC_TYPE.LEGACY
				: settings.getType();
		if (language != null) {
			this.loadLanguage(language);
		}
		if (settings.isWriteComments()) {
			textFile.addLine("// " + Ressources.surveyLabel(this.getSurveyName()));
			textFile.addLine("// " + Ressources.releaseText());
			textFile.addLine("// " + Ressources.producedText());
		}
		textFile.addLine("");
		textFile.addLine("///////////////////////");
		textFile.addLine("// EXPORTED VARS");
		textFile.addLine("");
		List<QuestionVariable> viewingTimes = new LinkedList<QuestionVariable>();
		for (QuestionVariable variable : this.variablesMap.values()) {
			// Only assigned variables are written; those whose name ends in ".duration" are held
			// back and written in the viewing-times section.
			if (variable.isAssigned()) {
				if (variable.name.endsWith(".duration")) {
					viewingTimes.add(variable);
					continue;
				}
				textFile.addAllLines(variable.collectNames(labels));
			}
		}
		textFile.addLine("");
		textFile.addLine("///////////////////////");
		textFile.addLine("// VIEWING TIMES ");
		textFile.addLine("");
		for (QuestionVariable variable : viewingTimes) {
			textFile.addAllLines(variable.collectNames(labels));
		}
		textFile.addLine("");
		textFile.addLine("///////////////////////");
		textFile.addLine("// QUESTIONS");
		textFile.addLine("");
		// LEGACY writes the questions section from all variables; NORMAL writes it from the main
		// block.
		switch (type) {
		case LEGACY:
			ComputeParser.writeCollection(this.variablesMap.values(), textFile, labels);
			return;
		case NORMAL:
			ComputeParser.writeExport(textFile, labels, this.mainBlock);
			break;
		default:
			break;
		}
	}

	public final boolean isDataWriteConditionMet() {
		if (this.dataWriteCondition != null && this.dataWriteCondition.evaluate()) {
			return true;
		}
		return false;
	}

	/**
	 * The stored value is a double; the cast truncates it, so 2.0 gives 2.
	 */
	public final int getBreakCount() {
		return (int) this.breakCountVariable.getValue().value;
	}

	public final void incrementBreakCount() {
		this.breakCountVariable.setValue(new Value(this.breakCountVariable.getValue().value + 1.0D));
	}

	/**
	 * Applies one language file: each line "name text" replaces the text of the content with that
	 * name. A null, empty or unavailable language does nothing.
	 */
	public final void loadLanguage(String language) {
		if (language != null && language.length() > 0) {
			LineBuffer textFile = this.getResources().loadField(this.getSurveyName(), language);
			if (textFile != null && textFile.size() > 0) {
				NameTree texts = new NameTree();
				for (Named content : this.contentList) {
					texts.add(content);
				}
				textFile.rewind();
				while (textFile.hasNext()) {
					String line = textFile.nextLine();
					// Splits at the first blank; a line with no blank or one that starts with a
					// blank is skipped. For example "q1 How old are you?" sets content q1 to "How
					// old are you?".
					int indexOf = line.indexOf(' ');
					if (indexOf > 0) {
						String name = line.substring(0, indexOf);
						String text = line.substring(indexOf + 1);
						ContentBase content = (ContentBase) texts.get(name);
						if (content != null) {
							content.set(text, this);
							content.prepare(this);
						}
					}
				}
				// Added to loadedLanguages and _languages even when it was loaded before, so a
				// language can appear twice.
				this.loadedLanguages.add(language);
				String languages = this.languagesVariable.getRawText();
				if (!languages.isEmpty()) {
					languages = languages.concat(" ");
				}
				this.languagesVariable.setValue(languages + language);
				// The change-language action runs after every successful load.
				if (this.changeLanguageAction != null) {
					this.changeLanguageAction.execute();
				}
			}
		}
	}

	/**
	 * Rebuilds a saved case on a freshly reset interview; every name read from caseData is
	 * expected to exist in the current script, since block and question lookups are used without
	 * null checks.
	 */
	public final void restoreCase(SurveyState caseData, RequestParams parameters) {
		this.resetQuestions();
		this.mainBlock.reset();
		// Variable values come first, with missingValue handling as in presetValues; unknown
		// variable names are skipped.
		for (DataEntity entity : caseData.getVariables()) {
			String name = entity.getName();
			String value = entity.getValue();
			QuestionVariable variable = this.findVariable(name);
			if (variable != null) {
				variable.setValue(value);
				Value numValue = variable.getValue();
				if (this.missingValue != null && numValue.equalsValue(this.missingValue.intValue())) {
					numValue.setMissing();
				}
			}
		}
		// Restores the saved order of each named block.
		Iterator blockStates = caseData.getRoutingIterator();
		while (blockStates.hasNext()) {
			DataEntity entity = (DataEntity) blockStates.next();
			String name = entity.getName();
			String value = entity.getValue();
			this.mainBlock.findBlock(name).setOrder(value);
		}
		// Each saved question entry is handed back to that question's onRender.
		Iterator questionData = caseData.getLabelsIterator();
		while (questionData.hasNext()) {
			DataEntity entity = (DataEntity) questionData.next();
			String name = entity.getName();
			String value = entity.getValue();
			this.questionsMap.get(name).onRender(value, this.logger);
		}
		String path = caseData.getCurrentPath();
		if (!CapiActionHandler.isNullOrEmpty(path)) {
			// The parsed path is a plain token array that the main block replays.
			Token[] pathTokens = Token.parse(path);
			this.mainBlock.goTo(pathTokens);
		}
		// The screen-state string must parse to a single type-4 list. Each entry is plain text, a
		// list with one type-2 token, or a list of a type-10 token then a type-2 token, which
		// gives a negative number such as "-2".
		String screenStates = caseData.getPbar2();
		Token[] tokens = new TokenStream(screenStates, null).nextTokens();
		if (tokens.length == 1 && tokens[0].getType() == 4) {
			Token[] states = ((TokenList) tokens[0]).toArray();
			Iterator<Screen2> screens = this.mainBlock.getQuestions().values().iterator();
			// States are paired with the main block's screens in order and pairing stops at
			// whichever runs out first.
			for (int i = 0; screens.hasNext() && i <= states.length - 1; i++) {
				String state = states[i].getText();
				if (states[i].getType() == 4) {
					Token[] inner = ((TokenList) states[i]).toArray();
					if (inner.length == 1 && inner[0].getType() == 2) {
						state = inner[0].getText();
					}
					if (inner.length == 2 && inner[0].getType() == 10 && inner[1].getType() == 2) {
						state = "-" + inner[1].getText();
					}
				}
				screens.next().setVisitState(ComputeParser.parseIntOrZero(state));
			}
		}
		if (parameters != null) {
			// Only ext21 to ext30 are taken from the request here; they override the restored
			// values.
			for (int i = 21; i < 31; i++) {
				String name = "ext" + i;
				String value = parameters.getParameter(name);
				QuestionVariable variable;
				if (value != null && (variable = this.findVariable(name)) != null) {
					variable.setValue(value);
				}
			}
		}
		// finishRestore runs before GlobalState is reset and before languages are reloaded.
		caseData.finishRestore(this);
		GlobalState.reset();
		// Saved languages are applied again in their saved order, so each runs the change-language
		// action.
		for (String language : caseData.getLrs()) {
			this.loadLanguage(language);
		}
		// Submit counts, shown flags and next-screen jumps are restored last; unknown question
		// names are skipped, but each jump's screen must exist.
		for (String name : caseData.getNumSubmits().keySet()) {
			AbstractQuestion2 question = this.getQuestion(name);
			if (question != null) {
				question.setRepeatCount(caseData.getNumSubmits().get(name));
			}
		}
		for (String name : caseData.getShownQs()) {
			AbstractQuestion2 question = this.getQuestion(name);
			if (question != null) {
				question.setAnswered(true);
			}
		}
		for (NextScreenJump jump : caseData.getNextScreens()) {
			this.getScreen(jump.getScreenName()).setNextScreen(jump.getTarget());
		}
	}

	/**
	 * Nothing is counted unless the quota write condition holds; each quota whose tryIncrement
	 * succeeds is flagged.
	 */
	public final void updateQuotas() {
		if (this.quotaWriteCondition.evaluate()) {
			for (QuotaVariable quota : this.quotaMap.values()) {
				if (quota.tryIncrement()) {
					this.addFlaggedName(quota.getName());
				}
			}
		}
	}

	public final String getInfo() {
		return this.info;
	}

	public final void setInfo(String info) {
		this.info = info;
	}

	public final char getDecimalSeparator() {
		return this.decimalSeparator;
	}

	public final void setDecimalSeparator(char decimalSeparator) {
		this.decimalSeparator = decimalSeparator;
	}

	public final char getGroupingSeparator() {
		return this.groupingSeparator;
	}

	public final void setGroupingSeparator(char groupingSeparator) {
		this.groupingSeparator = groupingSeparator;
	}

	/**
	 * Comes from the host, not from the surveyName given to the constructor.
	 */
	public final String getSurveyName() {
		return this.surveyContext.getSurveyName();
	}

	public final ScreenDefinition getScreenDefinition() {
		return this.questionFactory;
	}

	public final ResourceWrapper getDataSource() {
		return this.dataSource;
	}

	public final Map<String, QuotaVariable> getQuotaMap() {
		return this.quotaMap;
	}

	public final List<String> getLoadedLanguages() {
		return this.loadedLanguages;
	}

	public final HashMap<Integer, List<String>> getTablesByConnection() {
		return this.tablesByConnection;
	}

	/**
	 * Connection keys are numbered from 1 in the order they first appear; a key seen before gets
	 * no new number. The table name is then added to the list under the number of its connection
	 * key, and a table already in that list is not added twice.
	 */
	private void registerDatabaseTable(String connectionKey, String tableName) {
		// For example, registering URL A with t1, URL B with t2 and URL A with t3 gives A number
		// 1, B number 2 and the lists {1: [t1, t3], 2: [t2]}.
		if (!this.connectionKeys.values().contains(connectionKey)) {
			this.connectionCounter++;
			this.connectionKeys.put(this.connectionCounter, connectionKey);
			this.tablesByConnection.put(this.connectionCounter, new LinkedList<String>());
		}
		// This looks up the list under the number stored for connectionKey.
		int index = this.connectionCounter;
		for (Map.Entry<Integer, String> entry : this.connectionKeys.entrySet()) {
			if (connectionKey == null ? entry.getValue() == null : connectionKey.equals(entry.getValue())) {
				index = entry.getKey();
			}
		}
		List<String> tables = this.tablesByConnection.get(index);
		if (!tables.contains(tableName)) {
			tables.add(tableName);
		}
	}

	/**
	 * Returns null for a number that was never handed out; numbers start at 1.
	 */
	public final String getConnectionKey(int index) {
		return this.connectionKeys.get(index);
	}

	public final void addNextScreenJump(NextScreenJump jump) {
		this.nextScreenJumps.add(jump);
	}

	public final void removeNextScreenJump(NextScreenJump jump) {
		this.nextScreenJumps.remove(jump);
	}

	public final LinkedList<NextScreenJump> getNextScreenJumps() {
		return this.nextScreenJumps;
	}

	public final List<String> getFlaggedNames() {
		return this.flaggedNames;
	}

	/**
	 * Assumes the built-in _caseid variable exists.
	 */
	public final String getCaseId() {
		return ((StringQuestion) this.findVariable("_caseid")).getRawText();
	}

	/**
	 * Copies the request parameters ext1 to ext30, "uniquekey" and "idmode" into the matching
	 * built-in variables; a missing parameter leaves the variable unchanged.
	 */
	public final void applyParameters(RequestParams parameters) {
		for (int i = 1; i < 31; i++) {
			String value = parameters.getParameter("ext" + i);
			if (value != null) {
				QuestionVariable variable = this.findVariable("ext" + i);
				if (variable != null) {
					variable.setValue(value);
				}
			}
		}
		String uniqueKey = parameters.getParameter("uniquekey");
		if (uniqueKey != null) {
			this.getVariable("_uniquekey").setValue(uniqueKey);
		}
		String idMode = parameters.getParameter("idmode");
		if (idMode != null) {
			this.getVariable("_idmode").setValue(idMode);
		}
	}

	public final boolean isShowHelpText() {
		return this.showHelpText;
	}

	public final boolean isShowInterviewerHelpText() {
		return this.showInterviewerHelpText;
	}

	public final void executeCmplAction() {
		if (this.cmplAction != null) {
			this.cmplAction.execute();
		}
	}

	/**
	 * Respondent presets are applied before the start action runs.
	 */
	public final void executeStartAction() {
		this.runRespondentIdAction();
		if (this.startAction != null) {
			this.startAction.execute();
		}
	}

	public final void executeResumeAction() {
		if (this.resumeAction != null) {
			this.resumeAction.execute();
		}
	}

	public final String getFunctionName() {
		return this.functionName;
	}

	/**
	 * Only questions reporting isSpecial are included, each as its name and extra text.
	 */
	public final LinkedList<DataEntity> getQuestionData() {
		LinkedList<DataEntity> list = new LinkedList<DataEntity>();
		for (AbstractQuestion2 question : this.questionsMap.values()) {
			if (question.isSpecial()) {
				list.add(new DataEntity(question.getName(), question.getExtraText()));
			}
		}
		return list;
	}

	public final AbstractQuestion2 getQuestion(String name) {
		return this.questionsMap.get(name);
	}

	public final Screen2 getScreen(String name) {
		return this.screensMap.get(name);
	}

	/**
	 * Same as findVariable but logs an error when the name is unknown; both return null then.
	 */
	public final QuestionVariable getVariable(String name) {
		QuestionVariable variable = this.findVariable(name);
		if (variable == null) {
			this.logger.error("unknown variable: " + name);
		}
		return variable;
	}

	public final QuestionVariable findVariable(String name) {
		return this.variablesMap.get(name);
	}

	public final String getSourcePath() {
		return this.sourcePath;
	}

	public final ElementList getElementListWhitelist() {
		return this.elementListWhitelist;
	}

	/**
	 * Each variable's getError receives the current column and, when it returns an entry, its
	 * message is added and its code becomes the next column; the last column plus 10 is written as
	 * __maxcol.
	 */
	public final Colmap createColmap() {
		Colmap colmap = new Colmap();
		int column = 1;
		for (QuestionVariable variable : this.variablesMap.values()) {
			ErrorResult entry = variable.getError(column);
			if (entry != null) {
				colmap.add(entry.message);
				column = entry.code;
			}
		}
		// For example a last column of 57 writes "__maxcol 67"; an unset missingValue is written
		// as "__missing null".
		colmap.add("__maxcol " + (column + 10));
		colmap.add("__missing " + this.missingValue);
		return colmap;
	}

	/**
	 * Writes one "name text" line per exportable content with non-empty name and text, the same
	 * format loadLanguage reads; "Hello\r\nWorld" becomes "Hello World".
	 */
	public final LineBuffer exportTexts() {
		LineBuffer textFile = new LineBuffer();
		for (ContentBase content : this.contentList) {
			if (content.isExportable()) {
				String text = content.getRawText();
				String name = content.getName();
				if (!CapiActionHandler.isNullOrEmpty(name) && !CapiActionHandler.isNullOrEmpty(text)) {
					// line breaks are dropped, carriage returns become blanks
					StringBuilder builder = new StringBuilder();
					int length = text.length();
					for (int i = 0; i < length; i++) {
						char c = text.charAt(i);
						if (c != '\n' && c != '\r') {
							builder.append(c);
						}
						if (c == '\r') {
							builder.append(' ');
						}
					}
					textFile.addLine(name + " " + builder.toString());
				}
			}
		}
		return textFile;
	}

	public final VariableGroup getQuotaGroup(String name) {
		return (VariableGroup) this.groupStore.get(name);
	}

	public final void addVariable(QuestionVariable variable) {
		this.addVariable(variable, false);
	}

	/**
	 * A null variable or name is ignored. A duplicate name is logged and dropped, keeping the
	 * first and leaving lastVariable unchanged; export adds the full name to the export list.
	 */
	public final void addVariable(QuestionVariable variable, boolean export) {
		if (variable == null) {
			return;
		}
		String name = variable.getName();
		if (name == null) {
			return;
		}
		if (this.variablesMap.containsKey(name)) {
			this.logger.error("duplicate variable: " + variable.getName());
			return;
		}
		if (export) {
			this.addExportVarName(variable.getFullName());
		}
		this.variablesMap.put(name, variable);
		this.lastVariable = variable;
	}

	public final ProgressCounter getProgressCounter() {
		return this.progressCounter;
	}

	public final String getProgressText() {
		return this.progressCounter.describe();
	}

	/**
	 * Produces "(state) " for each screen of the main block in order, for example "(1) (0) " with
	 * a trailing blank; restoreCase reads screen states in the same screen order.
	 */
	public final String getScreenStates() {
		StringBuilder builder = new StringBuilder();
		for (Screen2 screen : this.mainBlock.getQuestions().values()) {
			builder.append("(");
			builder.append(screen.getStateString());
			builder.append(") ");
		}
		return builder.toString();
	}

	/**
	 * Null when no FinishForward was defined or none is active.
	 */
	public final ForwardEntity getForward() {
		ForwardEntity forward = null;
		if (this.forwardEntities != null) {
			forward = this.forwardEntities.findActive();
		}
		return forward;
	}

	/**
	 * Resets each screen of the main block; other screens in screensMap are not touched.
	 */
	public final void resetScreens() {
		for (Screen2 screen : this.mainBlock.getQuestions().values()) {
			screen.reset();
		}
	}

	public final VariableArray getVarArray(String name) {
		return this.varArraysMap.get(name);
	}

	/**
	 * Null only if _randomid is missing; the constructor always creates it.
	 */
	public final String getRandomId() {
		QuestionVariable variable = this.findVariable("_randomid");
		if (variable == null) {
			return null;
		}
		return variable.getText();
	}

	public final void updateDuration() {
		this.durationVariable.accumulateTime();
	}

	/**
	 * textEnabled at call time decides between DynamicText and PlainText. Content with a null name
	 * is returned but not tracked, so loadLanguage, exportTexts and resolveTexts never see it.
	 */
	public final ContentBase addTextElement(String name, String text) {
		ContentBase content;
		if (this.textEnabled) {
			content = new DynamicText(name, text, this);
		} else {
			content = new PlainText(name, text);
		}
		if (name != null) {
			this.contentList.add(content);
		}
		return content;
	}

	/**
	 * Called once after parsing, after variables are initialized, so texts can refer to them.
	 */
	private void resolveTexts() {
		for (ContentBase content : this.contentList) {
			content.prepare(this);
		}
	}

	public final RessourceAccess getResources() {
		return this.surveyContext.getLabelResources();
	}

	public final boolean isCreateDefaultSortId() {
		return this.createDefaultSortId;
	}

	public final ActionWrapper getActionBlock(String name) {
		return (ActionWrapper) this.actionBlockStore.get(name);
	}

	/**
	 * Lookup is case-sensitive and returns unknown instead of null for unmatched names.
	 */
	public static SCRIPT_ACTION getActionEnum(String name) {
		SCRIPT_ACTION action = actionMap.get(name);
		if (action == null) {
			return SCRIPT_ACTION.unknown;
		}
		return action;
	}

	/**
	 * Returns unknown for unmatched names, which the constructor's default branch reports as an
	 * unknown command.
	 */
	public static SCRIPT_COMMAND getCommandEnum(String name) {
		SCRIPT_COMMAND command = commandMap.get(name);
		if (command == null) {
			return SCRIPT_COMMAND.unknown;
		}
		return command;
	}

	public final void setSessionId(String sessionId) {
		StringQuestion question = (StringQuestion) this.findVariable("_jsessionid");
		if (question != null) {
			question.setValue(sessionId);
		}
	}

	/**
	 * Instantiates the named class by reflection; it must implement Valued, and its getValue
	 * decides how many _custom variables are created.
	 */
	private boolean loadCustomSurveyObject(String className, String surveyName, RessourceAccess access) {
		boolean loaded = false;
		try {
			this.customObject = (Valued) Class.forName(className).newInstance();
			LineBuffer config = access.loadField(surveyName, "customconfig.txt");
			if (config != null) {
				config.toString();
			}
			// For example a count of 3 creates _custom1, _custom2 and _custom3, with no format and
			// no listener. Any exception returns false, which is reported as an unknown command.
			int count = this.customObject.getValue();
			for (int i = 0; i < count; i++) {
				StringQuestion question = new StringQuestion("_custom" + (i + 1), this);
				question.setFormat(null);
				question.setListener(null);
				this.addVariable(question, false);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loaded;
	}

	public final String getServerName() {
		return this.serverName;
	}

	public final String getPreviousScreen() {
		return this.previousScreenName;
	}

	public final LinkedList<Filter> getFilterStack() {
		return this.filterStack;
	}

	public final CatiSysVariables getCatiSysVariables() {
		return this.catiSysVariables;
	}

	public final void setCatiSysVariables(CatiSysVariables catiSysVariables) {
		this.catiSysVariables = catiSysVariables;
	}

	public final int getCompletedExitCode() {
		return this.completedExitCode;
	}

	public final ElementList getElementListAll() {
		return this.elementListAll;
	}

	public final void executeTimeoutAction() {
		if (this.timeoutAction != null) {
			this.timeoutAction.execute();
		}
	}

	/**
	 * The previous screen changes only when the name differs: setting s2 after s1 records s1, and
	 * setting s2 again keeps s1.
	 */
	public final void setCurrentScreen(String screenName) {
		StringQuestion question = (StringQuestion) this.findVariable("_currentScreen");
		if (question != null) {
			String current = question.getRawText();
			if (!current.equals(screenName)) {
				this.previousScreenName = current;
			}
			question.setValue(screenName);
		}
	}

	/**
	 * No viewing-time mode means no screen; a mode without a screen list means every screen;
	 * otherwise only the listed screens that survived the post-parse check.
	 */
	public final boolean isViewingTimeScreen(String screenName) {
		if (this.viewingTimeMode == VIEWING_TIME.none) {
			return false;
		}
		if (!this.viewingTimeFiltered) {
			return true;
		}
		if (this.viewingTimeScreens == null) {
			return false;
		}
		return this.viewingTimeScreens.contains(screenName);
	}

	public final VIEWING_TIME getViewingTimeMode() {
		return this.viewingTimeMode;
	}

	public final POSTEDIT getPostEditMode() {
		return this.postEditMode;
	}

	public final boolean isClearScreenOnBack() {
		return this.clearScreenOnBack;
	}

	public final String getCurrentScreen() {
		return ((StringQuestion) this.findVariable("_currentScreen")).getRawText();
	}

	/**
	 * Joins the arguments with single blanks, for example ["a", "b"] gives "a b"; null gives an
	 * empty string.
	 */
	public final String getSurveyArgs() {
		if (this.surveyArgs == null) {
			return "";
		}
		String result = "";
		for (int i = 0; i < this.surveyArgs.length; i++) {
			result = result.concat(this.surveyArgs[i]);
			if (i + 1 < this.surveyArgs.length) {
				result = result.concat(" ");
			}
		}
		return result;
	}

	/**
	 * Each of the two finish variables is set to today when present.
	 */
	public final void setFinishTime() {
		DateVariable2 finishTime = (DateVariable2) this.findVariable("_finishtime");
		if (finishTime != null) {
			finishTime.setToday();
		}
		DateVariable finishDate = (DateVariable) this.findVariable("_finishdate");
		if (finishDate != null) {
			finishDate.setToday();
		}
	}

	/**
	 * Checks only in debug mode and only logs; the name is trimmed and must start with a letter
	 * followed by letters, digits or underscores.
	 */
	public final void checkVariableName(String name) {
		if (this.logger.isDebug() && name != null) {
			if (!name.trim().matches("[a-zA-Z][a-zA-Z0-9_]*")) {
				this.logger.error(String.format("%s [%s]",
						"Invalid variable name. A name may contain a-zA-Z0-9_ and has to begin with a-zA-Z.", name));
			}
		}
	}

	/**
	 * Prefix for names defined inside a catiaddressdata block, for example "zip" becomes
	 * "cati.address.zip".
	 */
	private static String catiAddressKey(String name) {
		return "cati.address." + name;
	}

	/**
	 * Like checkVariableName but allows only lowercase letters, digits and underscores, starting
	 * with a lowercase letter.
	 */
	private void checkLowerVariableName(String name) {
		if (this.logger.isDebug() && name != null) {
			if (!name.trim().matches("[a-z][a-z0-9_]*")) {
				this.logger.error(String.format("%s [%s]",
						"Invalid variable name. A name may contain a-zA-Z0-9_ and has to begin with a-zA-Z.", name));
			}
		}
	}

	/**
	 * Compares the lowercased name against the request handler's blacklist and logs regardless of
	 * debug mode.
	 */
	private void checkBlacklist(String name) {
		if (SurveyRequestHandler3.varNameBlacklist.contains(name.toLowerCase())) {
			this.logger.error(String.format("%s [%s]",
					"Name forbidden by blacklist. Use a different name to avoid issues in later workflow.", name));
		}
	}

	/**
	 * Unlike presetValues, unknown names are logged through getVariable and no missing-value check
	 * is made.
	 */
	public final void loadValues(Map<String, String> values) {
		for (String name : values.keySet()) {
			Variable variable = this.getVariable(name);
			if (variable != null) {
				variable.setValue(values.get(name));
			}
		}
	}

	/**
	 * Marks lastVariable for export only when it is a compute, group or array variable: it gets
	 * its default format, is marked assigned and its full name joins the export list.
	 */
	private void exportCurrentVariable() {
		if (this.lastVariable == null) {
			if (this.logger.isDebug()) {
				this.logger.error("export: no variable defined");
			}
			return;
		}
		switch (this.lastVariable.varType) {
		case COMPUTE:
		case GROUP:
		case QARRAY:
			this.lastVariable.setFormat(this.lastVariable.createDefaultFormat());
			this.lastVariable.markAssigned(true);
			this.addExportVarName(this.lastVariable.getFullName());
			return;
		default:
			if (this.logger.isDebug()) {
				this.logger.error("export not allowed at variable " + this.lastVariable.getName());
			}
			return;
		}
	}

	/**
	 * Stores the json text on lastVariable even when it does not parse; parsing with Gson only
	 * decides whether a debug warning is logged.
	 */
	private void applyJson(Token[] tokens) {
		if (this.lastVariable == null) {
			if (this.logger.isDebug()) {
				this.logger.error("json: no variable defined");
			}
			return;
		}
		switch (this.lastVariable.varType) {
		case COMPUTE:
		case GROUP:
		case QARRAY: {
			QuestionDefinition.warnIfOverridden(this.logger, "json", this.lastVariable.getJsonValue());
			String json = ComputeParser.parseStringArg(tokens, this.logger);
			this.lastVariable.setJsonValue(json);
			try {
				// The parse result is discarded; it serves only as a validity check as a JSON
				// object.
				new Gson().fromJson(json, Map.class);
			} catch (Exception e) {
				if (this.logger.isDebug()) {
					this.logger.warning("Invalid Json content: " + json);
				}
			}
			return;
		}
		default:
			if (this.logger.isDebug()) {
				this.logger.error("json not allowed at variable " + this.lastVariable.getName());
			}
			break;
		}
	}

	/**
	 * Same rule as applyJson: only compute, group and array variables take an export text, and a
	 * previous one is reported before being replaced.
	 */
	private void applyExportText(Token[] tokens) {
		if (this.lastVariable == null) {
			if (this.logger.isDebug()) {
				this.logger.error("ExportText: no variable defined");
			}
			return;
		}
		switch (this.lastVariable.varType) {
		case COMPUTE:
		case GROUP:
		case QARRAY: {
			QuestionDefinition.warnIfOverridden(this.logger, "exporttext", this.lastVariable.getExportText());
			String text = ComputeParser.parseStringArg(tokens, this.logger);
			this.lastVariable.setExportText(text);
			return;
		}
		default:
			if (this.logger.isDebug()) {
				this.logger.error("exporttext not allowed at variable " + this.lastVariable.getName());
			}
			return;
		}
	}

	/**
	 * Same rule for the export title.
	 */
	private void applyExportTitle(Token[] tokens) {
		if (this.lastVariable == null) {
			if (this.logger.isDebug()) {
				this.logger.error("ExportTitle: no variable defined");
			}
			return;
		}
		switch (this.lastVariable.varType) {
		case COMPUTE:
		case GROUP:
		case QARRAY: {
			QuestionDefinition.warnIfOverridden(this.logger, "exporttitle", this.lastVariable.getExportTitle());
			String title = ComputeParser.parseStringArg(tokens, this.logger);
			this.lastVariable.setExportTitle(title);
			return;
		}
		default:
			if (this.logger.isDebug()) {
				this.logger.error("exporttitle not allowed at variable " + this.lastVariable.getName());
			}
			return;
		}
	}

	public final String getNoAnswerLabel() {
		return this.noAnswerLabel;
	}

	/**
	 * Each question adds its answers into one shared data object, in question order.
	 */
	public final JDataObject getJsonData() {
		JDataObject object = new JDataObject();
		for (AbstractQuestion2 question : this.questionsMap.values()) {
			question.fillAnswers(object.getData());
		}
		return object;
	}

	/**
	 * Lists every variable, built-in ones included, in definition order, each as name and string
	 * value.
	 */
	public final List<DataEntity> getVariableData() {
		List<DataEntity> list = new LinkedList<DataEntity>();
		for (QuestionVariable variable : this.variablesMap.values()) {
			DataEntity entity = new DataEntity();
			entity.setName(variable.getName());
			entity.setValue(variable.getStringValue());
			list.add(entity);
		}
		return list;
	}

	public final Logger getLogger() {
		return this.logger;
	}

	public final LinkedHashMap<String, AbstractQuestion2> getQuestions() {
		return this.questionsMap;
	}

	public final LinkedHashMap<String, Screen2> getScreens() {
		return this.screensMap;
	}

	/**
	 * The returned collection is a live view of the map.
	 */
	public final Collection<QuestionVariable> getVariables() {
		return this.variablesMap.values();
	}

	public final int getMaxNumAnswers() {
		return this.maxNumAnswers;
	}

	public final int getMinNumAnswers() {
		return this.minNumAnswers;
	}

	public final String getMissingText() {
		return this.missingText;
	}

	public final String getItemMissingText() {
		return this.itemMissingText;
	}

	public final ContentBase getSingleMessageElement() {
		return this.singleMessageElement;
	}

	public final ContentBase getIdClosedMessage() {
		return this.idClosedMessage;
	}

	public final ContentBase getCaseInUseMessage() {
		return this.caseInUseMessage;
	}

	public final ContentBase getInvalidIdMessage() {
		return this.invalidIdMessage;
	}

	public final ContentBase getSurveyClosedElement() {
		return this.surveyClosedElement;
	}

	public final DatabaseTable getDatabaseConnection(String name) {
		return this.databaseConnections.get(name);
	}

	public final Mailer getMailbox(String name) {
		return this.mailboxes.get(name);
	}

	public final SimpleDatabaseConnection getSimpleDatabaseConnection(String name) {
		return this.simpleDatabaseConnections.get(name);
	}

	public final boolean isCreateLabelOpenValidation() {
		return this.createLabelOpenValidation;
	}

	public final String getLabelOpenErrorMessage() {
		return this.labelOpenErrorMessage;
	}

	/**
	 * Debug checks for an opennumformat; checks run in order and only the first failure is logged.
	 * For min 0 and max 9999, maxBefore must be 4 and minBefore must be 1.
	 */
	private void checkOpenNumFormat(String name, int[] elements, double min, double max) {
		int minBefore = elements[0];
		int maxBefore = elements[1];
		int minAfter = elements[2];
		int maxAfter = elements[3];
		if (minBefore <= 0) {
			this.logger.error(String.format("[%s] OpenNumFormat needs at least one digit before comma.", name));
			return;
		}
		if (minBefore > maxBefore) {
			this.logger.error(String.format(
					"[%s] Min digits before comma mustn't be bigger than max digits before comma.", name));
			return;
		}
		if (minAfter > maxAfter) {
			this.logger.error(String.format(
					"[%s] Min digits after comma mustn't be bigger than max digits after comma.", name));
			return;
		}
		if (min > max) {
			this.logger.error(String.format("[%s] Min value mustn't be bigger than max value.", name));
			return;
		}
		// The larger absolute bound is cut to an int and its digit count must equal maxBefore, for
		// example 9999 gives 4.
		double largest = Math.abs(min) > Math.abs(max) ? Math.abs(min) : Math.abs(max);
		if (maxBefore != String.valueOf((int) largest).length()) {
			this.logger.warning(String.format(
					"[%s] max #digits before comma (%d) doesn't fit to possible input (%f)", name,
					Integer.valueOf(maxBefore), Double.valueOf(largest)));
			return;
		}
		double smallest = Math.abs(min) < Math.abs(max) ? Math.abs(min) : Math.abs(max);
		// When the bounds have different signs, minBefore may be at most the digit count of the
		// smaller absolute bound rounded to a whole number; for -50 and 200 that is 2. Otherwise
		// it must equal that count.
		if ((min < 0.0D) != (max < 0.0D)) {
			if (minBefore > String.format("%.0f", Double.valueOf(smallest)).length()) {
				this.logger.warning(String.format(
						"[%s] min #digits before comma (%d) doesn't fit to possible input (%f)", name,
						Integer.valueOf(minBefore), Double.valueOf(smallest)));
				return;
			}
		} else if (minBefore != String.format("%.0f", Double.valueOf(smallest)).length()) {
			this.logger.warning(String.format(
					"[%s] min #digits before comma (%d) doesn't fit to possible input (%f)", name,
					Integer.valueOf(minBefore), Double.valueOf(smallest)));
			return;
		}
	}

	public final boolean isWriteRescueData() {
		return this.writeRescueData;
	}

	public final Integer getCaseNumber() {
		return this.caseNumber;
	}

	public final void setCaseNumber(Integer caseNumber) {
		this.caseNumber = caseNumber;
	}

	public final boolean isSetFilterOnly() {
		return this.setFilterOnly;
	}

	public final boolean isAutoChangePbar() {
		return this.autoChangePbar;
	}

	public final SurveySettings getSurveySettings() {
		return this.surveySettings;
	}

	/**
	 * Empty source or target is ignored. The target is blacklist-checked and may also contain
	 * umlauts, ß and dots; the first mapping for a source wins.
	 */
	private void checkExportMapping(String source, String target) {
		if (!CapiActionHandler.isNullOrEmpty(source) && !CapiActionHandler.isNullOrEmpty(target)) {
			this.checkBlacklist(target);
			if (this.logger.isDebug() && target != null
					&& !target.trim().matches("[a-zA-Z][a-zA-Z0-9\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df_\\.]*")) {
				this.logger.error(String.format("%s [%s]",
						"Invalid variable name. A name may contain a-zA-Z0-9_ and has to begin with a-zA-Z.", target));
			}
			if (this.exportMappings.containsKey(source)) {
				if (this.logger.isDebug()) {
					this.logger.error(String.format("%s [%s]", "Several overriding export mappings", source));
				}
				return;
			}
			this.exportMappings.put(source, target);
		}
	}

	/**
	 * Empty names are ignored and a repeated name is dropped, with an error only in debug mode.
	 */
	public final void addExportVarName(String name) {
		if (CapiActionHandler.isNullOrEmpty(name)) {
			return;
		}
		if (this.exportVarNames.contains(name)) {
			if (this.logger.isDebug()) {
				this.logger.error(String.format("%s [%s]", "Several overriding export variable names", name));
			}
			return;
		}
		this.exportVarNames.add(name);
	}

	/**
	 * Debug-only check that the export names stay unique after mapping; unmapped names and mapping
	 * targets are gathered into one set.
	 */
	private void checkExportNames() {
		if (!this.logger.isDebug()) {
			return;
		}
		Set<String> names = new HashSet<String>();
		for (String name : this.exportVarNames) {
			if (!this.exportMappings.containsKey(name)) {
				this.checkBlacklist(name);
				names.add(name);
			}
		}
		// A mapping whose source is not exported only warns. A target that equals another export
		// name is an error: with exports a and b and mapping a to b, b is already in the set.
		for (String source : this.exportMappings.keySet()) {
			String target = this.exportMappings.get(source);
			if (!this.exportVarNames.contains(source)) {
				this.logger.warning(String.format("%s [%s -> %s]", "No variable to map in export", source, target));
				continue;
			}
			if (!names.contains(target)) {
				this.checkBlacklist(target);
				names.add(target);
				continue;
			}
			this.logger.error(String.format("%s [%s -> %s]", "Mapping target already exists in export", source,
					target));
		}
	}

	public final Map<String, String> getExportMappings() {
		return this.exportMappings;
	}

	/**
	 * Returns the mapped target, or the name itself when there is no mapping.
	 */
	public final String getExportName(String name) {
		if (!this.exportMappings.containsKey(name)) {
			return name;
		}
		return this.exportMappings.get(name);
	}

	/**
	 * Duplicates are kept; removeFlaggedName below removes only the first match.
	 */
	public final void addFlaggedName(String name) {
		this.flaggedNames.add(name);
	}

	public final void removeFlaggedName(String name) {
		this.flaggedNames.remove(name);
	}

	/**
	 * @return the screen or block the next navigation jumps to, or null
	 */
	public final String getFileName() {
		return this.fileName;
	}

	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * The presets stored for the current _respid are applied again, as when the interview started.
	 */
	public final void runRespondentIdAction() {
		// Assumes the built-in _respid variable exists; its text is the key for the presets.
		StringQuestion respId = (StringQuestion) this.getVariable("_respid");
		Map presets = this.surveyContext.getResources(this.surveySettings).getAttributes(this.getSurveyName(), respId.getText());
		// An empty attribute map leaves all variables unchanged; otherwise the presets go through
		// presetValues, including missing-value handling.
		if (!presets.isEmpty()) {
			this.presetValues(presets);
		}
	}
}
