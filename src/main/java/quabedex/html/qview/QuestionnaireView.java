/*
 * Builds and drives one web interview session as its SurveyHost. The constructors create the
 * script's form and hand it, with an HtmlSurveyState template parser, to a SurveyInterview engine;
 * the engine then calls back into this view for resources, IDs and the current screen key.
 * loadState, render and the renderCurrent/renderAlternate/renderScreenResults methods move a case
 * through its screens, while printReport closes it by setting the _finished and _resume variables,
 * saving state, logging, drawing a finish screen and forgetting the case. The static helpers build
 * the HTML strings used for question cells, CSS class lists, text inputs and table rows.
 */
package quabedex.html.qview;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.translation.controller.DatabaseAccess;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.AsciiDataConverter;
import quabedex.base.AbstractQuestion2;
import quabedex.base.BuildFlags;
import quabedex.base.Colmap;
import quabedex.base.Expression;
import quabedex.base.ListQuestion;
import quabedex.base.Logger;
import quabedex.base.LineBuffer;
import quabedex.base.MediaEntry;
import quabedex.base.NumQuestion;
import quabedex.base.OpenQuestion;
import quabedex.base.OpenTextQuestion;
import quabedex.base.QuestionMulti;
import quabedex.base.QuestionMultiGrid;
import quabedex.base.QuestionVariable;
import quabedex.base.QuotaEntity;
import quabedex.base.QuotaVariable;
import quabedex.base.RequestParams;
import quabedex.base.Resettable;
import quabedex.base.ResourceWrapper;
import quabedex.base.RessourceAccess;
import quabedex.base.Record;
import quabedex.base.Screen2;
import quabedex.base.ScreenDefinition;
import quabedex.base.SingleGridQuestion;
import quabedex.base.SingleQuestion;
import quabedex.base.StemQuestion;
import quabedex.base.SurveyElement;
import quabedex.base.SurveyHost;
import quabedex.base.SurveyInterview;
import quabedex.base.SurveyState;
import quabedex.base.TimeStamp;
import quabedex.base.EntityMap;
import quabedex.base.Value;
import quabedex.base.Variable;
import quabedex.base.VarIncSettings;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.export.JsonQuestionnaire;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.CheckResult;
import quabedex.html.qview.HTMLTools.CSSClass;
import quabedex.html.qview.HTMLTools.HTMLTag;
import quabedex.html.server.SurveyRequestHandler3;

public class QuestionnaireView implements SurveyHost {

	private String serverName;
	private String scriptName;
	private String respId;
	private String caseId;

	/**
	 * Left null when the form cannot be created, together with engine and templateParser, so every
	 * rendering and reporting method needs a successfully parsed form.
	 */
	private SurveyRequestHandler3 server;
	
	/**
	 * Key of the screen being shown; it is set by loadState and by log, and it is read by every
	 * render method and by the state snapshot.
	 */
	private String screenKey;
	private SurveyInterview engine;

	/**
	 * Start stamp of the case, and below it the stamp of the latest activity; createState writes
	 * them as the start and end dates. They begin as the same object.
	 */
	private TimeStamp savedData;
	private TimeStamp sessionData;
	private String resumeKey;
	private long startTime;

	private Logger logger;
	private ResourceWrapper questionnaire;

	private boolean readOnly;

	private HtmlSurveyState templateParser;

	public QuestionnaireView(SurveyRequestHandler3 server, String serverName, ResourceWrapper questionnaire, String scriptName, String respId, String caseId, String userAgent, String ipAddress, String jsessionId, String[] defines, String whitelist) {
		this(server, server.getLogger(), serverName, questionnaire, scriptName, respId, caseId, userAgent, ipAddress, jsessionId, defines, whitelist);
	}
	
	public QuestionnaireView(SurveyRequestHandler3 server, Logger logger, String serverName, ResourceWrapper questionnaire, String scriptName, String respId, String caseId, String userAgent, String ipAddress, String jsessionId, String[] defines, String whitelist) {
		this.serverName = serverName;
		// The form is built before initialize, so a script that fails to parse is detected there
		// and only logged.
		Resettable form = server.getResourceAccess().createForm(scriptName, logger, defines);
		initialize(server, logger, questionnaire, scriptName, respId, caseId, userAgent, ipAddress, form, jsessionId, defines, whitelist);	
	}

