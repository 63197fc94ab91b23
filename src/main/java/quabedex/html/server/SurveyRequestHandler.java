package quabedex.html.server;

import com.google.gson.Gson;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.usage.stats.UsageRecord;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.Block;
import quabedex.base.BuildFlags;
import quabedex.base.DataEntity;
import quabedex.base.EntityMap;
import quabedex.base.IdRecord;
import quabedex.base.LineBuffer;
import quabedex.base.LiteralString;
import quabedex.base.Logger;
import quabedex.base.NameTree;
import quabedex.base.NamedValue;
import quabedex.base.RequestParams;
import quabedex.base.RessourceAccess;
import quabedex.base.ResourceWrapper;
import quabedex.base.SurveyRuntime;
import quabedex.base.SurveyState;
import quabedex.base.User;
import quabedex.base.enums.IDMODE;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.SURVEYSTARTRESULT;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.json.JSONCreator;
import quabedex.base.json.model.CaseCookie;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.ResponseFrame;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.LicenseCrypto;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;
import quabedex.html.qview.QuestionnaireView;
import quabedex.html.qview.TemplateSections;

public final class SurveyRequestHandler {
	private Company company;
	private UsageRecord usageModel;
	private final Lock lock = new ReentrantLock();
	private HashMap<String, Boolean> booleanSettings;
	private HashMap<String, Progress> progressByKey;

	private long lastUpdate;

	private ServerContext serverContext;

	private CapiActionHandler capi;

	// Logging
	private Logger logger;

	// File locations
	private String archivePath;
	private String binPath;
	private String modelPath;
	private String documentRoot;
	private String actionUrl;
	private String gtcPath;
	private String backupPath;

	// host name
	private String hostName;

	// The userdata directory where datafiles are stored.
	private String dataDir;

	// response file creator
	private JSONCreator jsonCreator;
	
	// case cookies
	private List<CaseCookie> caseCookies;

	// The timeout for session cleanup.
	private int sessionTimeout = 600;

	// Memory usage limit above which new requests are refused.
	private int loadLimit = 80;

	// Database credentials.
	private static String dbUser = "root";
	private static String dbPassword = "root";

	private boolean debug;

	private boolean demoVersion;

	private String cachedUser;

	private String adminUrl;

	// Start of the valid time range for the demo version.
	private long demoStartTime;

	// Central interview registry.
	private QViewRegistry interviewRegistry;

	// The resource access storage.
	private RessourceAccess resourceAccess;
	private ResourceWrapper dataManager;

	public static Set<String> activeKeys = new HashSet<String>();

	// Unregisters the view and removes its case cookie if the survey uses cookies.
	public final void forgetCase(QuestionnaireView view) {
		interviewRegistry.unregister(view);
		String survey = view.getSurvey();
		SurveySettings settings;

		if ((settings = resourceAccess.loadSurveySettings(survey)) != null && settings.getUsesCookies()) {
			CaseCookie cookie = new CaseCookie(survey, view.getRespId(), Long.parseLong(view.getLfd()));

			for (int i = caseCookies.size() - 1; i >= 0; i--) {
				CaseCookie stored = caseCookies.get(i);
				// Compare regardless of the timestamp.
				cookie.timestamp = stored.timestamp;

				if (stored.equals(cookie))
					caseCookies.remove(i);
			}
		}
	}

	// Expires all interviews that exceeded the session timeout.
	public final void checkTimeouts() {
		Logger log = this.logger;
		log.print(".");
		LinkedList<QuestionnaireView> expired = interviewRegistry.collectTimedOut(sessionTimeout);

		for (QuestionnaireView view : expired) {
			if (debug)
				log.println("*** timeout: " + view.getLfd());

			view.expire();

			if (debug)
				log.println("*** *** timeout: " + view.getLfd());
		}
	}

	private void handleStart(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		handleSurveyRequest(request, response, out, true);
	}

	private String validateLfd(String survey, String lfd, List<String> errorMsgs) {
		// The lfd must be a non-negative number.
		int lfdValue = -1;

		try {
			lfdValue = Integer.parseInt(lfd);
		} catch (Exception e) {
			// Don't care if invalid.
		}

		// Validation ok?
		if (lfdValue < 0) {
			errorMsgs.add("Invalid request: invalid lfd.");
			return null;
		}

		// Get read-only lfd. If a read-only instance of the case is already running,
		// the new instance is not allowed to start.
		String readOnlyLfd = "" + (-lfdValue);

		if (interviewRegistry.findAndRename(survey, readOnlyLfd, "") != null) {
			errorMsgs.add("Read-Only instance of this case already running!");
			return null;
		}

		return readOnlyLfd;
	}

