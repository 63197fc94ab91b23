package quabedex.html.server;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.usage.model.QCase;
import de.jalvivan.q.usage.model.QServer;
import de.jalvivan.q.usage.model.Survey;
import de.jalvivan.q.usage.stats.UsageRecord;
import de.jalvivan.q.webcati.WebCatiHandler;
import java.io.File;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import quabedex.base.BuildFlags;
import quabedex.base.ComputeParser;
import quabedex.base.CounterSettings;
import quabedex.base.LineBuffer;
import quabedex.base.MediaEntry;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.SurveyInterview;
import quabedex.base.SurveyState;
import quabedex.base.ValueVariable;
import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.Screen2;
import quabedex.base.RequestParams;
import quabedex.base.EntityMap;
import quabedex.base.Value;
import quabedex.base.Record;
import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.IDMODE;
import quabedex.base.enums.ID_SOURCE;
import quabedex.base.enums.LOCATION;
import quabedex.base.enums.SURVEYSTARTRESULT;
import quabedex.base.json.JSONCreator;
import quabedex.base.json.model.CaseCookie;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.FileUtils;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.HtmlSurveyState;
import quabedex.html.qview.QuestionnaireView;

/**
 * Handles the processing of all survey related requests from a browser.
 */
public final class SurveyRequestHandler3
{
	private Company company;
	private UsageRecord usageModel;
	private final Lock lock = new ReentrantLock();
  private HashMap<String,Boolean> booleanSettings;
  private HashMap<String,Progress> progressByKey;
  
	private long lastUpdate;
	
  private SurveyRequestHandler handler;
  private WebCatiHandler webCatiService;
  
	private String archivePath;
	
	private String modelPath;
	
	/**
	 * URL used as form action and link target in the generated pages
	 */
	private String actionUrl;
	
	private String gtcPath;
	
	private String backupPath;

	private String dataDir;

	private JSONCreator jsonCreator;

	private List<CaseCookie> caseCookies;

	private int sessionTimeout = 600;

	private int cacheTimeout = 600;

	/**
	 * Load limit checked before a new survey interview is started
	 */	
	private int loadLimit = 80;

	private int maxNumBackups = 3;

	/**
	 * Host and port of the Proxy server
	 */
  private String dbUrl = null;
  private int port = 8080;

	private boolean debug;

	private boolean demoVersion;
  
  private String cachedUser;
  
  private String adminUrl;
  
	private long demoStartTime;
	
	private long lastAccessTime = 0;

	/**
	 * Cache with survey interviews that are currently running
	 */
	private QViewRegistry interviewRegistry;

	private RessourceAccess resourceAccess;
	
  private RessourceAccess databaseResourceAccess;

	private DatabaseAccess databaseAccess;
	
	private Datalists datalists;

	private static String dbHost;
	private static String dbName;
	private static String dbUser;
	private static int[] idModeOrdinals;
	private static int[] surveyStartResultOrdinals;
	private static int[] locationOrdinals;
	private static int[] gtcResultOrdinals;