	private void initialize(SurveyRequestHandler3 server, Logger logger, ResourceWrapper questionnaire, String scriptName, String respId, String caseId, String userAgent, String ipAddress, Resettable form, String jsessionId, String[] defines, String whitelist) {
		this.logger = logger;
		if (form == null) {
			this.logger.error("fatal skript parsing error");
		} else {
			this.server = server;
			this.scriptName = scriptName;
			savedData = new TimeStamp();
			// sessionData starts as the same stamp as savedData; later requests replace it with a
			// fresh TimeStamp.
			sessionData = savedData;
			this.questionnaire = questionnaire;
			this.caseId = caseId;
			this.respId = respId;
			RessourceAccess resourceAccess = this.server.getResourceAccess();
			TemplateSections codeTemplate = new TemplateSections(resourceAccess.loadField(this.scriptName, "template.html"));
			LinkedList msgDefines = resourceAccess.listEntities(scriptName);
			templateParser = new HtmlSurveyState(msgDefines);
			templateParser.setTemplate(codeTemplate);
			// The engine gets this view as its host, so engine callbacks such as log and getRespId
			// reach the fields set above.
			engine = new SurveyInterview(this, templateParser, defines, whitelist, this.questionnaire, this.scriptName, this.respId, this.caseId, jsessionId, form, this.server.getServerName(), userAgent, ipAddress, this.logger);
		}
		// The check needs the engine, so it runs only when a form was parsed. Quotas defined for
		// the script but absent from the engine's quota map are reported as warnings; removal
		// relies on QuotaEntity equality matching by name.
		if (form != null && this.logger.isEnabled()) {
			List<QuotaEntity> quotasFromScript = this.server.getResourceAccess().listAllQuotas(scriptName);
			for (QuotaVariable quota : engine.getQuotaMap().values()) {
				quotasFromScript.remove(new QuotaEntity(quota.getName(), 0, 0, "", ""));
			}
			for (QuotaEntity quotaEntity : quotasFromScript) {
				this.logger.warning(String.format("%s [%s]", "Quota missing in script", quotaEntity.getName()));
			}
		}
	}

	public final void render(PrintWriter out, EntityMap entitySets, DatabaseAccess dbAccess, RequestParams requestParams, boolean firstRendering) {
		// Each request refreshes the activity stamp before the engine runs; any exception is
		// written to the page as a formatted error instead of being thrown.
		sessionData = new TimeStamp();
		try {
			engine.startInterview(out, requestParams, dbAccess, requestParams, firstRendering);
		} catch (Exception ex) {
			out.println(logger.formatError("ERROR - exception occured: " + ex.getMessage()));
		}
	}
	
	public final void loadState(SurveyState state, EntityMap containerSet) {
		loadState(state, containerSet, false);
	}

	/**
	 * Restores a saved case into the engine and copies its IDs, start date and current screen.
	 */
	public final void loadState(SurveyState state, EntityMap containerSet, boolean finished) {
		engine.restoreCase(state, containerSet.getSource());
		caseId = state.getId();
		respId = state.getRespId();
		savedData = new TimeStamp(state.getStartDate());
		screenKey = state.getCurrent();
		sessionData = new TimeStamp();
		// Only an editable, unfinished case is registered again with the resource access.
		if (!readOnly && !finished) {
			server.getResourceAccess().registerEntry(scriptName, new Record(respId, caseId, 3, 0, null));
		}
		// For a finished case the stored end date replaces the fresh activity stamp, and the save
		// date becomes the resume key.
		if (finished) {
			sessionData = new TimeStamp(state.getEndDate());
			resumeKey = state.getSaveDate();
		}
	}
	
	public final ScreenDefinition getTemplateParser() {
		return templateParser;
	}
	
	public final void renderCurrent(PrintWriter out, EntityMap containerSet, DatabaseAccess dbAccess, RequestParams requestParams) {
		sessionData = new TimeStamp();
		// Screens are reset before lookup, so the screen is redrawn from the engine's current
		// data; screenKey must name a screen in the engine's map.
		engine.resetScreens();
		Screen2 screen = engine.getScreens().get(screenKey);
		screen.writeResponse(out, containerSet, dbAccess, requestParams);
	}

	public final void renderAlternate(PrintWriter out, EntityMap containerSet, DatabaseAccess dbAccess, RequestParams requestParams) {
		sessionData = new TimeStamp();
		engine.resetScreens();
		Screen2 screen = engine.getScreens().get(screenKey);
		screen.finishWrite(out, containerSet, dbAccess, requestParams);
	}