	/**
	 * Resumes a running interview by setting the current screen ID via "atscreen" CGI parameter.
	 */
	private void resumeSurvey(HttpServletRequest request, PrintWriter out) {
		// Get common parameters. If any of this is invalid, possibly a hack.
		String survey = request.getParameter("survey");
		String lfd = request.getParameter("lfd");
		String startScreen = request.getParameter("atscreen");

		if (CapiActionHandler.isNullOrEmpty(survey) || CapiActionHandler.isNullOrEmpty(lfd)) {
			out.write("Invalid request: Bad parameter survey or lfd.");
			return;
		}

		// Login if login data found.
		String company = request.getParameter("lcompany");
		String username = request.getParameter("lname");
		String password = request.getParameter("lpass");


		User user = loginAndStore(company, username, password, request, resourceAccess);

		// Without a logged in user the lfd is encrypted, so decrypt it and pick the plain value.
		if (user == null)
			lfd = baseLfd(lfd);

		// error messages
		List<String> errorMsgs = new LinkedList<String>();
		String readOnlyLfd;

		if ((readOnlyLfd = validateLfd(survey, lfd, errorMsgs)) == null) {
			for (String errorMsg : errorMsgs)
				out.write(errorMsg);

			return;
		}

		// The information to be forwarded to the AdminServlet for the survey.
		String userAgent = SurveyServlet.getUserAgent(request);
		String remoteAddr = SurveyServlet.getRemoteAddr(request);

		DatabaseAccess dbAccess = new DatabaseAccess();
		RequestParams requestParams = new RequestParams(request);

		BuildFlags.isDesktopBuild();
		EntityMap configEntities = new EntityMap(requestParams);

		String sessionId = request.getSession().getId();

		// Create questionnaire view and create response.
		SurveyState state;

		if ((state = resourceAccess.findSurvey(survey, lfd)) != null) {
			String[] defines = state.getDefines().split(" ");
			String whitelist = state.getWhitelist();
			String respCode = state.getRespId();

			QuestionnaireView view = createQuestionnaireView(gtcPath, survey, respCode,
					readOnlyLfd, userAgent, remoteAddr, sessionId, defines, whitelist, true, true);
			
			// Load runtime data from state.
			view.loadState(state, configEntities);
			loadDataFile(configEntities, view);
			view.setPageId(readOnlyLfd);

			// Main block is found by default or by atscreen parameter.
			Block mainBlock = view.getRuntime().mainBlock;
			Block targetBlock;

			if (!CapiActionHandler.isNullOrEmpty(startScreen))
				try {
					view.getRuntime().setStartScreen(startScreen);
					view.log(startScreen);
					view.getRuntime().setCurrentScreen(startScreen);

					if ((targetBlock = mainBlock.findBlock(startScreen)) != null)
						mainBlock = targetBlock;
				} catch (Exception e) {
					// Just use the main block as fallback which is okay to start.
				}

			// Run respid action.
			view.getRuntime().runRespondentIdAction();
			view.getRuntime().resetScreenLayouts();

			// Navigate to the target atscreen.
			mainBlock.navigate(out, null, true, logger, dbAccess, requestParams);
		}
	}

	// Decrypts the request parameter and returns the part before the first dash.
	private static String baseLfd(String lfd) {
		return LicenseCrypto.decryptInternal(lfd, true).split("-", 2)[0];
	}

	public static String buildCaseKey(String owner, String lfd) {
		return LicenseCrypto.encryptPair(owner, lfd);
	}

	// Renders a screenshot of a case and sends it, or sends the robot log if rendering failed.
	private void sendRobotFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Vital parameters.
		String survey = request.getParameter("survey");
		String lfd = request.getParameter("lfd");

		if (CapiActionHandler.isNullOrEmpty(survey) || CapiActionHandler.isNullOrEmpty(lfd)) {
			response.getWriter().write("Invalid request: Bad parameter survey, lfd or url.");
			return;
		}

