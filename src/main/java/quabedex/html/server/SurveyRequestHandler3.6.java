package quabedex.html.server;

import com.google.gson.Gson;

import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.usage.stats.UsageRecord;
import de.jalvivan.q.webcati.WebCatiHandler;
import de.jalvivan.q.maildispatcher.MailDispatcherHandler;
import de.jalvivan.q.capi.CapiActionHandler;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.AbstractQuestion2;
import quabedex.base.BuildFlags;
import quabedex.base.DataEntity;
import quabedex.base.IdConfig;
import quabedex.base.ListQuestion;
import quabedex.base.LineBuffer;
import quabedex.base.Logger;
import quabedex.base.LiteralString;
import quabedex.base.NameTree;
import quabedex.base.NamedValue;
import quabedex.base.ProgressStatistics;
import quabedex.base.RequestCounter;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.Ressources.DOM_ELEMENT;
import quabedex.base.Ressources.MSG_TYPE;
import quabedex.base.Ressources.PAGE;
import quabedex.base.SessionStore;
import quabedex.base.SurveyInterview;
import quabedex.base.User;
import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.datatransfer.android.adb.AdbClient;
import quabedex.base.json.JSONCreator;
import quabedex.base.json.model.PayloadLogin;
import quabedex.base.json.model.Progress;
import quabedex.base.misc.FileUtils;
import quabedex.html.qview.QuestionnaireView;
import quabedex.html.qview.TemplateSections;

public final class SurveyRequestHandler3 