	public final void renderScreenResults(PrintWriter out, DatabaseAccess dbAccess, RequestParams requestParams) {
		Screen2 screen = engine.getScreens().get(screenKey);
		// Finds the block for the current screen in the engine's main block and lets it navigate
		// with the submitted answers.
		engine.mainBlock.findBlock(screenKey).navigate(out, screen, true, logger, dbAccess, requestParams);
	}
	
	@Override
	public final void log(String message) {
		// The engine's log callback is used to report the current screen, so the message becomes
		// screenKey.
		screenKey = message;
	}

	private boolean isServerResumable() {
		// True when the build is not a demo licence, or when the server reports itself finished.
		return !(BuildFlags.isLicenseDemo()) || server.isFinished();
	}

	@Override
	public final void printReport(boolean finished, CheckResult msgfile, boolean kill, boolean timedOut, boolean callback, boolean discard, PrintWriter out) {
		engine.setFinishTime();
		// The final code comes from the message file when it carries one; otherwise a finished
		// case takes the engine's completed exit code, and an unfinished one keeps 0. Example:
		// finished with no message code and exit code 2 gives code 2.
		int code = 0;
		boolean codeset = false;
		if (msgfile != null && msgfile.hasCode()) {
			codeset = true;
			code = msgfile.mode;
		}
		int quota = engine.getCompletedExitCode();
		if (finished && !codeset) {
			code = quota;
		}
		QuestionVariable finishedVar = engine.getVariable("_finished");
		QuestionVariable resumeVar = engine.getVariable("_resume");
		// _resume is 0 for a finished case and 1 otherwise, and _finished holds the chosen code.
		resumeVar.setValue(new Value(finished ? 0 : 1));
		finishedVar.setValue(new Value(code));
		if (kill) {
			engine.executeCmplAction();
		}
		if (timedOut) {
			engine.executeTimeoutAction();
		}
		// Math.round before the int cast turns a stored double such as 0.9999 into 1 rather than
		// 0; the case counts as completed whenever _resume is anything but 1, and the timeout
		// or completed action above may already have changed it from the value set above.
		boolean completed = (int) Math.round(resumeVar.getValue().value) != 1;
		if (!readOnly) {
			if (finished) {
				// Quotas are updated only for a finished case and only when the view is not
				// read-only.
				engine.updateQuotas();
			}
			if (isServerResumable()) {
				SurveyState currentState = createState(completed);
				// A finished case whose data-write condition is not met is saved into the survey's
				// nodata folder; every other state is saved with the survey's data.
				boolean createIfNeeded = !engine.isDataWriteConditionMet() && completed;
				server.getResourceAccess().setSurveyEnabled(currentState, createIfNeeded);
			}
			// A discarded report, as written by reset, skips the option update, the status log,
			// forgetting the case and usage accounting.
			if (!discard) {
				server.getResourceAccessForSurvey(engine).setOption(scriptName, respId, completed);
				// The rounded value of _finished is read back after the actions above, so it may
				// differ from code.
				int condition = (int) Math.round(finishedVar.getValue().value);
				if (completed) {
					// Completed cases go to logSurveyStatus and unfinished ones to
					// logSurveyResult.
					server.logSurveyStatus(scriptName, caseId, respId, condition, screenKey);
				} else {
					server.logSurveyResult(scriptName, caseId, respId, condition, screenKey);
				}
			}
		}
		if (callback) {
			// A finish screen named by the template is preferred; without one, a plain screen is
			// built from the script's finished.msg field.
			Screen2 finishScreen = null;
			String finishKey;
			if ((finishKey = ((HtmlSurveyState) engine.getScreenDefinition()).getFinishScreen()) != null) {
				finishScreen = engine.getScreens().get(finishKey);
			}
			if (finishScreen != null) {
				finishScreen.render(out, msgfile, SCREENRENDERREASON.finished, code);
			}
			if (finishScreen == null) {
				RessourceAccess ressource = server.getResourceAccess();
				LineBuffer msg = ressource.loadField(scriptName, "finished.msg");
				HtmlScreen screen = new HtmlScreen(null, engine);
				// The message text is registered as the text element _finishedmsg and evaluated,
				// so expressions in it are resolved before writing.
				Expression clause = engine.addTextElement("_finishedmsg", msg != null ? msg.toString() : "");
				clause.evaluate();
				String footerText = "";
				if (msgfile != null) {
					// Footer text joins the message entries found by findEntries(4, null) with
					// <br> between them, none after the last; entries "A" and "B" give "A<br>B".
					List<MediaEntry> m = msgfile.findEntries(4, null);
					for (Iterator<MediaEntry> it = m.iterator(); it.hasNext();) {
						MediaEntry entry = (MediaEntry) it.next();
						footerText += entry.text;
						if (it.hasNext()) {
							footerText += "<br>";
						}
					}
				}
				logger.writeScreen(screen, out, clause.toString(), footerText, scriptName, engine.getForward(), code);
			}
		}
		if (!discard) {
			server.forgetCase(this);
			// Usage is recorded only for an editable case when a server name was given, using the
			// engine's _duration value.
			if (!readOnly && (!CapiActionHandler.isNullOrEmpty(serverName))) {
				double duration = engine.getVariable("_duration").getValue().value;
				server.addUsage(serverName, scriptName, caseId, duration, completed);
			}
		}
	}