		// Login if login data found.
		String company = request.getParameter("lcompany");
		String username = request.getParameter("lname");
		String password = request.getParameter("lpass");
		User user = loginAndStore(company, username, password, request, resourceAccess);

		if (user != null) {
			if (!user.hasRight(USERRIGHT.exportdata)) {
				response.getWriter().write("Your login is missing permissions to do this.");
				return;
			}

			// Logged in users pass a plain lfd; encrypt it like the one of an anonymous request.
			lfd = LicenseCrypto.encryptPair(lfd, survey);
		}

		// Create the render link for screenshot creation.
		String url = String.format("%s?action=startreadonly&survey=%s&lfd=%s", request.getRequestURL().toString(), survey, lfd);

		String baseLfd = baseLfd(lfd);
		String readOnlyLfd;

		// Buffer for error message. If everything is ok, will stay empty.
		List<String> errorMsgs = new LinkedList<String>();

		if ((readOnlyLfd = validateLfd(survey, baseLfd, errorMsgs)) == null) {
			for (String errorMsg : errorMsgs)
				response.getWriter().write(errorMsg);

			return;
		}
		File captureFile = resourceAccess.resolveFile(String.format("_cap-%s-%s", survey, baseLfd));
		File logFile = new File(binPath + "/robot.log");