	private void writeOverloadPage(final String pSurveyName, final PrintWriter pWriter)
	{
		LineBuffer lFieldBuffer;
		if ((lFieldBuffer = resourceAccess.loadField(pSurveyName, "memoverload.html")) == null)
			showMessage(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
			    "Currently, there is an unexpectedly high load on the questionnaire server.<br>Please try again in a few minutes.",
			    Ressources.CSS_CLASS.ERROR_MSG), pWriter, Ressources.PAGE.ADMINTEMPL, Ressources.MSG_TYPE.INFO);
		else
			lFieldBuffer.print(pWriter);
	}
	
	
  /**
   * Returns the running view of a survey for this session or creates a new one.
   */
  private QuestionnaireView openSurvey(final HttpServletRequest pRequest)
  {
    final String lSessionID = pRequest.getSession().getId();
    final String lUserAgent = SurveyServlet.getUserAgent(pRequest);
    final String lIp = SurveyServlet.getClientIp(pRequest);
    final String lSurvey = pRequest.getParameter("survey");
    final String lCaseId = pRequest.getParameter("respid");
    final String lAccessKey = pRequest.getParameter("lfd");
    QuestionnaireView lReturn = null;    
    
    // Survey, respid and lfd are all required. Returning here happens before the session mark is
    // set, so there is nothing to clear.
    if (CapiActionHandler.isNullOrEmpty(lSurvey) || CapiActionHandler.isNullOrEmpty(lCaseId) || CapiActionHandler.isNullOrEmpty(lAccessKey))
      return null;
    
    try
    {
      boolean lLock = false;
      
      // Wait until no other request of this session is being processed
      while (!lLock)
      {
        lock.lock();
        
        if (booleanSettings.containsKey(lSessionID))
        {
          lock.unlock();
          Thread.sleep(100);
        }
        else
        {
          booleanSettings.put(lSessionID, true);
          lock.unlock();
          lLock = true;
        }
      }
      
      // Convert Http request parameters to internal record model
      final RequestParams lScreenData = new RequestParams(pRequest);
      final EntityMap lExtended = new EntityMap(lScreenData);
      
  		// findAndRename looks up a running view by survey and access key and ties it to the
  		// current session ID, so a view survives a change of session.
  		if ((lReturn = interviewRegistry.findAndRename(lSurvey, lAccessKey, lSessionID)) == null)
  		{
  			// The questionnaire isn't yet running. Create an interview and run it
  			SurveyState lState;
  			if ((lState = resourceAccess.createSurvey(lSurvey, lCaseId, lAccessKey, false, true)) != null)
  			{
  				// Create a new view for this interview instance 
  				String[] lDefines = Arrays.stream(Token.parse(lState.getDefines())).map(d -> d.getText()).toArray(String[]::new);
  			  
  				lReturn = createQuestionnaireView(pRequest.getServerName(), lSurvey, lCaseId, lAccessKey, lUserAgent, lIp, lSessionID, lDefines, lState.getWhitelist());
  				lReturn.loadState(lState, lExtended);
  				
  				// Run the "when start" and ID check actions
  				final SurveyInterview lInterview = lReturn.getRuntime();
  				// The resume action runs before the respondent ID action, and both run before the
  				// item is reset and the first screen is cleared.
  				lInterview.runResumeAction();

  				lInterview.runRespondentIdAction();
  				
  				getResourceAccessForSurvey(lInterview).resetItem(lSurvey, lReturn.getOwner());
  				 
  				// Make sure that we get a freshly initialized screen 
          Screen2 lFirstT;
          // The screen may be absent for the stored key, in which case resetting is skipped.
          if ((lFirstT = lInterview.getScreen(lReturn.getScreenKey())) != null)
            lFirstT.resetData();
  			}
  		}
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    // The session mark is always cleared here, including after an exception, so later requests of
    // the same session are not left polling forever.
    lock.lock();
    booleanSettings.remove(lSessionID);
    lock.unlock();
    
    return lReturn;
  }
  
	/**
	 * processes a survey request and writes the corresponding HTML output to the
	 * browser. Create the interview if it isn't available yet.<br>
	 * 
	 * @param pRequest
	 *          Data of the HTTP request
	 * @param pWriter
	 *          Where to write the HTML output to
	 * @param pIsFileRequest
	 *          Whether the "file" request parameter is to be passed to the view
	 */
  private void handleSurveyRequest(final HttpServletRequest pRequest, final HttpServletResponse pResponse, final PrintWriter pWriter, final boolean pIsFileRequest)
	{
		final String lSurvey            = pRequest.getParameter("survey");
		final String lSessionID         = pRequest.getSession().getId();
		
		try
		{
	    boolean lLock = false;
	    
	    // Wait until no other request of this session is being processed
	    while (!lLock)
	    {
	      lock.lock();
	      
	      if (booleanSettings.containsKey(lSessionID))
	      {
	        lock.unlock();
	        Thread.sleep(100);
	      }
	      else
	      {
	        booleanSettings.put(lSessionID, true);
	        lock.unlock();
	        lLock = true;
	      }
	    }

			final String lUserAgent = SurveyServlet.getUserAgent(pRequest);
			final String lIp = SurveyServlet.getClientIp(pRequest);
			// Submit action: 1 = next (default), 2 = back, 3 = cancel
			int lAction = 1;
			if (!CapiActionHandler.isNullOrEmpty(pRequest.getParameter("qback")))
				lAction = 2;
			else if (!CapiActionHandler.isNullOrEmpty(pRequest.getParameter("qcancel")))
			  lAction = 3;

			final String lCaseId = pRequest.getParameter("respid"); // ID of the user submitting a request
			final String lAccessKey = pRequest.getParameter("lfd");
			// Convert Http request parameters to internal record model
			final RequestParams lScreenData = new RequestParams(pRequest);
			DatabaseAccess lTempConnection = new DatabaseAccess();
		  final EntityMap lExtended = new EntityMap(lScreenData);
			QuestionnaireView lView;
			if ((lView = interviewRegistry.findAndRename(lSurvey, lAccessKey, lSessionID)) == null)
			{
				// The questionnaire isn't yet running. Create an interview and run it
				if (!resourceAccess.hasEntry(lSurvey))
				{
				  handleInvalidRequest(pRequest, pResponse, pWriter);
			    lock.lock();
			    booleanSettings.remove(lSessionID);
			    lock.unlock();
					return;
				}
				else if (isMemoryExceeded(loadLimit, pRequest))
				{
					writeOverloadPage(lSurvey, pWriter);
		      lock.lock();
		      booleanSettings.remove(lSessionID);
		      lock.unlock();
					return;
				}

				SurveyState lState;
				if ((lState = resourceAccess.createSurvey(lSurvey, lCaseId, lAccessKey, false, true)) != null)
				{
					// Create a new view for this interview instance
					String[] lDefines = Arrays.stream(Token.parse(lState.getDefines())).map(d -> d.getText()).toArray(String[]::new);
					lView = createQuestionnaireView(pRequest.getServerName(), lSurvey, lCaseId, lAccessKey, lUserAgent, lIp, lSessionID, lDefines, lState.getWhitelist());
					lView.loadState(lState, lExtended);
					
					// Run the "when start" action
					final SurveyInterview lInterview = lView.getRuntime();
					lInterview.runResumeAction();

          lInterview.runRespondentIdAction();
					
					getResourceAccessForSurvey(lInterview).resetItem(lSurvey, lView.getOwner());
					
					// Make sure that we get a freshly initialized screen 
          Screen2 lScreen;
          if ((lScreen = lInterview.getScreen(lView.getScreenKey())) != null)
            lScreen.resetData();
				}
			}
			if (lView != null)
			{
				// _cancel is reset on every request so that a cancel reason from an earlier
				// request does not carry over.
				lView.getRuntime().getVariable("_cancel").setValue(new Value());
				// A runtime that has a file name takes precedence over file requests and over
				// every submit action.
				if (lView.getRuntime().getFileName() != null)
				{
					lView.renderScreenResults(pWriter, lTempConnection, lScreenData);
				}
				else if (pIsFileRequest)
					lView.changeLanguage(pRequest.getParameter("file"), pWriter);
				else if (lAction == 1)
					lView.renderCurrent(pWriter, lExtended, lTempConnection, lScreenData);
				else if (lAction == 2)
					lView.renderAlternate(pWriter, lExtended, lTempConnection, lScreenData);
				else if (lAction == 3)
				{
				  // The cancel reason defaults to 1 when cancelmenu is absent. The value 99999
				  // selects rendering of the current screen's custom block instead of the report.
				  int lReason = 1;
				  final String lCancel;
				  if ((lCancel = pRequest.getParameter("cancelmenu")) != null)
				    lReason = ComputeParser.toInt(lCancel);

				  if (lReason == 99999)
				  {
				    final SurveyInterview lEvent = lView.getRuntime();
				    final String lCurrent = lEvent.getCurrentScreen();
				    final Screen2 lScreen = lEvent.getScreen(lCurrent);
				    final FileUtils lBlock = new FileUtils();
				    lBlock.enabled = false;
				    lBlock.dirty = false;
				    final String lPath = ((HtmlSurveyState)lView.getTemplateParser()).getPath();
				    lBlock.entries.add(new MediaEntry(lPath, 2, lCurrent));
				    lScreen.writeCustom(lBlock, pWriter, null);
				  }
				  else
				  {
	          ((ValueVariable)lView.getRuntime().getVariable("_cancel")).setValue(new Value(lReason));
	          new RequestParams(pRequest);
	          lView.printReport(true, null, true, true, true, false, pWriter);
				  }
				}
			}
			else
				handleInvalidRequest(pRequest, pResponse, pWriter);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
    lock.lock();
    booleanSettings.remove(lSessionID);
    lock.unlock();
	}

	/**
   * Import one interview from data that have been uploaded to the server
   * and log its start and its result or status.
	 */
  public final void importCase(String pSurvey, String pId)
  {
    SurveyState lClickData;
    
    // When the case is found, the start record is written first, followed by either a status
    // record or a result record.
    if ((lClickData = resourceAccess.findSurvey(pSurvey, pId)) != null)
    {
      logSurveyStart(pSurvey, pId, pId);
      // Get the result code of the case and mark it in the report
      int lResult = 0;

      try
      {
        // A _finished value that cannot be parsed leaves the result code at 0, and logging
        // continues.
        lResult = Integer.parseInt(lClickData.getVariable("_finished").getValue());
      }
      catch (Exception lErr)
      {
        lErr.printStackTrace();
      }
      
      // Completed cases are logged with record type 4 through logSurveyStatus. Other cases are
      // logged with type 2 through logSurveyResult.
      if (lClickData.isCompleted())
        logSurveyStatus(pSurvey, pId, pId, lResult, lClickData.getCurrent());
      else
        logSurveyResult(pSurvey, pId, pId, lResult, lClickData.getCurrent());
    }
    else
      System.out.println(String.format("Unexpected error. Case %s doesn't exist after uploaded/imported.", pId));
  }
	
	/**
	 * add an end of interview event to the usage table
	 */
	public final void addUsage(String pServer, String pSurvey, String pId, double pDuration, boolean pCompleted)
	{
	  // Usage is only recorded when a company is configured.
	  if (company == null)
	    return;
	  
		long lCaseId;
		
		// Casenumbers check
		try
		{
			lCaseId = Long.parseLong(pId);
		}
		catch (NumberFormatException lErr) // Invalid case number
		{
			resourceAccess.deleteEntry(String.format("addUsage() invalid casenumber: %s in %s", pId, pSurvey));
			return;
		}

		QCase lQCase = new QCase(lCaseId);
		lQCase.setCompleted(pCompleted);
		lQCase.setDate(new Date());
		// Milliseconds are converted to whole minutes, with one minute added before truncation.
		// For example, 90000 ms gives 1.5 + 1 = 2.5, stored as 2.
		lQCase.setDuration(Double.valueOf(pDuration / 1000.0 / 60.0 + 1.0).longValue()); // i.e. in minutes

		company.addCase(new QServer(pServer), new Survey(pSurvey), lQCase);
	}
  
  /**
   * Record type 4, keyed by pKey, for the given answer code and screen.
   */
  public final void logSurveyStatus(String pSurvey, String pId, String pKey, int pAnswerId, String pScreen)
  {
  	Record lCurrent = new Record(pKey, pId, 4, pAnswerId, pScreen);
    resourceAccess.registerEntry(pSurvey, lCurrent);
  }

  /**
   * Record type 2, keyed by pKey, for the given answer code and screen.
   */
  public final void logSurveyResult(String pSurvey, String pId, String pKey, int pAnswerId, String pScreen)
  {
    Record lCurrent = new Record(pKey, pId, 2, pAnswerId, pScreen);
    resourceAccess.registerEntry(pSurvey, lCurrent);
  }
  
  /**
   * Record type 1 with answer code 0 and no screen.
   */
  private void logSurveyStart(String pSurvey, String pId, String pKey)
  {
    Record lCurrent = new Record(pKey, pId, 1, 0, null);
    resourceAccess.registerEntry(pSurvey, lCurrent);
  }

	
  public final String getHeaderHtml()
  {
    return gtcPath;
  }
  
  private static String getGroupOpenTag()
	{
		return "<div class=\"qGroup3\">";
	}
	
  private static String getDivCloseTag()
  {
  	return "</div>";
  }

  /**
   * Escapes the five HTML-special characters for use in text and attribute values. null yields an
   * empty string.
   */
  private static String escapeHtml(String pText)
  {
    if (pText == null)
      return "";
    StringBuilder lOut = new StringBuilder(pText.length());
    for (char c : pText.toCharArray())
    {
      switch (c)
      {
        case '<': lOut.append("&lt;"); break;
        case '>': lOut.append("&gt;"); break;
        case '&': lOut.append("&amp;"); break;
        case '"': lOut.append("&quot;"); break;
        case '\'': lOut.append("&#39;"); break;
        default: lOut.append(c);
      }
    }
    return lOut.toString();
  }

  /**
   * Encodes a value as a UTF-8 query parameter, with null treated as an empty string. UTF-8
   * support is guaranteed by the platform, so the catch should not be reached.
   */
  private static String encodeUrlParam(String pText)
  {
    try
    {
      return URLEncoder.encode(pText == null ? "" : pText, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }
  
  public final String getScriptPath()
  {
    return dataDir;
  }

	
	/**
	 * The progress map is guarded by this object's monitor, which is separate from the session
	 * lock.
	 */
	public final synchronized Progress getProgress(String pHash)
	{
		return progressByKey.get(pHash);
	}
	
	public final synchronized void putProgress(Progress pItem)
	{
		progressByKey.put(pItem.getId(), pItem);
	}
	
	public final synchronized void removeProgress(Progress pItem)
	{
		progressByKey.remove(pItem.getId());
	}
 
	/**
	 * Returns an HTTP proxy for the configured host, or null if none is set.
	 */
	public final Proxy createProxy()
	{
		// No proxy is used when the host is null or empty. The port defaults to 8080.
		if (CapiActionHandler.isNullOrEmpty(dbUrl))
			return null;
		else
			return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(dbUrl, port));
	}

	public static String getDriverClassName()
  {
	  return "org.postgresql.Driver";
  }

	public static String getDbHost()
	{
		return dbHost;
	}
	
	public static String getDbName()
	{
		return dbName;
	}
	
  public static String getDbUser()
  {
    return dbUser;
  }
  
	/**
	 * @return the databaseAccess
	 */
	public final DatabaseAccess getDatabaseAccess() 
	{
		return databaseAccess;
	}

	/**
	 * @return the resourceAccess
	 */
	public final RessourceAccess getResourceAccess() 
	{
		return resourceAccess;
	}
	
	public final RessourceAccess getResourceAccessByName(String pName)
	{
		return getResourceAccessForSettings(resourceAccess.loadSurveySettings(pName));
	}
	
	public final RessourceAccess getResourceAccessForSurvey(SurveyInterview pInput)
	{
		return getResourceAccessForSettings(pInput.getConfig());
	}
	
  public final RessourceAccess getResourceAccessForSettings(SurveySettings pSettings)
  {
	  // The database-backed access is used only when the settings select the database ID source.
	  // null settings fall back to the file-based access.
	  boolean lSwitch = pSettings == null ? false : pSettings.getIdSource() == ID_SOURCE.database;
		if (lSwitch)
			return databaseResourceAccess;
		else
			return resourceAccess;
  }
  
  /**
   * Writes a survey specific menu from a combination of questionnaire settings
   * and information retrieved directly from the file system.
   * 
   * @param pSurveyName
   *          Name of the survey
   * @param pWriter
   *          File handle the output goes to
   */
	private void writeFileMenu(String pSurveyName, PrintWriter pWriter, String pMsg)
  {
    LineBuffer lOut = new LineBuffer();
    lOut.addLine(getGroupOpenTag());
    lOut.addLine("<h1>Filemenu (" + escapeHtml(pSurveyName) + ")</h1>");

    // pMsg must not be null. It is inserted without escaping.
    if (pMsg.length() > 0)
    	lOut.addLine("  " + Ressources.renderElement(Ressources.DOM_ELEMENT.SPAN, pMsg, Ressources.CSS_CLASS.TITLE_INFO));

    LineBuffer lFil;

    if ((lFil = resourceAccess.getRawValue(pSurveyName)) != null)
    {
      lOut.addLine("<form action=" + actionUrl + " method=\"POST" +
          "\" enctype=\"multipart/form-data\">");
      lOut.addLine("  <input type=\"hidden\" name=\"action\" value=\"fileupload\">");
      lOut.addLine("  <input type=\"hidden\" name=\"" + FileTransferType.getParameterName() + "\" value=\"" + FileTransferType.DATAFILE.getName() + "\">");
      lOut.addLine("  <input type=\"hidden\" name=\"surveyname\" value=\"" + escapeHtml(pSurveyName) + "\">");
      lOut.addLine("  <table class=\"" + Ressources.cssClassName(Ressources.CSS_CLASS.DEFAULT_TABLE) + "\">");
      lOut.addLine("    <tr>");
      lOut.addLine("      <th colspan=\"" + 6 + "\">Survey files</th>");
      lOut.addLine("    </tr>");

      // skipAll returns the number of lines. The header row, the rows and the closing table and
      // form tags are written only when at least one file is listed.
      if (lFil.skipAll() > 0)
      {
        lOut.addLine("    <tr>");
        lOut.addLine("      <th>File</th>");
        lOut.addLine("      <th></th>");
        lOut.addLine("      <th></th>");
        lOut.addLine("      <th>Encoding</th>");
        lOut.addLine("      <th>Auto</th>");
        lOut.addLine("      <th>encoding.lst</th>");
        lOut.addLine("    </tr>");

        // The buffer is rewound because skipAll has moved it past its last line.
        lFil.rewind();
        while (lFil.hasNext())
        {
          String lFileName = lFil.nextLine();

          // Each path is resolved under the resource version directory in the survey's text
          // folder, and is used for the directory and file checks only.
          File lDir2 = new File(resourceAccess.getVersion() + "/" + pSurveyName + "/text/" + lFileName);

          String lDisplayName;

          if (lDir2.isDirectory())
            lDisplayName = "./" + escapeHtml(lFileName) + "/";
          else
            lDisplayName = escapeHtml(lFileName);

          String lDownload = "";
          if (lDir2.isFile())
          {
            lDownload = "<a class=\"" + Ressources.cssClassName(Ressources.CSS_CLASS.DOWNLOADABLE) + "\" href=\"" + actionUrl + "?survey=" + encodeUrlParam(pSurveyName) + "&action=getfile&filename=" + encodeUrlParam(lFileName) + "\">" + "</a>";
          }

          String lEdit = "";
          // The edit link is offered only in client builds, and only for existing .q, .msg and
          // .txt files.
          if (BuildFlags.isClientBuild() && lDir2.isFile() && (lDir2.getName().endsWith(".q") || lDir2.getName().endsWith(".msg") || lDir2.getName().endsWith(".txt")))
          {
            lEdit = "<a class=\"" + Ressources.cssClassName(Ressources.CSS_CLASS.EDITABLE) + "\"" + " href=\"javascript:GUI.browse('" + actionUrl + "?survey=" + encodeUrlParam(pSurveyName) + "&location=text&action=openfile&filename=" + encodeUrlParam(lFileName) + "', 'POST');\">" + "</a>";
          }

          CounterSettings lSettings = resourceAccess.getFilter(pSurveyName, lFileName);
          String lMatching = lSettings.label != null ? lSettings.label : "&nbsp;";
          // repeats equal to 2 marks the Auto column, and repeats equal to 1 marks the
          // encoding.lst column.
          String lReplace = lSettings.repeats == 2 ? "<img src=\"./css/qgui/icons/accept.png\">" : "&nbsp;";
          String lDelete = lSettings.repeats == 1 ? "<img src=\"./css/qgui/icons/accept.png\">" : "&nbsp;";

          lOut.addLine("    <tr>");
          lOut.addLine("      <td class=\"" + Ressources.cssClassName(Ressources.CSS_CLASS.FILENAME) + "\">" + lDisplayName + "</td>");
          lOut.addLine("      <td>" + lDownload + "</td>");
          lOut.addLine("      <td>" + lEdit + "</td>");
          lOut.addLine("      <td>" + lMatching + "</td>");
          lOut.addLine("      <td>" + lReplace + "</td>");
          lOut.addLine("      <td>" + lDelete + "</td>");
          lOut.addLine("    </tr>");
        }
      lOut.addLine("  </table>");
      lOut.addLine("</form>");
      }
    }
    else
    	lOut.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV, "Surveyult files couldn't be retrieved.", Ressources.CSS_CLASS.ERROR_MSG));
    
    if ((lFil = resourceAccess.getCachedValue(pSurveyName)) != null)
    {
      lOut.addLine("<form action=" + actionUrl + " method=\"POST" +
          "\" enctype=\"multipart/form-data\">");
      lOut.addLine("  <input type=\"hidden\" name=\"action\" value=\"fileupload\">");
      lOut.addLine("  <input type=\"hidden\" name=\"" + FileTransferType.getParameterName() + "\" value=\"" + FileTransferType.MEDIAFILE.getName() + "\">");
      lOut.addLine("  <input type=\"hidden\" name=\"surveyname\" value=\"" + escapeHtml(pSurveyName) + "\">");
      lOut.addLine("  <table class=\"" + Ressources.cssClassName(Ressources.CSS_CLASS.DEFAULT_TABLE) + "\">");
      lOut.addLine("    <tr>");
      lOut.addLine("      <th colspan=\"" + 1 + "\">Media files</th>");
      lOut.addLine("    </tr>");

      // Media entries are also resolved under the text folder, and are only used to mark
      // directories with a trailing slash.
      lFil.rewind();
      while (lFil.hasNext())
      {
        String lFileName = lFil.nextLine();
        File lDir2 = new File(resourceAccess.getVersion() + "/" + pSurveyName + "/text/" + lFileName);
        String lDisplayName = lDir2.isDirectory() ? "./" + escapeHtml(lFileName) + "/" : escapeHtml(lFileName);

        lOut.addLine("    <tr>");
        lOut.addLine("      <td class=\"" + Ressources.cssClassName(Ressources.CSS_CLASS.FILENAME) + "\">" + lDisplayName + "</td>");
        lOut.addLine("    </tr>");
      }
      lOut.addLine("  </table>");
      lOut.addLine("</form>");
    }
    else
    	lOut.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV, "Media files couldn't be retrieved.", Ressources.CSS_CLASS.ERROR_MSG));
 
    lOut.addLine(getDivCloseTag());
    lOut.print(pWriter);
  }

	/**
	 * Built lazily on first call and cached in a static field. Two threads racing here may both
	 * build the table, but each builds identical contents, so the last write wins harmlessly.
	 */
	private static int[] getIdModeOrdinals()
	{
		int[] lResult = idModeOrdinals;
		if (lResult != null)
			return lResult;
		
		lResult = new int[IDMODE.values().length];
		
		// NoSuchFieldError is caught per constant so that an enum without one of these constants
		// still yields a usable table, with that slot left at 0.
		try { lResult[IDMODE.m.ordinal()] = 1; }
    catch (NoSuchFieldError e) { }
		
		try { lResult[IDMODE.s.ordinal()] = 2; }
    catch (NoSuchFieldError e) { }

		try { lResult[IDMODE.t.ordinal()] = 3; }
    catch (NoSuchFieldError e) { }

		idModeOrdinals = lResult;
		return idModeOrdinals;
	}
	
  private static int[] getSurveyStartResultOrdinals()
	{
		int[]	lResult = surveyStartResultOrdinals;
		if (lResult != null)
			return lResult;
			
		lResult = new int[SURVEYSTARTRESULT.values().length];
		
		try { lResult[SURVEYSTARTRESULT.brokenlink.ordinal()] = 1; }
		catch (NoSuchFieldError e) { }
		
		try { lResult[SURVEYSTARTRESULT.idclosed.ordinal()] = 2; }
		catch (NoSuchFieldError e) { }
		
		try { lResult[SURVEYSTARTRESULT.idinvalid.ordinal()] = 3; }
		catch (NoSuchFieldError e) { }
		
		try { lResult[SURVEYSTARTRESULT.inuse.ordinal()] = 4; }
		catch (NoSuchFieldError e) { }
		
		try { lResult[SURVEYSTARTRESULT.success.ordinal()] = 5; }
		catch (NoSuchFieldError e) { }
		
		try { lResult[SURVEYSTARTRESULT.surveyclosed.ordinal()] = 6; }
		catch (NoSuchFieldError e) { }
		
		surveyStartResultOrdinals = lResult;
		return surveyStartResultOrdinals;
	}
	
	private static int[] getLocationOrdinals()
	{
		int[] lResult = locationOrdinals;
		if (lResult != null)
			return lResult;
			
		lResult = new int[LOCATION.values().length];
		
		try { lResult[LOCATION.doc.ordinal()] = 1;        } 
		catch (NoSuchFieldError e) { }
		
		try { lResult[LOCATION.gtc.ordinal()] = 2; }
		catch (NoSuchFieldError e) { }
		
		try { lResult[LOCATION.surveyroot.ordinal()] = 3; }
		catch (NoSuchFieldError e) { }
		
		try { lResult[LOCATION.text.ordinal()] = 4; }
		catch (NoSuchFieldError e) { }
		
		locationOrdinals = lResult;
		return locationOrdinals;
	}
	
	private static int[] getGtcResultOrdinals()
	{
		int[] lResult = gtcResultOrdinals;
		if (lResult != null)
			return lResult;
		
		lResult = new int[GTC_RESULT.values().length];
		
		// The codes are not in declaration order here: html maps to 1, exceloutashtml to 2 and
		// printfilepdf to 3.
		try { lResult[GTC_RESULT.exceloutashtml.ordinal()] = 2; }
    catch (NoSuchFieldError e) { }
		
		try { lResult[GTC_RESULT.html.ordinal()] = 1; }
    catch (NoSuchFieldError e) { }

    try { lResult[GTC_RESULT.printfilepdf.ordinal()] = 3;}
		catch (NoSuchFieldError e) { }
		
		gtcResultOrdinals = lResult;
		return gtcResultOrdinals;
	}
}