	@Override
	public final void reset() {
		if (isServerResumable()) {
			try {
				// Writes an unfinished, discarded report with no callback; out may be null because
				// nothing is rendered when callback is false. Exceptions are printed rather than
				// passed on.
				printReport(false, null, false, false, false, true, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void changeLanguage(String language, PrintWriter out) {
		// The language is loaded before the screen is drawn again, and the viewing time is
		// recorded before the re-render.
		engine.loadLanguage(language);
		Screen2 screen = engine.getScreens().get(screenKey);
		screen.recordViewingTime();
		screen.render(out, null, SCREENRENDERREASON.changelanguage, null);
	}

	@Override
	public final String getRespId() {
		return respId;
	}

	@Override
	public final String getSurveyName() {
		return scriptName;
	}

	public final void setCaseId(String caseId) {
		this.caseId = caseId;
	}
	
	@Override
	public final SurveyInterview getRuntime() {
		return engine;
	}
	
	public final void startSession(String jSessionId) {
		// Session start in milliseconds since the epoch, readable through getStartTime.
		startTime = System.currentTimeMillis();
		engine.setSessionId(jSessionId);
	}

	public final long getStartTime() {
		return startTime;
	}

	public final SurveyState createState(boolean completed) {
		String start = savedData.toString();
		String end = sessionData.toString();
		// The snapshot carries the current screen, the start and activity stamps, the break count
		// and the completed flag.
		SurveyState state = new SurveyState(engine, screenKey, start, end, respId, engine.getBreakCount(), completed);
		return state;
	}

	@Override
	public final RessourceAccess getLabelResources() {
		return server.getResourceAccess();
	}

	@Override
	public final RessourceAccess getDataResources() {
		return server.getResourceAccessForSurvey(engine);
	}

	@Override
	public final RessourceAccess getResources(SurveySettings sessionSettings) {
		return server.getResourceAccessForSettings(sessionSettings);
	}

	public final LineBuffer loadVariables(VarIncSettings incVars) {
		LineBuffer varData = new LineBuffer();
		// With no other data for the script the engine is not asked, and an empty buffer is
		// returned.
		LineBuffer scriptdata = server.getResourceAccess().loadOther(scriptName);
		String labelDataName = incVars.getLanguageRessourceFile();
		if (scriptdata != null) {
			AsciiDataConverter s = new AsciiDataConverter(server.getResourceAccess(), scriptdata);
			engine.writeVarInc(incVars, varData, s.getCommands(), labelDataName);
		}
		return varData;
	}

	public final JsonQuestionnaire toJson(List<String> alreadVisited, boolean system) {
		return new JsonQuestionnaire(engine, alreadVisited, true, system);
	}

	public final Colmap getColumnMap() {
		return engine.createColmap();
	}

	public final LineBuffer getVariables() {
		return engine.exportTexts();
	}

	/**
	 * A timeout records the current screen's viewing time, if any, and then writes a non-finished
	 * report with the timed-out flag, which runs the timeout action once.
	 */
	public final void reloadPage() {
		Screen2 screen = engine.getScreen(screenKey);
		if (screen != null) {
			screen.recordViewingTime();
		}
		// Unlike reset, this report is not discarded, so the case is logged, forgotten and
		// counted.
		printReport(false, null, false, true, false, false, null);
	}
	
	/**
	 * Re-runs the current screen's initialisation; an unknown screen key does nothing.
	 */
	public final void resetPage() {
		Screen2 screen = engine.getScreen(screenKey);
		if (screen != null) {
			screen.onInit();
		}
	}

	@Override
	public final String getLanguage() {
		return server.getScriptPath();
	}

	/**
	 * The survey's folder in the survey directory, where the script's data files are read from.
	 */
	@Override
	public final String getDataDirectory() {
		return getDataResources().getVersion() + "/" + scriptName;
	}

	public final TimeStamp getSavedData() {
		return savedData;
	}

	public final TimeStamp getSessionData() {
		return sessionData;
	}

	@Override
	public final String getCaseId() {
		return caseId;
	}

	public final String getScreenKey() {
		return screenKey;
	}

	public final void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public final String getResumeKey() {
		return resumeKey;
	}

	public static String tagName(HTMLTag element) {
		String tag = null;
		// Only SPAN and DIV have a tag name; any other tag gives null.
		switch (element) {
		case SPAN:
			tag = "span";
			break;
		case DIV:
			tag = "div";
			break;
		}
		return tag;
	}
	
	private static String cssClassName(CSSClass element) {
		String clazz = null;
		// Every listed constant maps to its lowercased name, as the default does for the rest;
		// QLABELOPEN, for example, gives "qlabelopen".
		switch (element) {
		case TEXTQ: clazz = "textq"; break;
		case OPENQ: clazz = "openq"; break;
		case NUMQ: clazz = "numq"; break;
		case PASSWDQ: clazz = "passwdq"; break;
		case SINGLEQ: clazz = "singleq"; break;
		case MULTIQ: clazz = "multiq"; break;
		case SINGLEGRIDQ: clazz = "singlegridq"; break;
		case MULTIGRIDQ: clazz = "multigridq"; break;
		case SLIDERQ: clazz = "sliderq"; break;
		case UPLOADQ: clazz = "uploadq"; break;
		default:  clazz = element.name().toLowerCase(); break;
		}
		return clazz;
	}
	
	/**
	 * Joins class names with single spaces and trims the trailing one; (SINGLEQ, NUMQ) gives
	 * "singleq numq", and null or no elements give "".
	 */
	public static String cssClassesToString(CSSClass... elements) {
		String classes = "";
		if (elements != null) {
			for (CSSClass element : elements) {
				classes = classes.concat(cssClassName(element) + " ");
			}
		}
		return classes.trim();
	}
	
	public static String cellWithAttributes(Map<String, String> attributes, String content, String tdStyle, CSSClass... elements) {
		// A non-empty tdStyle gets a trailing space so it separates from the generated class
		// names; "x" with SINGLEQ gives class="x singleq".
		tdStyle = tdStyle == null || tdStyle.length() == 0 ? "" : tdStyle + " ";
		String attrs = "";
		// Attributes appear in the map's key order and are written as given; attributes must not
		// be null.
		for (String attr : attributes.keySet()) {
			String val = attributes.get(attr);
			attrs = attrs.concat(String.format(" %s=\"%s\"", attr, val));
		}
		String classes = " class=\"" + tdStyle + cssClassesToString(elements) + "\"";
		String elem = String.format("<td%s%s>%s</td>", attrs, classes, content);
		return elem;

	}
	
	public static String cell(String varname, String name, int colspan, int rowspan, String value, CSSClass... elements) {
		// Builds a cell with no id and no inline style, keeping only name, spans, value and CSS
		// classes.
		return styledCell(null, name, colspan, rowspan, value, null, elements);
	}

	public static String styledCell(String varname, String name, int colspan, int rowspan, String value, String clazz, CSSClass... elements) {
		return buildCell(varname, name, colspan, rowspan, value, null, clazz, elements);
	}

	public static String buildCell(String varname, String name, int colspan, int rowspan, String value, String style, String clazz, CSSClass... elements) {
		String tdStyle = clazz == null || clazz.length() == 0 ? "" : clazz + " ";
		String classes = " class=\"" + tdStyle + cssClassesToString(elements) + "\"";
		String css_style = style == null || style.length() == 0 ? "" : " style=\"" + style + "\"";
		String varn = varname == null || varname.length() == 0 ? "" : " id=\"" + varname + "\"";
		String qname = name == null || name.length() == 0 ? "" : " name=\"" + name + "\"";
		// Spans below 2 are omitted; colspan 3 with rowspan 1 gives <td colspan="3" ...>.
		String cs = colspan >= 2 ? " colspan=\"" + colspan + "\"" : "";
		String rs = rowspan >= 2 ? " rowspan=\"" + rowspan + "\"" : "";
		String content = value == null || value.length() == 0 ? "" : value;
		// Attribute order is fixed as colspan, rowspan, style, id, name, class; the class
		// attribute is always written, even when empty.
		String elem = "<td" + cs + rs + css_style + varn + qname + classes + ">" + content + "</td>";
		return elem;
	}
	
	public static String cssClassFor(AbstractQuestion2 q) {
		// Checks run in order, so a question matching several types gets the first match's class;
		// within OpenQuestion a ListQuestion gets uploadq instead of openq. Other types give "".
		String clazz = "";
		if (q instanceof SingleQuestion) {
			clazz = cssClassName(CSSClass.SINGLEQ);
		} else if (q instanceof QuestionMulti) {
			clazz = cssClassName(CSSClass.MULTIQ);
		} else if (q instanceof StemQuestion) {
			clazz = cssClassName(CSSClass.TEXTQ);
		} else if (q instanceof OpenTextQuestion) {
			clazz = cssClassName(CSSClass.PASSWDQ);
		} else if (q instanceof OpenQuestion) {
			clazz = cssClassName(CSSClass.OPENQ);
			if (q instanceof ListQuestion) {
				clazz = cssClassName(CSSClass.UPLOADQ);
			}
		} else if (q instanceof NumQuestion) {
			clazz = cssClassName(CSSClass.NUMQ);
		} else if (q instanceof SingleGridQuestion) {
			clazz = cssClassName(CSSClass.SINGLEGRIDQ);
		} else if (q instanceof QuestionMultiGrid) {
			clazz = cssClassName(CSSClass.MULTIGRIDQ);
		}
		return clazz;
	}
	
	public static String inputField(SurveyInterview engine, String expression, int size) {
		Variable v = engine.getVariable(expression);
		// Double quotes in the value are replaced by &quot; so the text cannot close the value
		// attribute; a missing variable gives an empty field.
		String value = (v == null ? "" : v.getText().replaceAll("\"", "&quot;"));
		String elem = "<input type=\"text\" name=\"" + expression + "\" class=\"" + cssClassName(CSSClass.QLABELOPEN) + "\" size=\"" + size + "\" value=\"" + value + "\">";
		return elem;
	}
	
	
	public static String imageTag(String name) {
		return "<img id=\"" + name + "\">";
	}
	
	/**
	 * A null content gives an empty string, but empty content still produces the element with its
	 * classes.
	 */
	public static String wrapElement(HTMLTag parentElement, String content, CSSClass... elements) {
		String x = "";
		if (content != null) {
			x = "<" + tagName(parentElement) + " class=\"" + cssClassesToString(elements) + "\">" + content + "</" + tagName(parentElement) + ">";
		}
		return x;
	}
	
	public static void writeRows(LineBuffer m, int section, LineBuffer wrt, String rowCss, List<SurveyElement> cols, int currentPage) {
		Set<Integer> hiddens = new HashSet<Integer>();
		// Each type 4 column is recorded under the number of non-type-4 columns before it; types
		// [1, 4, 1, 4] give hidden indexes {1, 2}.
		int count = 0;
		if (cols != null) {
			// columns of type 4 are collected by index and not counted
			for (SurveyElement col : cols) {
				if (col.getType() == 4) {
					hiddens.add(new Integer(count));
				} else {
					count++;
				}
			}
		}
		String sep = "<td class=\"" + cssClassName(CSSClass.QCOLSEPARATOR) + "\"></td>";
		String strRowCSS = "";
		// The value "none" suppresses the row class attribute; rowCss must not be null.
		if (!rowCss.equals("none")) {
			strRowCSS = " class=\"" + rowCss + "\"";
		}
		LineBuffer[] rows = wrt.splitRows(section, hiddens, currentPage);
		for (int i = 0; i < rows.length; i++) {
			String row = "<tr" + strRowCSS + ">";
			// Each row buffer is rewound before reading, so a separator cell goes between adjacent
			// cells but not after the last.
			rows[i].rewind();
			while (rows[i].hasNext()) {
				row = row + rows[i].nextLine();
				if (rows[i].hasNext()) {
					row = row + sep;
				}
			}
			row += "</tr>";
			m.addLine(row);
		}
	}


}