		// Render or serve log file if failed.
		File imageFile;
		if ((imageFile = resourceAccess.cropFile(url, captureFile, 100, 1280)) != null && imageFile.exists()) {
			sendFileAttachment(response, imageFile, imageFile.getName());
			FileUtils.deleteRecursive(imageFile);
		} else if (logFile.exists()) {
			sendFileAttachment(response, logFile, logFile.getName());
		} else
			sendDownloadError(response);
	}


	private synchronized void openSurvey(HttpServletRequest request, HttpServletResponse response, PrintWriter out) {
		String survey = request.getParameter("survey");

		// The information to be forwarded to the AdminServlet for the survey.
		String userAgent = SurveyServlet.getUserAgent(request);
		String remoteAddr = SurveyServlet.getRemoteAddr(request);

		DatabaseAccess dbAccess = new DatabaseAccess();
		RequestParams requestParams = new RequestParams(request);

		BuildFlags.isDesktopBuild();
		EntityMap configEntities = new EntityMap(requestParams);

		if (BuildFlags.isHtmlCapiBuild())
			configEntities.add("define", "capi");

		String sessionId = request.getSession().getId();

		// Early out if survey is unknown.
		if (!resourceAccess.surveyExists(survey)) {
			out.write(logger.format("A survey with this name doesn't exists."));
			return;
		}

		// Checking if case cookies enabled
		boolean useCookies = false;

		SurveySettings settings;

		if ((settings = resourceAccess.loadSurveySettings(survey)) != null)
			useCookies = settings.getUsesCookies();

		IDMODE idMode;

		try{
			idMode = IDMODE.valueOf(request.getParameter("idmode"));
		} catch (Exception e) {
			idMode = null;
		}

		try {
			LineBuffer referenceFile;

			if ((referenceFile = resourceAccess.loadField(survey, "urlreplace.lst")) != null) {
				referenceFile.rewind();
				Token[] tokens;
				while (referenceFile.hasNext()) {
					TokenList tokenList = new TokenList(referenceFile.nextLine(), null);
					if ((tokens = tokenList.toArray()).length == 2)
						configEntities.rename(tokens[0].getText(), tokens[1].getText());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!demoVersion)
			configEntities.add("define", "demoversion");
		
		String global = request.getParameter(resourceAccess.getDescription(survey));
		boolean isClosed = !resourceAccess.hasEntry(survey);

		// We have a valid idmode if not null.
		if (idMode != null && !isClosed) {
			// In a licensed demo client, reset the survey's stored value if it lies outside the demo time range.
			if (BuildFlags.isClientBuild() && BuildFlags.isLicenseDemo() && demoVersion) {
				long size = resourceAccess.getSizeOf(survey);

				if (size < demoStartTime || size >= demoStartTime + 999999L)
					resourceAccess.setQuota(survey, demoStartTime);
			}

			// Only testmode can run without parameter.
			if (idMode == IDMODE.t) {
				configEntities.add("define", "testmode");

				if (CapiActionHandler.isNullOrEmpty(global)) {
					String surveyTitle;

					if ((surveyTitle = resourceAccess.getTitle(survey)) == null) {
						showStartResult(request, "test", "0", survey, userAgent,
								remoteAddr, out, configEntities, sessionId, dbAccess, requestParams, SURVEYSTARTRESULT.idinvalid);
						return;
					}

					showStartResult(request, "test", surveyTitle, survey, userAgent,
							remoteAddr, out, configEntities, sessionId, dbAccess, requestParams, SURVEYSTARTRESULT.success);
					return;
				}
			}

			// Every other operation requires an id from here on.
			// Simply abort if the parameter is missing.
			if (CapiActionHandler.isNullOrEmpty(global)) {
				showStartResult(request, "test", "0", survey, userAgent,
						remoteAddr, out, configEntities, sessionId, dbAccess, requestParams, SURVEYSTARTRESULT.brokenlink);
				return;
			}

			// The id must consist of word characters only.
			Pattern pattern;

			if (!(pattern = Pattern.compile("^[\\w]*$")).matcher(global).matches()) {
				showStartResult(request, global, "0", survey, userAgent,
						remoteAddr, out, configEntities, sessionId, dbAccess, requestParams, SURVEYSTARTRESULT.idinvalid);
				return;
			}

			// The id must be set up in the idbank (if present) and allow matching modes.
			IdRecord idRecord = new IdRecord();
			idRecord.id = global;

			switch (idMode) {
				case s:
					idRecord.kind = 2;
					break;
				case m:
					idRecord.kind = 2;
					break;
				case a:
					idRecord.kind = 1;
					break;
				default:
					break;
			}

			getResourceAccessForSettings(settings).setRule(survey, idRecord);

			if (!idRecord.assigned) {
				showStartResult(request, global, "0", survey, userAgent, remoteAddr,
						out, configEntities, sessionId, dbAccess, requestParams,
						(idRecord.state == IDSTATE.undef) ? SURVEYSTARTRESULT.idinvalid : SURVEYSTARTRESULT.idclosed);
				return;
			}

			boolean startFresh = (idRecord.state == IDSTATE.fresh);

			if (startFresh) {
				if (idMode == IDMODE.s && useCookies) {
					// Creating and adding the id to the list.
					CaseCookie cookie = new CaseCookie(survey, global, idRecord.lfd);
					caseCookies.add(cookie);
					// Adding the cookie to the response
					response.addCookie(cookie.toCookie());
				}

				showStartResult(request, global, "" + idRecord.lfd, survey, userAgent, remoteAddr,
						out, configEntities, sessionId, dbAccess, requestParams, SURVEYSTARTRESULT.success);
				return;
			}

			if (idMode == IDMODE.t || idMode == IDMODE.m) {
				showStartResult(request, global, "0", survey, userAgent, remoteAddr,
						out, configEntities, sessionId, dbAccess, requestParams, SURVEYSTARTRESULT.idinvalid);
				return;
			}

			// An active case is resumed from a running view, a cancelled one is restored from its saved state.
			if (idRecord.state == IDSTATE.active) {
				LinkedList<QuestionnaireView> renamed = interviewRegistry.renameMatching(survey, global, sessionId);

				if (!renamed.isEmpty()) {
					CaseCookie cookie;

					if (useCookies && ((cookie = getCaseCookie(request)) == null || !caseCookies.contains(cookie)))
						showStartResult(request, global, "0", survey, userAgent, remoteAddr,
								out, configEntities, sessionId, dbAccess, requestParams, SURVEYSTARTRESULT.inuse);
					else
						renamed.getFirst().renderScreenResults(out, dbAccess, requestParams);

					return;
				}
				else if (isMemoryExceeded(loadLimit, request)) {
					writeOverloadPage(survey, out);
					return;
				}
			}

			else if (idRecord.state == IDSTATE.cancelled) {
				if (isMemoryExceeded(loadLimit, request)) {
					writeOverloadPage(survey, out);
					return;
				}

				LinkedList<String> p;
				if (!(p = resourceAccess.listNames(survey, global)).isEmpty()) {
					// get first lfd
					String tFirstName = p.getFirst();

					// If we use cookies, register one.
					if (useCookies) {
						// Creating and adding the id to the list.
						CaseCookie cookie = new CaseCookie(survey, global, Long.parseLong(tFirstName));
						caseCookies.add(cookie);
						// Adding the cookie to the response
						response.addCookie(cookie.toCookie());
					}

					getResourceAccessForSettings(settings).resetItem(survey, global);

					// Create an interview.
					String whitelist = configEntities.firstValue("whitelist");
					String serverName = request.getServerName();

					QuestionnaireView renderView;
					renderView = createQuestionnaireView(serverName, survey, global,
							tFirstName, userAgent, remoteAddr, sessionId, getDefines(configEntities), whitelist);
					renderView.loadState(resourceAccess.createSurvey(survey, global, tFirstName, false, true), configEntities);
					loadDataFile(configEntities, renderView);

					SurveyRuntime runtime = renderView.getRuntime();
					runtime.applyDefines(configEntities);
					runtime.runResumeAction();
					runtime.runRespondentIdAction();
					renderView.resetPage();
					renderView.renderScreenResults(out,	dbAccess, requestParams);
					return;
				}
			}

			// Nothing worked at this point.
			showStartResult(request, global, "0", survey, userAgent, remoteAddr,
					out, configEntities, sessionId, dbAccess, requestParams, SURVEYSTARTRESULT.brokenlink);

			return;
		}

		SURVEYSTARTRESULT res = (isClosed) ? SURVEYSTARTRESULT.surveyclosed : SURVEYSTARTRESULT.brokenlink;

		if (CapiActionHandler.isNullOrEmpty(global))
			global = "test";

		showStartResult(request, global, "0", survey, userAgent, remoteAddr,
				out, configEntities, sessionId, dbAccess, requestParams, res);
	}

	private static String[] getDefines(EntityMap configEntities) {
		// Get list of defines.
		LineBuffer listDefines = configEntities.collectValues("define");
		String[] defines = listDefines.toArray();
		return defines;
	}

	public final void loadDataFile(EntityMap configEntities, QuestionnaireView renderView) {
		String overrideFileName;

		if ((overrideFileName = configEntities.firstValue("datafile")) != null) {
			String overrideFilePath = dataDir + "/" + overrideFileName;
			File overrideFile = new File(overrideFilePath);

			if(overrideFile.exists() && isInsideDataDir(overrideFile)) {
				Map<String, String> overrides = new TreeMap<String, String>();
				LineBuffer iFile = new LineBuffer();
				iFile.loadFile(overrideFilePath, null);
				iFile.rewind();
				String line;
				int blankPos;

				while (iFile.hasNext()) {
					line = iFile.nextLine();

					if ((blankPos = line.indexOf(' ')) > 0)
						overrides.put(line.substring(0, blankPos), line.substring(blankPos + 1));
				}

				renderView.getRuntime().applyOverrides(overrides);
			}
		}
	}

	// Checks that the given file resolves to a location within the userdata directory.
	private boolean isInsideDataDir(File file) {
		try {
			return file.getCanonicalFile().toPath().startsWith(new File(dataDir + "/").getCanonicalFile().toPath());
		} catch (IOException e) {
			return false;
		}
	}

	private void showStartResult(HttpServletRequest request, String global, String parent,
			String survey, String userAgent,
			String remoteAddr, PrintWriter out, EntityMap configEntities,
			String sessionId, DatabaseAccess dbAccess,
			RequestParams requestParams, SURVEYSTARTRESULT res) {

		// A missing survey name is a broken link.
		if (survey == null)
			res = SURVEYSTARTRESULT.brokenlink;

		// Render the overload page instead to prevent overburdening.
		if (res == SURVEYSTARTRESULT.success && isMemoryExceeded(loadLimit, request)) {
			writeOverloadPage(survey, out);
			return;
		}

		// Main subpage: Start page.
		String[] defines = getDefines(configEntities);
		String whitelist = configEntities.firstValue("whitelist");

		String serverName = requestParams.getServerName();
		QuestionnaireView view = createQuestionnaireView(serverName, survey,
				global, parent, userAgent, remoteAddr, sessionId, defines, whitelist);
		
		// Load datafile for overrides.
		loadDataFile(configEntities, view);

		if (res != SURVEYSTARTRESULT.success) {
			// Render error page with custom message.
			view.render(out, configEntities, dbAccess, requestParams, true);

			// Render template containing error message.
			String errorCode;
			errorCode = view.getRuntime().getInvalidRespIdMessage().toString();

			switch (res) {
				case idclosed:
					errorCode = view.getRuntime().getIdClosedMessage().toString();
					break;
				case surveyclosed:
					errorCode = view.getRuntime().getSurveyClosedMessage().toString();
					break;
				case inuse:
					errorCode = view.getRuntime().getCaseInUseMessage().toString();
					break;
				default:
					break;
			}
			if (BuildFlags.isJsonBuild()) {
				ResponseFrame frame = new ResponseFrame(errorCode);
				out.write(new Gson().toJson(frame));
			}
			else {
				// Prefer the error template if available, if not present use regular template as fallback.
				LineBuffer template = resourceAccess.loadField(survey, "template_error.html");

				if (template == null)
					template = resourceAccess.loadField(survey, "template.html");

				// If even that doesn't exist, can't do anything else at this point than
				// outputting the error message..
				if (template == null) {
					out.println(errorCode);
				}
				else {
					// Add the survey name into the template to make its value available for the error page.
					LiteralString screenName = new LiteralString(null, survey);
					NamedValue surveyName = new NamedValue("$surveyname", screenName);
					NameTree nameMap = new NameTree();
					nameMap.add(surveyName);
					template = template.render(nameMap);

					TemplateSections renderTemplate = new TemplateSections(template);
					nameMap = new NameTree();
					nameMap.add(new DataEntity("@input", errorCode));
					nameMap.add(new DataEntity("@dummy", ""));
					renderTemplate.render(nameMap).writeTo(out);
				}
			}

			// Unregister the view and its case cookie.
			forgetCase(view);
			return;
		}

		// Log the survey start.
		logSurveyStart(survey, parent, global);

		// Render as normal.
		view.render(out, configEntities, dbAccess, requestParams, false);
	}

	// Parse given string in int or return fallback on failure.
	private static int parseIntOr(String value, int fallback) {
		int result = fallback;

		try {
			result = Integer.parseInt(value);
		} catch(NumberFormatException e) {
		}

		return result;
	}

	public static boolean isEnabled(Properties properties, String key) {
		String value;

		if ((value = properties.getProperty(key)) != null && value.equals("yes"))
			return true;

		return false;
	}

	/**
	 * Sends the download error page, if present.
	 */
	private void sendDownloadError(HttpServletResponse response) {
		File file;

		if (!(file = new File(documentRoot + "/download.error")).exists())
			return;

		try {
			sendFileAttachment(response, file, file.getName());
		} catch (IOException e) {
			;
		}

	}

	public final QuestionnaireView createDummySession(String survey, String[] defines, String whitelist) {
		return new QuestionnaireView(this, "", dataManager, survey, "9999", "99990001", "", "", "dummy", null, null);
	}

	public final QuestionnaireView openCase(HttpServletRequest request, String survey, String lfd, List<String> outList) {
		if (isMemoryExceeded(loadLimit, request)) {
			outList.add("Requested cancelled due to a critical memory usage.");
			return null;
		}

		String userAgent = SurveyServlet.getUserAgent(request);
		String remoteAddr = SurveyServlet.getRemoteAddr(request);
		String sessionId = request.getSession().getId();
		RequestParams requestParams = new RequestParams(request);
		EntityMap configEntities = new EntityMap(requestParams);

		// Search in runtime list if the survey has an active session.
		QuestionnaireView inMemoryView = interviewRegistry.findAndRename(survey, lfd, null);
		SurveyState state = resourceAccess.findSurvey(survey, lfd);

		if (inMemoryView == null && state != null) {
			Token[] defineTokens = Token.parse(state.getDefines());
			String[] defines = new String[defineTokens.length];

			for (int i = 0; i < defineTokens.length; i++)
				defines[i] = defineTokens[i].getText();

			QuestionnaireView loadView = createQuestionnaireView(request.getServerName(), survey, state.getRespId(), lfd, userAgent, remoteAddr, sessionId, defines, state.getWhitelist(), false, false);

			try {
				loadView.loadState(state, configEntities, true);
			} catch (Exception e) {
				outList.add("Couldn't load case's datafile.");
				return null;
			}

			SurveyRuntime runtime = loadView.getRuntime();
			runtime.runResumeAction();
			runtime.runRespondentIdAction();
			return loadView;
		}

		outList.add("Case not existing or in use.");
		return null;
	}
}