{
    private static HashMap<String, SERVLET_ACTION> actionByName;
    private HashMap<String, Progress> progressByKey;
    private HashMap<String, Boolean> booleanSettings;
    private int sessionTimeout = 600;
    private long lastUpdate;
    private int port = 8080;
    private SurveyRequestHandler handler;
    private WebCatiHandler webCatiService;
    private MailDispatcherHandler mailDispatcher;
    private CapiActionHandler capi;
    private Logger logger;
    private String actionUrl;
    private String documentRoot;
    private String archivePath;
    private String binPath;
    private String modelPath;
    private String cachedUser;
    private boolean adminSecureOnly;
    private boolean demoVersion;
    private boolean debug;
    private String adminUrl;
    private JSONCreator jsonCreator;
    private long lastAccessTime = 0L;
    private File adbApp;
    private QViewRegistry interviewRegistry;
    private DatabaseAccess databaseAccess;
    private Company company;
    private UsageRecord usageModel;
    private final Lock lock = new ReentrantLock();
    private RessourceAccess resourceAccess;
    private SurveyRequestHandler2 gateway;
    private SessionStore serverStatus;
    private Datalists datalists;
    private RequestCounter requestCounter;

    
    public final void dispatch(HttpServletRequest req, HttpServletResponse res) throws IOException {
        final long startTime = System.currentTimeMillis();

        if (!this.serverStatus.isOnline())
        {// Der Server befindet sich im Wartungsmodus.
            final PrintWriter out = res.getWriter();
            final LineBuffer maintenance;
            if ((maintenance = this.resourceAccess.loadField(null, "maintenance.html")) == null)
            {// Keine Wartungsseite vorhanden. Platzhalter anzeigen!
              this.showMessage(Ressources.renderElement(DOM_ELEMENT.DIV, "The survey server is currently under maintenance.<br>Please try again in a few minutes.", CSS_CLASS.ERROR_MSG), out, PAGE.ADMINTEMPL, MSG_TYPE.INFO);
              return; // Aktion beenden!
            }
            else
            {// Wartungsseite anzeigen!
                maintenance.writeTo(out);
                return; // Aktion beenden!
            }
        }
        
        if (this.debug) 
        {
            this.logger.info("*** get:" + this.describeRequest(req));
        }
        String param = null;
        String param2 = null;
        String param3 = null;
        
        User user = (User) req.getSession().getAttribute("qlogin");
        
        if ((param = req.getParameter("lcompany")) != null) 
        {// Es wurde versucht sich einzuloggen.
            param2 = req.getParameter("lname");
            param3 = req.getParameter("lpass");
            user = this.loginAndStore(param, param2, param3, req, this.resourceAccess);
        }
        final String client;
        if ((client = req.getParameter("client")) != null && client.equals("webcati")) 
        {// WebCati
            this.webCatiService.handle(req, res, user);
            return;
        }
        if (client != null && client.equals("emaildispatcher")) 
        {
            this.mailDispatcher.handleRequest(req, res, user);
            return;
        }
        final SERVLET_ACTION mappedAction = SurveyRequestHandler3.actionByName.get(req.getParameter("action"));
        final SERVLET_ACTION actionByRequest = mappedAction == null ? SERVLET_ACTION.unknown : mappedAction;
        if (BuildFlags.isHtmlCapiBuild()) 
        {
            if (this.capi.handleAction(actionByRequest, req, res)) 
            {// Aktion wurde verarbeitet.
                return;
            }
        }
        
        if (BuildFlags.isJsonBuild()) 
        {// Das Format der auszugebenen Daten ist JSON
            if (actionByRequest == SERVLET_ACTION.changelang || actionByRequest == SERVLET_ACTION.next || actionByRequest == SERVLET_ACTION.startsurvey)  
            {// JSON
                res.setContentType("application/json");
            }
        }
        
        switch (actionSwitchTable()[actionByRequest.ordinal()]) 
        {
            case 24:
            {
                this.handleUpload(req, res);
                return;
            }
            case 26:
            {
                this.requestCounter.enter();
                this.handleStart(req, res, res.getWriter());
                this.requestCounter.leave();
                return;
            }
            case 37: 
            {
                final String surveyName = req.getParameter("survey");
                final String caseId = req.getParameter("lfd");
                final String questionName = req.getParameter("openq");
                if (!CapiActionHandler.isNullOrEmpty(surveyName) && !CapiActionHandler.isNullOrEmpty(caseId) && !CapiActionHandler.isNullOrEmpty(questionName)) 
                {
                    final boolean matches;
                    if (matches = this.resourceAccess.isMatch(surveyName, caseId, questionName)) 
                    {
                        final QuestionnaireView openSurvey = this.openSurveyIfValid(req);
                        AbstractQuestion2 abstractQuestion2 = null;
                        if (openSurvey != null) 
                        {
                            abstractQuestion2 = openSurvey.getRuntime().findQuestion(questionName);
                        }
                        if (abstractQuestion2 != null && abstractQuestion2 instanceof ListQuestion) 
                        {
                            abstractQuestion2.apply();
                        }
                    }
                    SurveyRequestHandler.writeJson(res, matches);
                    return;
                }
                SurveyRequestHandler.writeJson(res, false);
                return;
            }
            case 81:
            {
                this.requestCounter.enter();
                this.handleSurveyRequest(req, res, res.getWriter(), false);
                this.requestCounter.leave();
                return;
            }
            case 83: 
            {
                this.sendRobotFile(req, res);
                return;
            }
            case 88:
            {// Einträge einer Datenliste suchen
                final String surveyName = req.getParameter("survey");
                final String listName = req.getParameter("name");
                final String searchParam = req.getParameter("param");
                final String input = req.getParameter("input");
                final boolean matchFromLineStart = req.getParameter("matchFromLineStart") != null;
                Integer value = null;
                try 
                {
                    value = Integer.parseInt(req.getParameter("value"));
                }
                catch (NumberFormatException ex) {}
                if (!CapiActionHandler.isNullOrEmpty(surveyName) && !CapiActionHandler.isNullOrEmpty(listName)) 
                {
                    final Datalist datalist;
                    if ((datalist = this.resourceAccess.loadDatalist(this.datalists, surveyName, listName)) == null) 
                    {
                        SurveyRequestHandler.writeJson(res, new LinkedList<Object>());
                        return;
                    }
                    datalist.setMatchFromLineStart(matchFromLineStart);
                    if (!CapiActionHandler.isNullOrEmpty(input)) 
                    {
                        SurveyRequestHandler.writeJson(res, datalist.search(searchParam, input.toLowerCase()));
                        return;
                    }
                    if (value != null) 
                    {
                        SurveyRequestHandler.writeJson(res, datalist.findByValue(value));
                        return;
                    }
                    SurveyRequestHandler.writeJson(res, new LinkedList<Object>());
                    return;
                }
                SurveyRequestHandler.writeJson(res, new LinkedList<Object>());
                return;
            }
            case 89:
            {
                this.autocomplete(req, res);
                return;
            }
            case 90:
            {
                this.writeAutocompleteSuggestions(req, res);
                return;
            }
            case 112: 
            {
                this.requestCounter.enter();
                this.resumeSurvey(req, res.getWriter());
                this.requestCounter.leave();
                return;
            }
            case 113: 
            {
                this.requestCounter.enter();
                this.openSurvey(req, res, res.getWriter());
                this.requestCounter.leave();
                return;
            }
            default: 
            {
                if (!(this.adminSecureOnly ? req.isSecure() : true))
                {// SSL ist erforderlich, aber die Verbindung ist nicht gesichert. Bitte Hinweis anzeigen.
                  SurveyRequestHandler.showError(res, "This requests will only get a response with a secured internet connection (SSL).");
                  return;
                }
                final String param7 = req.getParameter("survey");
                switch (actionSwitchTable()[actionByRequest.ordinal()]) 
                {
                    case 32:
                    {
                        this.gateway.handleRequest(req, res);
                        return;
                    }
                    case 43:
                    {
                        final String fileName;
                        if ((fileName = req.getParameter("filename")) != null && fileName.length() > 0
                                && new File(fileName).getName().equals(fileName) && !fileName.equals(".") && !fileName.equals("..")) 
                        {// Nur Dateien direkt im Downloadverzeichnis zulassen
                            final File file;
                            if (!(file = new File(this.documentRoot + "/tmp_download" + "/" + fileName)).exists()) 
                            {
                                this.sendNotFound(res);
                                return;
                            }
                            try 
                            {
                                this.sendFileAttachment(res, file, fileName);
                            }
                            catch (IOException ex) 
                            {
                                ex.printStackTrace();
                                return;
                            }
                            finally 
                            {
                                file.delete();
                            }
                            return;
                        }
                        this.sendNotFound(res);
                        return;
                    }
                    case 68:
                    {// Serverstatus als einzeilige Textausgabe
                        final PrintWriter out = res.getWriter();
                        final DecimalFormat format = new DecimalFormat("0.00");
                        String status = "OK " + " release=2216";
                        status = status + " | interviews_total=" + this.interviewRegistry.getTotalCount();
                        status = status + " interviews_current=" + this.interviewRegistry.getCurrentCount();
                        final Runtime runtime = Runtime.getRuntime();
                        final double memTotal = runtime.totalMemory() / 1.048576E06;
                        final double memFree = runtime.freeMemory() / 1.048576E06;
                        final double memUsed = memTotal - memFree;
                        status = status + " mem_total=" + format.format(memTotal) + "M";
                        status = status + " mem_free=" + format.format(memFree) + "M";
                        status = status + " mem_used=" + format.format(memUsed) + "M";
                        final long endTime = System.currentTimeMillis();
                        out.println((status + " response_millis=" + (endTime - startTime)).replaceAll(",", "."));
                        return;
                    }
                    case 75:
                    {
                        final String loginCompany = req.getParameter("company");
                        final String loginName = req.getParameter("name");
                        final String loginPassword = req.getParameter("password");
                        final User login;
                        if ((login = this.loginAndStore(loginCompany, loginName, loginPassword, req, this.resourceAccess)) == null) 
                        {
                            String s = "Login invalid.";
                            s += "<br><br><a href=\"" + this.actionUrl + "?survey=" + URLEncoder.encode(String.valueOf(param7), "UTF-8") + "&action=login\">Back</a>";
                            this.showMessage(s, res.getWriter(), PAGE.ADMINTEMPL, MSG_TYPE.ERROR);
                            return;
                        }
                        this.writeMenu(req, login, res.getWriter(), param7);
                        return;
                    }
                    case 77:
                    {
                        this.writeLoginForm(req, res.getWriter());
                        return;
                    }
                    default: 
                    {
                        if (user == null) 
                        {
                            try 
                            {
                                final Gson gson = new Gson();
                                final PayloadLogin payloadLogin = gson.fromJson(req.getReader(), PayloadLogin.class);
                                final String loginCompany = payloadLogin.getCompany();
                                final String loginName = payloadLogin.getName();
                                final String loginPassword = payloadLogin.getPassword();
                                user = this.loginAndStore(loginCompany, loginName, loginPassword, req, this.resourceAccess);
                            }
                            catch (Exception ex) {}
                        }
                        if (user == null) 
                        {
                            String s2 = "You've been logged out because of a session timeout.";
                            s2 += "<br>Please login again to continue work.";
                            s2 += "<br><br>You are redirected to the login page in 3 seconds.";
                            this.showMessage(s2, res.getWriter(), PAGE.CONTENTFRAME, MSG_TYPE.INFO);
                            return;
                        }
                        switch (actionSwitchTable()[actionByRequest.ordinal()]) 
                        {
                            case 3: 
                            {
                                this.writeMenu(req, user, res.getWriter(), param7);
                                return;
                            }
                            case 4: 
                            {
                                this.handleAdminRequest(req, user, res);
                                return;
                            }
                            case 78:
                            {
                                final PrintWriter out2 = res.getWriter();
                                req.getSession().removeAttribute("qlogin");
                                this.writeLoginForm(req, out2);
                                return;
                            }
                            case 86:
                            {
                                this.handler.showProgress(req, res);
                                return;
                            }
                            default:
                            {
                                if (user.hasRight(USERRIGHT.viewreporting)) 
                                {
                                    switch (actionSwitchTable()[actionByRequest.ordinal()]) 
                                    {
                                        case 48:
                                        {
                                            this.handler.showReport(req, res, user, param7);
                                            return;
                                        }
                                        case 50:
                                        {
                                            this.handler.sendReportResource(res, param7);
                                            return;
                                        }
                                        case 65:
                                        {
                                            final PrintWriter out = res.getWriter();
                                            final String surveyName = req.getParameter("survey");
                                            final String document = req.getParameter("document");
                                            final String datafile = req.getParameter("datafile");
                                            final String condition = req.getParameter("cnd");
                                            final String languageFile = req.getParameter("languagefile");
                                            final String additionalVars = req.getParameter("additionalvars");
                                            if (surveyName != null && document != null) 
                                            {
                                                final LineBuffer json;
                                                if ((json = this.jsonCreator.createDocument(surveyName, document, datafile, condition, additionalVars, languageFile, user)) != null) 
                                                {
                                                    json.writeTo(out);
                                                    return;
                                                }
                                                out.println("invalid");
                                            }
                                            return;
                                        }
                                        case 71:
                                        {
                                            this.handler.handleReportRequest(req, res, user, param7, null);
                                            return;
                                        }
                                        case 107:
                                        {// GTC-Tabelle erzeugen und ausliefern
                                            final List<String> errors = new LinkedList<>();
                                            final String tableType = req.getParameter("tabletype");
                                            GTC_RESULT result = null;
                                            try 
                                            {
                                                result = GTC_RESULT.valueOf(tableType);
                                            }
                                            catch (Exception ex) 
                                            {
                                                errors.add("Unknown GTC table type.");
                                            }
                                            final File source = this.getResourceAccess().getGtcSource(param7, user.getCompany());
                                            File table = null;
                                            if (result != null) 
                                            {
                                                table = this.getResourceAccess().createGtcTable(param7, source, result, errors);
                                            }
                                            if (!errors.isEmpty()) 
                                            {
                                                final LineBuffer content = new LineBuffer();
                                                content.addLine("<div class=\"qGroup3\">");
                                                content.addLines(errors);
                                                content.addLine(divCloseTag());
                                                final TemplateSections page = new TemplateSections(this.getResourceAccess().loadField(null, "gui/emptyqpage.html"));
                                                final NameTree values = new NameTree();
                                                values.addEntity(new DataEntity("@content", content.toString()));
                                                values.addEntity(new DataEntity("@dummy", ""));
                                                page.substitute(values).writeTo(res.getWriter());
                                                return;
                                            }
                                            if (table != null && table.exists()) 
                                            {
                                                switch (gtcResultSwitchTable()[result.ordinal()]) 
                                                {
                                                    case 1:
                                                    {
                                                        final LineBuffer html = new LineBuffer();
                                                        html.loadFile(table.getAbsolutePath(), "UTF-8");
                                                        html.writeTo(res.getWriter());
                                                        table.delete();
                                                        return;
                                                    }
                                                    case 2:
                                                    {
                                                        this.sendFileAttachment(res, table, table.getName());
                                                        table.delete();
                                                        return;
                                                    }
                                                    case 3:
                                                    {
                                                        this.sendFile(res, table);
                                                        table.delete();
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                            }
                                            return;
                                        }
                                        case 117:
                                        {
                                            this.writeReportingPage(req, user, res.getWriter(), param7);
                                            return;
                                        }
                                        case 118: 
                                        {
                                            final PrintWriter out3 = res.getWriter();
                                            final String param8 = param7;
                                            LineBuffer lineBuffer2;
                                            (lineBuffer2 = new LineBuffer()).addLine("<div class=\"qGroup3\">");
                                            lineBuffer2.addLine("<h1>Statistics (" + encodeHtmlText(param8) + ")</h1>");
                                            final LineBuffer fileContentOrNull2 = this.resourceAccess.getValueOrNull(param8);
                                            final LineBuffer field = this.resourceAccess.loadField(param8, "surveystats.cfg");
                                            if (fileContentOrNull2 != null && field != null) 
                                            {
                                                final ProgressStatistics progressStatistics = new ProgressStatistics(field);
                                                progressStatistics.load(fileContentOrNull2);
                                                int overviewCount2 = progressStatistics.overviewCount();
                                                appendStatsTable("Overview", progressStatistics.overviewRows(), overviewCount2, lineBuffer2, false);
                                                overviewCount2 = progressStatistics.cancelledCount();
                                                appendStatsTable("Cancelled at question", progressStatistics.cancelledRows(), overviewCount2, lineBuffer2, true);
                                                overviewCount2 = progressStatistics.completedCount();
                                                appendStatsTable("Completed at question<br>(incl. screenout & quotaout)", progressStatistics.completedRows(), overviewCount2, lineBuffer2, true);
                                                lineBuffer2.addLine("</div>");
                                            }
                                            lineBuffer2.writeTo(out3);
                                            return;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                     
                                if (user.hasRight(USERRIGHT.editquota)) 
                                {
                                    switch (actionSwitchTable()[actionByRequest.ordinal()]) 
                                    {
                                        case 27: 
                                        {
                                            this.updateQuotas(req, res.getWriter(), user, param7);
                                            return;
                                        }
                                        case 52: 
                                        {
                                            this.handleSurveyAction(req, res, user, param7);
                                            return;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                if (user.hasRight(USERRIGHT.createsurvey)) 
                                {
                                    switch (actionSwitchTable()[actionByRequest.ordinal()]) 
                                    {
                                        case 35: 
                                        {
                                            this.handler.showNewSurvey(req, res, true);
                                            return;
                                        }
                                        case 74: 
                                        {
                                            this.handler.importSurvey(req, res, user);
                                            return;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                if (user.hasRight(USERRIGHT.editdatasets)) 
                                {
                                    switch (actionSwitchTable()[actionByRequest.ordinal()]) 
                                    {
                                        case 36: 
                                        {
                                            this.handler.deleteCase(req, res, param7);
                                            return;
                                        }
                                        case 103: 
                                        {
                                            this.handler.saveVariable(req, res, param7);
                                            return;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                if (user.hasRight(USERRIGHT.exportdata)) 
                                {
                                    switch (actionSwitchTable()[actionByRequest.ordinal()]) 
                                    {
                                        case 36: 
                                        {
                                            this.handler.exportData(req, res, user, param7, false, false);
                                            return;
                                        }
                                        case 42: 
                                        case 59: 
                                        {
                                            this.handler.exportData(req, res, user, param7, true, false);
                                            return;
                                        }
                                        case 57: 
                                        {
                                            this.handler.exportDataExtended(req, res, user, param7, true, false, true);
                                            return;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                if (user.hasRight(USERRIGHT.viewserverstatus)) 
                                {
                                    switch (actionSwitchTable()[actionByRequest.ordinal()]) 
                                    {
                                        case 62: 
                                        {
                                            this.freezeInterviews(req, res.getWriter());
                                            return;
                                        }
                                        case 67: 
                                        {
                                            final PrintWriter out4 = res.getWriter();
                                            final String caseId;
                                            if (CapiActionHandler.isNullOrEmpty(caseId = req.getParameter("lfd"))) 
                                            {// Es wurde keine laufende Fallnummer übergeben!
                                                out4.write("ERROR NO CASEID");
                                                return;
                                            }
                                            final QuestionnaireView openForAdmin;
                                            if ((openForAdmin = this.interviewRegistry.findAndRename(param7, caseId, null)) == null)
                                            {// Das Interview existiert nicht oder nicht mehr!                      
                                                out4.write("CASE DOESN'T EXIST");
                                                return;
                                            }
                                            final boolean last = req.getParameter("last") != null;
                                            final SurveyInterview runtime = openForAdmin.getRuntime();
                                            final String screen;
                                            if (CapiActionHandler.isNullOrEmpty(screen = last ? runtime.getPreviousScreen() : runtime.getCurrentScreen())) 
                                            {// Zum Interview konnte kein Bildschirm ermittelt werden!
                                                out4.write("");
                                                return;
                                            }
                                            try
                                            {// Versuchen den Bildschirm zu schreiben!
                                                runtime.findScreen(screen).writeScreen(out4, null, SCREENRENDERREASON.cobrowse, null);
                                                return;
                                            }
                                            catch (Exception exception2)
                                            {// Der Bildschirm konnte nicht gerendert werden!
                                                exception2.printStackTrace();
                                                return;
                                            }
                                        }
                                        default:
                                            break;
                                    }
                                }
                                if (user.hasRight(USERRIGHT.editusers)) 
                                {
                                    switch (actionSwitchTable()[actionByRequest.ordinal()]) 
                                    {
                                        case 54: 
                                        {
                                            this.handleUserAction(req, res.getWriter(), user);
                                            return;
                                        }
                                        case 101: 
                                        {
                                            this.saveUser(req, res.getWriter(), user);
                                            return;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                if (BuildFlags.isServletBuild() && user.hasRight(USERRIGHT.translate)) 
                                {
                                    switch (actionSwitchTable()[actionByRequest.ordinal()]) 
                                    {
                                        case 40: 
                                        {
                                            this.handler.showTranslation(req, res, param7);
                                            return;
                                        }
                                        case 100: 
                                        {
                                            this.handler.saveTranslation(req, res, param7);
                                            return;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                if (BuildFlags.isClientBuild()) 
                                {
                                    BuildFlags.isTrialBuild();
                                }
                                if (user.hasRight(USERRIGHT.editsurvey)) 
                                {
                                    switch (actionSwitchTable()[actionByRequest.ordinal()]) 
                                    {
                                        case 2: 
                                        {
                                            final PrintWriter out10 = res.getWriter();
                                            final String param18 = param7;
                                            LineBuffer lineBuffer6;
                                            (lineBuffer6 = new LineBuffer()).addLine(groupOpenTag());
                                            lineBuffer6.addLine("<h1>Add quota (" + encodeHtmlText(param18) + ")</h1>");
                                            lineBuffer6.addLine("Please enter one quota per row.<br><br>Variant 1: Just the name with its target.<br>Example:<br>NAME TARGET<br><br>Variant 2: Adding a additional description per quota.<br>Example:<br>NAME TARGET \"DESCRIPTION\"<br><br>Variant 3: Adding user restraints.<br>Example:<br>NAME TARGET \"DESCRIPTION\" \"USER-ID1 USER-ID2 ...\"<br>");
                                            lineBuffer6.addLine("<br>");
                                            lineBuffer6.addLine("<form action=\"" + this.actionUrl + "\" method=\"POST\" name=\"test\">");
                                            lineBuffer6.addLine("  <input type=\"hidden\" name=\"action\" value=\"uploadquota\">");
                                            lineBuffer6.addLine("  <input type=\"hidden\" name=\"survey\" value=\"" + encodeHtmlText(param18) + "\">");
                                            lineBuffer6.addLine("  <textarea name=\"filecontent\" cols=\"40\" rows=\"20\"></textarea>");
                                            lineBuffer6.addLine("  <br><input type=\"button\" onclick=\"showInFrame('test', 'save');\" value=\"Save\">");
                                            lineBuffer6.addLine("</form>");
                                            lineBuffer6.addLine(divCloseTag());
                                            lineBuffer6.writeTo(out10);
                                            return;
                                        }
                                        case 5: 
                                        {
                                            final PrintWriter out13 = res.getWriter();
                                            if (!this.getResourceAccess().surveyExists(param7)) 
                                            {
                                                this.renderAdbManager(out13, "There's no target project to import into.");
                                                return;
                                            }
                                            if ((param = req.getParameter("type")) != null && (param.equals("Cancelled") || param.equals("Completed"))) 
                                            {
                                                final boolean equals = param.equals("Completed");
                                                int[] import1 = new int[2];
                                                try 
                                                {
                                                    import1 = AdbClient.connect(this.adbApp).importResults(this, param7, equals, this.getResourceAccess());
                                                }
                                                catch (Exception ex7) 
                                                {
                                                    ex7.printStackTrace();
                                                }
                                                this.renderAdbManager(out13, String.format("%d/%d %s %s%s", import1[0], import1[0] + import1[1], param, "datafiles imported successfully.", ""));
                                                return;
                                            }
                                            this.renderAdbManager(out13, "ERROR admin_androidadbimport()");
                                            return;
                                        }
                                        case 6: 
                                        {
                                            final PrintWriter out14 = res.getWriter();
                                            boolean factoryReset = false;
                                            try 
                                            {
                                                factoryReset = AdbClient.connect(this.adbApp).factoryReset();
                                            }
                                            catch (Exception ex8) 
                                            {
                                                ex8.printStackTrace();
                                            }
                                            this.renderAdbManager(out14, factoryReset ? "Q. Android was resetted." : "Couldn't reset Q. Android.");
                                            return;
                                        }
                                        case 7: 
                                        {
                                            final PrintWriter out17 = res.getWriter();
                                            boolean deleteSurvey = false;
                                            try 
                                            {
                                                deleteSurvey = AdbClient.connect(this.adbApp).deleteSurvey(param7);
                                            }
                                            catch (Exception ex10) 
                                            {
                                                ex10.printStackTrace();
                                            }
                                            this.renderAdbManager(out17, deleteSurvey ? "Survey was removed." : "Couldn't remove survey.");
                                            return;
                                        }
                                        case 8: 
                                        {
                                            final PrintWriter out18 = res.getWriter();
                                            final String message;
                                            if ((param = req.getParameter("key")) != null && param.length() != 0) 
                                            {
                                                boolean licenseApp = false;
                                                try 
                                                {
                                                    licenseApp = AdbClient.connect(this.adbApp).licenseApp(param);
                                                }
                                                catch (Exception ex11) 
                                                {
                                                    ex11.printStackTrace();
                                                }
                                                message = licenseApp ? "Q. Android was successfully licensed." : "Sorry. Something went wrong.<br>Please check if you entered a valid license key and your tablet has a stable internet connection.";
                                            }
                                            else 
                                            {
                                                message = "Please enter a valid license key.";
                                            }
                                            this.renderAdbManager(out18, message);
                                            return;
                                        }
                                        case 9: 
                                        {
                                            final String param24 = param7;
                                            final HttpServletResponse resp3 = res;
                                            if (this.archivePath == null) 
                                            {
                                                this.handler.editSurvey(resp3, param24, "Couldn't archive survey. Missing archivePath in Q. configuration.");
                                                return;
                                            }
                                            if (this.getResourceAccess().isAvailable(param24)) 
                                            {
                                                this.handler.editSurvey(resp3, param24, "Archiving failed. An archive of this project already exists.");
                                                return;
                                            }
                                            try 
                                            {
                                                final File tmpFile;
                                                if ((tmpFile = this.getResourceAccess().exportFile(param24, this.archivePath + "/" + param24, false, ".qp", true)) == null || !tmpFile.exists()) 
                                                {
                                                    this.handler.editSurvey(resp3, param24, "Archiving failed. An error occured during creation of the Q. Project File.");
                                                    return;
                                                }
                                                this.getResourceAccess().archiveItem(param24);
                                                this.showMessage("The survey was successfully archived and deleted.<br>You are redirected to the main page in 3 seconds.", resp3.getWriter(), PAGE.CONTENTFRAME, MSG_TYPE.INFO);
                                                return;
                                            }
                                            catch (Exception ex12) 
                                            {
                                                this.handler.editSurvey(resp3, param24, "Archiving failed. An error occured during creation of the Q. Project File.");
                                                return;
                                            }
                                        }
                                        case 10: 
                                        {
                                            this.handler.setTransferFlagA(res, false);
                                            return;
                                        }
                                        case 11: 
                                        {
                                            this.handler.setTransferFlagA(res, true);
                                            return;
                                        }
                                        case 12: 
                                        {
                                            this.handler.setTransferFlagB(res, false);
                                            return;
                                        } 
                                        case 13: 
                                        {	
                                            this.handler.setTransferFlagB(res, true);
                                            return;
                                        }
                                        case 25: 
                                        {
                                            final PrintWriter printWriter9 = res.getWriter();
                                            final boolean b = req.getParameter("idtestmode") != null;
                                            final boolean b2 = req.getParameter("idunknown") != null;
                                            this.getResourceAccess().setStatus(param7, new IdConfig(b, b2, req.getParameter("idurlname")));
                                            this.renderIdConfig(printWriter9, true, param7);
                                            return;
                                        }
                                        case 28: 
                                        case 30: 
                                        case 44: 
                                        case 46: 
                                        case 63: 
                                        case 73: 
                                        case 95: 
                                        case 108: 
                                        case 122: 
                                        case 123: 
                                        case 126: 
                                        {
                                            this.handler.handleIdsAction(actionByRequest, req, res, param7, user);
                                            return;
                                        }
                                        case 29: 
                                        {
                                            this.renderScriptCheck(req, res.getWriter(), param7);
                                            return;
                                        }
                                        case 31: 
                                        {
                                            this.handler.resetTransferCache(res);
                                            return;
                                        }
                                        case 33: 
                                        {
                                            this.getResourceAccess().flushItem(param7);
                                            this.writeQuotaSection(res.getWriter(), user, param7);
                                            return;
                                        }
                                        case 34: 
                                        {
                                            final LineBuffer buildSurveyPage = this.buildSurveyPage(param7);
                                            final File tmpFile2 = new File(this.documentRoot + "/" + user.getName() + System.currentTimeMillis() + "_def_lang.lrs");
                                            try 
                                            {
                                                buildSurveyPage.writeFileWithEncoding(tmpFile2.getAbsolutePath(), "UTF-8");
                                                this.sendFileAttachment(res, tmpFile2, "def_lang.lrs");
                                            }
                                            catch (IOException ex13) 
                                            {
                                                ex13.printStackTrace();
                                            }
                                            finally 
                                            {
                                                if (tmpFile2.exists()) 
                                                {
                                                    tmpFile2.delete();
                                                }
                                            }
                                            return;
                                        }
                                        case 38: 
                                        {
                                            final PrintWriter out23 = res.getWriter();
                                            final String param29 = req.getParameter("name");
                                            final String param30 = req.getParameter("company");
                                            final String param31 = req.getParameter("password");
                                            if (!user.equals(new User(param30, param29, param31))) 
                                            {
                                                final String s7 = "Your transaction was cancelled because of an invalid login.";
                                                this.showMessage(s7, out23, PAGE.CONTENTFRAME, MSG_TYPE.ERROR);
                                                return;
                                            }
                                            if (param7 != null && param7.length() != 0) 
                                            {
                                                try 
                                                {
                                                    this.getResourceAccess().isHidden(param7);
                                                }
                                                catch (Exception ex15) 
                                                {
                                                    ex15.printStackTrace();
                                                }
                                                this.getResourceAccess().archiveItem(param7);
                                                final String s9 = "The survey was successfully deleted.<br>You are redirected to the main page in 3 seconds.";
                                                this.showMessage(s9, out23, PAGE.CONTENTFRAME, MSG_TYPE.INFO);
                                                return;
                                            }
                                            final String s8 = "The survey could not be found. Maybe it has already been deleted.<br>You are redirected to the main page in 3 seconds.";
                                            this.showMessage(s8, out23, PAGE.CONTENTFRAME, MSG_TYPE.ERROR);
                                            return;
                                        }
                                        case 41: 
                                        {
                                            this.handler.setSurveyFlag(res, param7, true);
                                            return;
                                        }
                                        case 47: 
                                        {
                                            this.handler.updateSurveySetting(res, param7, true);
                                            return;
                                        }
                                        case 49: 
                                        {
                                            this.handler.setSurveyFlag(res, param7, false);
                                            return;
                                        }
                                        case 53: 
                                        {
                                            this.handler.showSurveyDetails(res, param7);
                                            return;
                                        }
                                        case 55: 
                                        {
                                            this.handler.updateSurveySetting(res, param7, false);
                                            return;
                                        }
                                        case 56: 
                                        {
                                            this.sendSurveyExport(res, user, param7);
                                            return;
                                        }
                                        case 58: 
                                        {
                                            this.handler.handleSurveyUpload(req, res, param7);
                                            return;
                                        }
                                        case 60: 
                                        {
                                            this.handler.showSurveyFiles(res, param7);
                                            return;
                                        }
                                        case 61: 
                                        {
                                            this.writeFileManager(param7, res.getWriter(), "");
                                            return;
                                        }
                                        case 64: 
                                        {
                                            this.handleSurveyFileRequest(req, res, param7);
                                            return;
                                        }
                                        case 66: 
                                        {
                                            final LineBuffer surveyLog = this.getResourceAccess().getValueOrNull(param7);
                                            final File tmpFile3 = new File(this.documentRoot + "/" + user.getName() + System.currentTimeMillis() + "_surveylog.lst");
                                            try 
                                            {
                                                surveyLog.writeFileWithEncoding(tmpFile3.getAbsolutePath(), "UTF-8");
                                                this.sendFileAttachment(res, tmpFile3, "surveylog.lst");
                                            }
                                            catch (IOException ex16) 
                                            {
                                                ex16.printStackTrace();
                                            }
                                            finally 
                                            {
                                                if (tmpFile3.exists()) 
                                                {
                                                    tmpFile3.delete();
                                                }
                                            }
                                            return;
                                        }
                                        case 70: 
                                        {
                                            this.handler.processSurveyForm(req, res, param7);
                                            return;
                                        }
                                        case 72: 
                                        {
                                            this.renderIdConfig(res.getWriter(), false, param7);
                                            return;
                                        }
                                        case 80: 
                                        {
                                            this.handler.runTransferStepE(res);
                                            return;
                                        }
                                        case 82: 
                                        {
                                            this.handleSurveyPost(req, res, param7);
                                            return;
                                        }
                                        case 84: 
                                        {// Bildschirmaufnahme einer URL erstellen
                                            int delay = 100;
                                            int width = 1024;
                                            final String url;
                                            if (!CapiActionHandler.isNullOrEmpty(url = req.getParameter("url")) && !CapiActionHandler.isNullOrEmpty(param7)) 
                                            {
                                                final String delayParam = req.getParameter("delay");
                                                final String widthParam = req.getParameter("width");
                                                try 
                                                {
                                                    delay = Integer.parseInt(delayParam);
                                                    width = Integer.parseInt(widthParam);
                                                }
                                                catch (Exception ex) {}
                                                final File captureTarget = this.getResourceAccess().createTempFile(String.format("_cap-%s", param7));
                                                final File robotLog = new File(this.binPath + "/robot.log");
                                                final File capture;
                                                if ((capture = this.getResourceAccess().captureScreenshot(url, captureTarget, delay, width)) != null && capture.exists()) 
                                                {
                                                    this.sendFileAttachment(res, capture, capture.getName());
                                                    FileUtils.deleteRecursive(capture);
                                                    return;
                                                }
                                                if (robotLog.exists()) 
                                                {
                                                    this.sendFileAttachment(res, robotLog, robotLog.getName());
                                                    return;
                                                }
                                                this.sendNotFound(res);
                                                return;
                                            }
                                            res.getWriter().write("Invalid request: Missing url or survey parameter.");
                                            return;
                                        }
                                        case 85: 
                                        {
                                            String append;
                                            if ((append = req.getParameter("append")) == null) 
                                            {
                                                append = "";
                                            }
                                            if (!append.startsWith("&")) 
                                            {
                                                append = "&" + append;
                                            }
                                            final LineBuffer template = this.getResourceAccess().loadField(null, "gui/print.html");
                                            final NamedValue surveyValue = new NamedValue("$surveyname", new LiteralString(null, param7));
                                            final NamedValue paramsValue = new NamedValue("$params", new LiteralString(null, append));
                                            final NameTree values = new NameTree();
                                            values.add(surveyValue);
                                            values.add(paramsValue);
                                            template.substitute(values).writeTo(res.getWriter());
                                            return;
                                        }
                                        case 87: 
                                        {
                                            this.handler.showSurveyLog(res, param7, user);
                                            return;
                                        }
                                        case 91: 
                                        {
                                            this.handler.handleSurveyImport(req, res, param7);
                                            return;
                                        }
                                        case 92: 
                                        {
                                            this.handler.exportData(req, res, user, param7, false, true);
                                            return;
                                        }
                                        case 94: 
                                        {
                                            this.handler.handleSurveyCopy(req, res, param7);
                                            return;
                                        }
                                        case 97: 
                                        {
                                            final PrintWriter out = res.getWriter();
                                            final String fileName = req.getParameter("filename");
                                            final String fileContent = req.getParameter("filecontent");
                                            if (req.getParameter("save") != null) 
                                            {
                                                final LineBuffer content = new LineBuffer();
                                                content.addLine(fileContent);
                                                this.getResourceAccess().saveFile(param7, fileName, content);
                                            }
                                            else if (req.getParameter("delete") != null && req.getParameter("confirm") != null) 
                                            {
                                                this.getResourceAccess().deleteFile(param7, fileName);
                                            }
                                            this.writeFileManager(param7, out, "");
                                            return;
                                        }
                                        case 98: 
                                        {
                                            this.handler.handleSurveySettings(req, res, param7);
                                            return;
                                        }
                                        case 99: 
                                        {
                                            this.handler.saveSurveySettings(req, res, param7);
                                            return;
                                        }
                                        case 102: 
                                        {
                                            final String[] access = req.getParameterValues("access");
                                            this.getResourceAccess().setUserAccess(param7, access);
                                            this.handler.editSurvey(res, param7, "User assignment saved.");
                                            return;
                                        }
                                        case 104: 
                                        {
                                            this.writeSurveyPage(req, user, res.getWriter(), param7);
                                            return;
                                        }
                                        case 105: 
                                        {
                                            this.processSurveyRequest(req, res, param7);
                                            return;
                                        }
                                        case 109: 
                                        {
                                            this.writeQuotaSection(res.getWriter(), user, param7);
                                            return;
                                        }
                                        case 110: 
                                        {
                                            this.handler.showTransferPage(res);
                                            return;
                                        }
                                        case 111: 
                                        {
                                            this.handler.showTransferSetup(res);
                                            return;
                                        }
                                        case 115: 
                                        {
                                            this.handler.showTransferQueue(res);
                                            return;
                                        }
                                        case 116: 
                                        {
                                            this.handler.showTransferLog(res);
                                            return;
                                        }
                                        case 121: 
                                        {
                                            this.handler.handleSurveyResources(req, res, param7);
                                            return;
                                        }
                                        case 124: 
                                        {
                                            this.writeSurveyForm(req, res.getWriter(), user, param7);
                                            return;
                                        }
                                        case 125: 
                                        {
                                            this.writeSurveyInfo(res.getWriter(), param7);
                                            return;
                                        }
                                        default: 
                                        {
                                            if (BuildFlags.isServletBuild()) 
                                            {
                                                switch (actionSwitchTable()[actionByRequest.ordinal()]) 
                                                {
                                                    case 1: 
                                                    {
                                                        this.handler.addLanguage(req, res, param7, user);
                                                        return;
                                                    }
                                                    case 45: 
                                                    {
                                                        this.handler.setTranslationEnabled(res, param7, true);
                                                        return;
                                                    }
                                                    case 51: 
                                                    {
                                                        this.handler.setTranslationEnabled(res, param7, false);
                                                        return;
                                                    }
                                                    case 76: 
                                                    {
                                                        this.handler.setTranslators(req, res, param7, user);
                                                        return;
                                                    }
                                                    case 79: 
                                                    {
                                                        this.handler.deleteLang(req, res, param7, user);
                                                        return;
                                                    }
                                                    case 93: 
                                                    {
                                                        this.handler.saveLanguageAssign(req, res, param7);
                                                        return;
                                                    }
                                                    case 106: 
                                                    {
                                                        this.handler.uploadNativeLang(req, res, param7, user);
                                                        return;
                                                    }
                                                    case 119: 
                                                    {
                                                        this.handler.showTranslationMain(res, param7, user);
                                                        return;
                                                    }
                                                    default:
                                                        break;
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                                if (user.hasRight(USERRIGHT.license)) 
                                {
                                    switch (actionSwitchTable()[actionByRequest.ordinal()]) 
                                    {
                                        case 39: 
                                        {
                                            this.handler.licenseProduct(req, res);
                                            return;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                SurveyRequestHandler.showError(res, "This function is not available for your login or currently disabled.");
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    private static String encodeHtmlText(final String text)
    {
        if (text == null)
        {
            return "null";
        }
        final StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            final char c = text.charAt(i);
            switch (c)
            {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

}
