package quabedex.html.server;

import static quabedex.base.Ressources.cssClassName;
import static quabedex.base.Ressources.cssClassNames;
import static quabedex.base.Ressources.renderElement;
import static quabedex.base.Ressources.renderElementWithId;

import com.google.gson.Gson;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.maildispatcher.MailDispatcherHandler;
import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.usage.model.QCase;
import de.jalvivan.q.usage.model.QServer;
import de.jalvivan.q.usage.model.Survey;
import de.jalvivan.q.usage.stats.UsageRecord;
import de.jalvivan.q.webcati.WebCatiHandler;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import quabedex.base.AbstractQuestion2;
import quabedex.base.Block;
import quabedex.base.BreakCounts;
import quabedex.base.BuildFlags;
import quabedex.base.CSS_CLASS;
import quabedex.base.ComputeParser;
import quabedex.base.CounterSettings;
import quabedex.base.DataEntity;
import quabedex.base.EntityMap;
import quabedex.base.HitCounter;
import quabedex.base.IdConfig;
import quabedex.base.IdRecord;
import quabedex.base.LineBuffer;
import quabedex.base.ListQuestion;
import quabedex.base.LiteralString;
import quabedex.base.Logger;
import quabedex.base.MediaEntry;
import quabedex.base.NameTree;
import quabedex.base.NamedValue;
import quabedex.base.PreprocessorReader;
import quabedex.base.ProgressStatistics;
import quabedex.base.PropertyFile;
import quabedex.base.QuotaEntity;
import quabedex.base.Record;
import quabedex.base.RequestCounter;
import quabedex.base.RequestParams;
import quabedex.base.ResourceWrapper;
import quabedex.base.RessourceAccess;
import quabedex.base.RessourceAccessImpl;
import quabedex.base.Ressources;
import quabedex.base.Ressources.DOM_ELEMENT;
import quabedex.base.Ressources.MSG_TYPE;
import quabedex.base.Ressources.PAGE;
import quabedex.base.Ressources.SU_RETURN_CODE;
import quabedex.base.Screen2;
import quabedex.base.SessionStore;
import quabedex.base.SummaryConfig;
import quabedex.base.SurveyInterview;
import quabedex.base.SurveyState;
import quabedex.base.TextPrinter;
import quabedex.base.TextSource;
import quabedex.base.User;
import quabedex.base.Value;
import quabedex.base.ValueVariable;
import quabedex.base.VarIncSettings;
import quabedex.base.datatransfer.android.adb.AdbClient;
import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.datatransfer.requests.responses.SurveyUploadRequest;
import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.IDMODE;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.ID_SOURCE;
import quabedex.base.enums.LOCATION;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.base.enums.SURVEYSTARTRESULT;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.enums.USERROLE;
import quabedex.base.filter.SurveyFileFilter;
import quabedex.base.json.JSONCreator;
import quabedex.base.json.export.JsonQuestionnaire;
import quabedex.base.json.model.AndroidDevice;
import quabedex.base.json.model.CaseCookie;
import quabedex.base.json.model.ChangeQuotaPage;
import quabedex.base.json.model.PayloadLogin;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.ResponseFrame;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.FileUtils;
import quabedex.base.CheckResult;
import quabedex.base.misc.LicenseCrypto;
import quabedex.base.misc.LicenseInformation;
import quabedex.base.preload.ConnectionProvider;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;
import quabedex.html.qview.EnabledQViewFactory;
import quabedex.html.qview.HtmlSurveyState;
import quabedex.html.qview.LineBufferWriter;
import quabedex.html.qview.QViewFactory;
import quabedex.html.qview.QuestionnaireView;
import quabedex.html.qview.TemplateSections;
import quabedex.html.screen.ScreenRenderer;

/**
 * Handles the processing of all survey related requests from a browser.
 */
@SuppressWarnings({ "nls", "hiding", "synthetic-access", "static-method", "boxing"})
public final class SurveyRequestHandler3
{
    private boolean running;
    private Company company;
    private UsageRecord usageModel;
    private final Lock lock = new ReentrantLock();

    private HashMap<String, Boolean> booleanSettings;

    private HashMap<String, Progress> progressByKey;

    private long lastUpdate;

    private SurveyRequestHandler handler;

    private WebCatiHandler webCatiService;
    private MailDispatcherHandler mailDispatcher;

    private CapiActionHandler capi;

    /**
     * The server-global Logger for non-interview related messages, writing to
     * System.out.
     */
    private Logger logger;

    /**
     * The following variables hold server-specific config parameters.
     */
    private String archivePath;

    private String binPath;
    private String docPath;
    private String modelPath;
    private String documentRoot;
    /**
     * URL used as form action and link target in the generated pages
     */
    private String actionUrl;

    private String serverName;
    private String backupPath;
    private String baseDir;
    // The userdata directory where datafiles are stored.
    private String dataDir;

    private JSONCreator jsonCreator;

    private List<CaseCookie> caseCookies;

    // The timeout for session cleanup.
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
    private String proxyIp = null;

    private int port = 8080;

    /**
     * These settings are static and shared by all instances. Each config-reading constructor
     * overwrites them for every instance.
     */
    private static String catiCustomer = "ACME";
    private static String catiPassword = "root";
    private static String catiUser = "root";

    private boolean adminSecureOnly;
    private boolean debug;

    private boolean demoVersion;
    private String cachedUser;
    private String adminUrl;
    // Start of the valid time range for the demo version.
    private long demoStartTime;
    private long lastAccessTime = 0;

    private File adbApp;

    /**
     * Cache with survey interviews that are currently running
     */
    private QViewRegistry interviewRegistry;

    /**
     * The resources for surveys are accessed through these implementations,
     * configured from the settings read in the constructor.
     */
    private RessourceAccess resourceAccess;
    private RessourceAccess databaseResourceAccess;

    private DatabaseAccess databaseAccess;

    private SurveyRequestHandler2 gateway;

    private ResourceWrapper dataManager;

    private SessionStore serverStatus;

    private RequestCounter requestCounter;

    /**
     * Lower-cased variable names read from blacklist.txt.
     */
    public static Set<String> varNameBlacklist = new HashSet<String>();

    /** Map from string representation to enum instance. */
    private static HashMap<String, SERVLET_ACTION> actionByName = null;

    private Datalists datalists;

    /** JDBC settings, can be overridden in qonline.cfg. */
    private static String jdbcUrl = "jdbc:postgresql://localhost:5432/";

    private static String jdbcUser = "postgres";

    private static String jdbcPassword = "postgres";

    /** URL of the licence server, qonline.cfg licenseServerUrl; none means no licence server. */
    private static String licenseServerUrl = null;

    /** URL the usage data are sent to, qonline.cfg usageServerUrl. */
    private static String usageServerUrl = "http://services.example/usage/UsageStats";

    private static String DB_USR = "root";
    private static String DB_PWD = "root";

    private static String VENDOR_ID = "ACME";

    private long timestamp;
    private RessourceAccess alternateResourceAccess;

    // host name
    private String hostName;

    public static Set<String> activeKeys = new HashSet<String>();

    private static int[] idModeOrdinals;
    private static int[] surveyStartResultOrdinals;
    private static int[] locationOrdinals;
    private static int[] gtcResultOrdinals;

    static {
        // Filled once per class load. Keys are the exact enum constant names, so lookups are
        // case-sensitive.
        if (actionByName == null) {
            actionByName = new HashMap<String, SERVLET_ACTION>();
            for (SERVLET_ACTION action : SERVLET_ACTION.values()) {
                actionByName.put(action.name(), action);
            }
        }
    }

    /**
     * Initializes the server without reading a configuration.
     */
    public SurveyRequestHandler3() {
        this.running = true;
        caseCookies = new LinkedList<CaseCookie>();
        this.logger = BuildFlags.isJsonBuild() ? new ScreenRenderer(
                new TextPrinter(System.out)) : new QViewFactory(
                        new TextPrinter(System.out));
        this.booleanSettings = new HashMap<String, Boolean>();
        this.progressByKey = new HashMap<String, Progress>();
        this.interviewRegistry = new QViewRegistry();
        this.datalists = new Datalists();

        this.serverStatus = new SessionStore(true);
        this.requestCounter = new RequestCounter();

        this.jsonCreator = new JSONCreator(this);

        this.handler = new SurveyRequestHandler(this);

        this.webCatiService = new WebCatiHandler(this);
        this.mailDispatcher = new MailDispatcherHandler(this);
        this.capi = new CapiActionHandler(this);

        // In this constructor resourceAccess has not been assigned, so the wrapper receives null.
        dataManager = new ResourceWrapper(resourceAccess);
        gateway = new SurveyRequestHandler2(this);

        this.demoStartTime = 0;
        this.lastUpdate = 0;
    }

    /**
     * Initializes the server by reading the qonline.cfg file in the
     * given directory. Settings missing there keep their default values.
     */
    public SurveyRequestHandler3(String baseDir) {
        this.running = true;
        this.caseCookies = new LinkedList<CaseCookie>();
        this.baseDir = baseDir;
        this.logger = BuildFlags.isJsonBuild() ? new ScreenRenderer(
                new TextPrinter(System.out)) : new QViewFactory(
                        new TextPrinter(System.out));
        this.booleanSettings = new HashMap<String, Boolean>();
        this.progressByKey = new HashMap<String, Progress>();
        this.interviewRegistry = new QViewRegistry();
        this.datalists = new Datalists();

        String surveyPath;
        String mediaPath;

        surveyPath = "surveys";
        mediaPath = surveyPath;
        binPath = "bin";
        docPath = "doc";
        modelPath = this.baseDir + "/models";
        documentRoot = "root";
        actionUrl = "SurveyServlet";

        // one config file is expected per Tomcat instance at this path
        String s = this.baseDir + "/qonline.cfg";
        logger.println("searching for configuration file at: " + s);
        File f = new File(s);
        if (!f.exists()) {
            logger.error("configuration file not found!");
        } else {
            logger.println("- found!");
        }

        PropertyFile pf;
        File gtcApp = null;
        try {
            pf = new PropertyFile(s);
            if (pf.hasProperty("maxIdleSeconds")) {
                // parseIntOrZero turns unparsable text into 0, so a malformed maxIdleSeconds gives
                // a timeout of 0 rather than keeping the 600 default.
                sessionTimeout = ComputeParser
                        .parseIntOrZero(pf.getProperty("maxIdleSeconds"));
            }
            if (pf.hasProperty("timeOutCheckInterval")) {
                cacheTimeout = ComputeParser.parseIntOrZero(
                        pf.getProperty("timeOutCheckInterval"));
            }
            if (pf.hasProperty("URLName")) {
                actionUrl = pf.getProperty("URLName");
            }
            if (pf.hasProperty("surveyPath")) {
                surveyPath = pf.getProperty("surveyPath");
            }
            if (pf.hasProperty("archivePath")) {
                archivePath = pf.getProperty("archivePath");
            }
            if (pf.hasProperty("binPath")) {
                binPath = pf.getProperty("binPath");
            }
            if (pf.hasProperty("docPath")) {
                docPath = pf.getProperty("docPath");
            }
            if (pf.hasProperty("modelPath")) {
                modelPath = pf.getProperty("modelPath");
            }
            if (pf.hasProperty("documentRoot")) {
                documentRoot = pf.getProperty("documentRoot");
            }
            if (pf.hasProperty("mediaRoot")) {
                mediaPath = pf.getProperty("mediaRoot");
            }
            if (pf.hasProperty("adminSecureOnly")) {
                adminSecureOnly = ComputeParser
                        .parseYesNo(pf.getProperty("adminSecureOnly"), logger);
            }
            if (pf.hasProperty("logRequests")) {
                debug = ComputeParser
                        .parseYesNo(pf.getProperty("logRequests"), logger);
            }
            if (pf.hasProperty("gtcApp")) {
                gtcApp = new File(pf.getProperty("gtcApp"));
            }
            if (pf.hasProperty("adbApp")) {
                adbApp = new File(pf.getProperty("adbApp"));
            }
            if (pf.hasProperty("serverName")) {
                serverName = pf.getProperty("serverName");
            }
            if (pf.hasProperty("backupPath")) {
                backupPath = pf.getProperty("backupPath");
            }
            if (pf.hasProperty("presetDataPath")) {
                dataDir = pf.getProperty("presetDataPath");
            }
            if (pf.hasProperty("proxyIp")) {
                proxyIp = pf.getProperty("proxyIp");
            }
            if (pf.hasProperty("proxyPort")) {
                // A malformed proxyPort likewise becomes 0, not the 8080 default.
                port = ComputeParser
                        .parseIntOrZero(pf.getProperty("proxyPort"));
            }
            if (pf.hasProperty("catiCust")) {
                catiCustomer = pf.getProperty("catiCust");
            }
            if (pf.hasProperty("catiPass")) {
                catiPassword = pf.getProperty("catiPass");
            }
            if (pf.hasProperty("catiUser")) {
                catiUser = pf.getProperty("catiUser");
            }
            if (pf.hasProperty("maxMemoryLoad")) {
                loadLimit = ComputeParser
                        .parseIntOrZero(pf.getProperty("maxMemoryLoad"));
                // Any maxMemoryLoad outside 5 to 95 falls back to 80. This includes 0, which is
                // what an unparsable value yields, so "abc" also ends up as 80.
                if (loadLimit < 5 || loadLimit > 95) {
                    loadLimit = 80;
                }
            }
            if (pf.hasProperty("maxNumBackups")) {
                // An unparsable value also parses to 0, so the limit check below treats it as
                // unlimited, just like "0" or "-3".
                maxNumBackups = ComputeParser
                        .parseIntOrZero(pf.getProperty("maxNumBackups"));
                // a non-positive value means no limit
                if (maxNumBackups <= 0) {
                    maxNumBackups = Integer.MAX_VALUE;
                }
            }

            boolean resetDb = false;

            if (pf.hasProperty("jdbcUrl")) {
                jdbcUrl = pf.getProperty("jdbcUrl");
            }
            if (pf.hasProperty("jdbcUser")) {
                jdbcUser = pf.getProperty("jdbcUser");
            }
            if (pf.hasProperty("jdbcPassword")) {
                jdbcPassword = pf.getProperty("jdbcPassword");
            }
            if (pf.hasProperty("licenseServerUrl")) {
                licenseServerUrl = pf.getProperty("licenseServerUrl");
            }
            if (pf.hasProperty("usageServerUrl")) {
                usageServerUrl = pf.getProperty("usageServerUrl");
            }
            if (pf.hasProperty("jdbcDropAndCreateTables")) {
                // Only the value "true", in any letter case, turns on the reset. Any other value
                // leaves resetDb false.
                if ((pf.getProperty("jdbcDropAndCreateTables") != null)
                        && pf.getProperty("jdbcDropAndCreateTables")
                        .equalsIgnoreCase("true")) {
                    resetDb = true;
                }
            }
            if (jdbcUrl.endsWith("translation")) {
                jdbcUrl = "jdbc:postgresql://localhost:5432/";
            }

            databaseAccess = new DatabaseAccess(resetDb);

            this.resourceAccess = new RessourceAccessImpl(this, surveyPath,
                    mediaPath, this.baseDir, archivePath, backupPath, modelPath,
                    documentRoot, logger, gtcApp, binPath);

            this.databaseResourceAccess = new ConnectionProvider(this,
                    surveyPath, mediaPath, this.baseDir, archivePath, backupPath,
                    modelPath, documentRoot, logger, gtcApp, binPath);

            if (surveyPath == null) {
                logger.error("No survey root directory specified!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The blacklist is read whether or not the config file was found or parsed.
        readVarNameBlacklist();

        this.serverStatus = new SessionStore(true);
        this.requestCounter = new RequestCounter();

        this.jsonCreator = new JSONCreator(this);

        this.handler = new SurveyRequestHandler(this);

        this.webCatiService = new WebCatiHandler(this);
        this.mailDispatcher = new MailDispatcherHandler(this);
        this.capi = new CapiActionHandler(this);

        // The thread is started only after the handlers exist. It uses the cacheTimeout value as
        // read from the config.
        TimeoutThread timeoutThread = new TimeoutThread(this,
                this.cacheTimeout, this.logger.getPrinter());
        timeoutThread.start();

        // Wraps whatever resourceAccess holds at this point, which is null if the config block
        // failed early.
        this.dataManager = new ResourceWrapper(this.resourceAccess);
        gateway = new SurveyRequestHandler2(this);

        this.demoStartTime = 0;

        this.lastUpdate = 0;

        // demoVersion must be set before startUsageTracking, because tracking starts only when
        // demoVersion is true.
        this.demoVersion = tryDefaultLicense();

        LicenseChecker licChkThread = new LicenseChecker(this);
        new Thread(licChkThread).start();

        startUsageTracking();
    }

    /**
     * Answers an autocomplete request with a JSON list of value/label maps. A missing term or
     * type, an unknown type, a bad number parameter, any database error or an empty result all
     * send the single placeholder entry instead.
     */
    private static void writeAutocompleteSuggestions(HttpServletRequest request, HttpServletResponse response)
    {
        List<Map<String, String>> res = new LinkedList<>();
        Map<String, String> data = new HashMap<>();
        data.put("value", "empty");
        data.put("label", "Keine Suchergebnisse.");
        res.add(data);

        String type = request.getParameter("type");

        String query;
        if (CapiActionHandler.isNullOrEmpty(query = request.getParameter("term")) || CapiActionHandler.isNullOrEmpty(type))
        {
            SurveyRequestHandler.writeJson(response, res);
            return;
        }

        // Lower-casing here pairs with lower() on the columns in SQL, making the LIKE match
        // case-insensitive.
        query = query.toLowerCase();

        List<Map<String, String>> rows = new LinkedList<>();
        Connection connect = null;
        java.sql.PreparedStatement preparedStatement = null;
        try
        {
            Class.forName("org.postgresql.Driver");

            String dbName = "MiLPOI";
            String user = jdbcUser;
            String pwd = jdbcPassword;

            connect = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + dbName, user, pwd);

            if (type.equals("gemeinden"))
            {
                // Each whitespace-separated word adds its own LIKE condition joined by "and", so
                // every word must occur somewhere in the name; e.g. "bad hom" yields two
                // placeholders bound to "%bad%" and "%hom%".
                String[] terms = query.split("\\s");
                StringBuilder builder = new StringBuilder();
                builder.append("select * from gemeinden g where");
                for (int i = 0; i < terms.length; ++i)
                {
                    if (i > 0)
                    {
                        builder.append(" and");
                    }

                    builder.append(" (lower(g.gemeinde) like ?) ");
                }

                builder.append(" order by g.gemeinde;");
                preparedStatement = connect.prepareStatement(builder.toString());
                int index = 1;
                for (String term : terms)
                {
                    preparedStatement.setString(index++, "%" + term + "%");
                }
                ResultSet resultSet = preparedStatement.executeQuery();
                if (resultSet != null)
                {
                    while (resultSet.next())
                    {
                        data = new HashMap<>();
                        data.put("value", resultSet.getString(1));
                        data.put("label", resultSet.getString(2).trim());

                        rows.add(data);
                    }
                }
            }
            else if (type.equals("strassen"))
            {
                int key;
                try
                {
                    // A missing or non-numeric gkz ends the request with the placeholder answer
                    // rather than an error.
                    key = Integer.parseInt(request.getParameter("gkz"));
                }
                catch (Exception exc)
                {
                    SurveyRequestHandler.writeJson(response, res);
                    return;
                }

                preparedStatement = connect.prepareStatement("select idstn, stn, ort, ot from strassen where gkz = ? and lower(stn) like ? order by stn;");
                preparedStatement.setInt(1, key);
                preparedStatement.setString(2, "%" + query.trim() + "%");
                ResultSet resultSet = preparedStatement.executeQuery();
                if (resultSet != null)
                {
                    Set<String> check = new HashSet<>();
                    while (resultSet.next())
                    {
                        String street = resultSet.getString(2).trim();

                        String uniqueSuffix = "";
                        // A street name seen before gets its place and district appended so the
                        // labels stay distinguishable; the first occurrence keeps the bare name,
                        // and a suffix is added only when both parts are non-empty.
                        if (check.contains(street))
                        {
                            String location = resultSet.getString(3).trim(), subDist = resultSet.getString(4).trim();
                            if (!(CapiActionHandler.isNullOrEmpty(location) || CapiActionHandler.isNullOrEmpty(subDist)))
                            {
                                uniqueSuffix = String.format(" (%s %s)", location, subDist);
                            }
                        }

                        check.add(street);

                        data = new HashMap<>();
                        data.put("value", resultSet.getString(1));

                        street = String.format("%s%s", street, uniqueSuffix);
                        data.put("label", street);

                        rows.add(data);
                    }
                }
            }
            else if (type.equals("poi"))
            {
                String[] terms = query.split("\\s");
                StringBuilder builder = new StringBuilder();
                builder.append("select id, trim(name), trim(plz), trim(ort), trim(str_hnr) from pois p where");

                for (int i = 0; i < terms.length; ++i)
                {
                    if (i > 0)
                    {
                        // The leading space before "and" is missing here, so the SQL relies on the
                        // preceding ")" to separate tokens.
                        builder.append("and ");
                    }

                    // Name and district are concatenated without separator, so a word may also
                    // match across their boundary.
                    builder.append("(lower(concat(trim(name), trim(ot))) like ?)");
                }

                builder.append(" order by p.name;");
                preparedStatement = connect.prepareStatement(builder.toString());
                for (int i = 0; i < terms.length; ++i)
                {
                    String t = terms[i];
                    preparedStatement.setString(i + 1, "%" + t.trim() + "%");
                }

                ResultSet resultSet = preparedStatement.executeQuery();
                if (resultSet != null)
                {
                    while (resultSet.next())
                    {
                        String name = resultSet.getString(2);
                        String plz = resultSet.getString(3);
                        String ort = resultSet.getString(4);
                        String addition;
                        if (!CapiActionHandler.isNullOrEmpty(addition = resultSet.getString(5)))
                        {
                            name = name.concat(", " + addition);
                        }

                        String loc = "";
                        if (!CapiActionHandler.isNullOrEmpty(plz))
                        {
                            loc = plz;
                        }

                        if (!CapiActionHandler.isNullOrEmpty(ort))
                        {
                            // The label becomes "name, street (plz ort)", with each part dropped
                            // when empty; e.g. plz "80331" and ort "München" give " (80331
                            // München)".
                            String sep = (loc.isEmpty()) ? "" : " ";

                            loc = loc.concat(sep + ort);
                        }

                        if (!loc.isEmpty())
                        {
                            name = String.format("%s (%s)", name, loc);
                        }

                        data = new HashMap<>();
                        data.put("value", resultSet.getString(1));
                        data.put("label", name);

                        rows.add(data);
                    }
                }
            }
            else if (type.equals("haltestellen"))
            {
                String[] terms = query.split("\\s");
                StringBuilder builder = new StringBuilder();
                builder.append("select * from haltestellen h where");
                for (int i = 0; i < terms.length; ++i)
                {
                    if (i > 0)
                    {
                        builder.append(" and");
                    }

                    builder.append(" (lower(h.haltestelle) like ?) ");
                }

                builder.append(" order by h.haltestelle;");
                preparedStatement = connect.prepareStatement(builder.toString());
                int index = 1;
                for (String term : terms)
                {
                    preparedStatement.setString(index++, "%" + term + "%");
                }
                ResultSet resultSet = preparedStatement.executeQuery();
                if (resultSet != null)
                {
                    while (resultSet.next())
                    {
                        data = new HashMap<>();
                        data.put("value", resultSet.getString(1));
                        data.put("label", resultSet.getString(2).trim());

                        rows.add(data);
                    }
                }
            }
            else if (type.equals("gemeinden_de_fr_be"))
            {
                // A missing or non-numeric land value throws and is caught below, producing the
                // placeholder answer.
                int landKey = Integer.parseInt(request.getParameter("land"));
                String[] terms = query.split("\\s");
                StringBuilder builder = new StringBuilder();
                builder.append("select * from gemeinden_de_fr_be g where land = ? and");
                for (int i = 0; i < terms.length; ++i)
                {
                    if (i > 0)
                    {
                        builder.append(" and");
                    }

                    builder.append(" (lower(g.gemeinde) like ?) ");
                }

                builder.append(" order by g.gemeinde;");
                preparedStatement = connect.prepareStatement(builder.toString());
                preparedStatement.setInt(1, landKey);
                // Placeholder 1 is the country key, so term placeholders start at 2.
                int index = 2;
                for (String term : terms)
                {
                    preparedStatement.setString(index++, "%" + term + "%");
                }
                ResultSet resultSet = preparedStatement.executeQuery();
                if (resultSet != null)
                {
                    while (resultSet.next())
                    {
                        data = new HashMap<>();
                        data.put("value", resultSet.getString(1));
                        // This table's label comes from the third column, unlike the other tables,
                        // which use the second.
                        data.put("label", resultSet.getString(3).trim());

                        rows.add(data);
                    }
                }
            }

            // Statement and connection are closed here on the normal path; the finally block
            // also closes them on every other path.
            if (preparedStatement != null)
            {
                preparedStatement.close();
            }
            if (connect != null)
            {
                connect.close();
            }
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
            SurveyRequestHandler.writeJson(response, res);
            return;
        }
        finally
        {
            closeQuietly(preparedStatement, connect);
        }

        if (rows.isEmpty())
        {
            SurveyRequestHandler.writeJson(response, res);
        }
        else
        {
            SurveyRequestHandler.writeJson(response, rows);
        }
    }

    public final Logger getLogger()
    {
        return logger;
    }

    public final String getArchivePath()
    {
        return archivePath;
    }

    public final String getDocPath()
    {
        return docPath;
    }

    public final String getDocumentRoot()
    {
        return documentRoot;
    }

    public final SurveyRequestHandler getResponseWriter()
    {
        return handler;
    }

    public final String getLicensee()
    {
        return cachedUser;
    }

    public final long getLfdRange()
    {
        return demoStartTime;
    }

    public final String getRemainingTimeText()
    {
        return formatExpiry(lastAccessTime);
    }

    /**
     * Long.MAX_VALUE marks an unlimited license; any other value is added to the current time and
     * shown as a date, e.g. 86400000 ms shows tomorrow's date.
     */
    public static String formatExpiry(long timeRemainingMs)
    {
        if (timeRemainingMs == Long.MAX_VALUE)
        {
            return "unlimited";
        }

        return new SimpleDateFormat("dd.MM.yyyy").format(new Date(new Date().getTime() + timeRemainingMs));
    }

    public final long getRemainingLicenseTime()
    {
        return lastAccessTime;
    }

    public final ResourceWrapper getSurveyContext()
    {
        return dataManager;
    }

    public static Part getUploadedFile(HttpServletRequest request)
    {
        List<Part> parts;
        // Returns the first uploaded part or null when none was sent.
        if ((parts = getUploadedFiles(request)).isEmpty())
        {
            return null;
        }

        return parts.get(0);
    }

    /**
     * Collects parts named "file-0", "file-1", ... in order and stops at the first missing index,
     * so a gap hides all later parts. An I/O or servlet error keeps what was collected so far.
     */
    public static List<Part> getUploadedFiles(HttpServletRequest request)
    {
        List<Part> parts = new LinkedList<>();
        if (request == null)
        {
            return parts;
        }

        try
        {
            Part part;
            int count = 0;
            do
            {
                if ((part = request.getPart("file-" + count)) != null)
                {
                    parts.add(part);
                }

                ++count;
            }
            while (part != null);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ServletException e)
        {
            e.printStackTrace();
        }

        return parts;
    }

    public static boolean isMultipartRequest(HttpServletRequest request)
    {
        if (request == null)
        {
            return false;
        }

        String type;
        // The content type is compared in lower case so "Multipart/Form-Data" also counts.
        if ((type = request.getContentType()) != null && type.toLowerCase().contains("multipart/form-data"))
        {
            return true;
        }

        return false;
    }

    public final boolean isFinished()
    {
        return demoVersion;
    }

    /**
     * The argument is not read; the flag is always set to true.
     */
    public final void markFinished(boolean checkResourceAccess)
    {
        demoVersion = true;
    }

    private boolean hasAdbApp()
    {
        if (adbApp == null)
        {
            return false;
        }

        return adbApp.exists();
    }

    private boolean isGtcInstalled()
    {
        return resourceAccess.isGtcInstalled();
    }

    public final File getAdbApp()
    {
        return adbApp;
    }

    private synchronized boolean tryDefaultLicense()
    {
        return activateLicense(null, false);
    }

    public final synchronized boolean activateLicense(String licenseCode, boolean cached)
    {
        // Builds without the demo license flag are always treated as licensed without time limit
        // and never contact the license server.
        if (!BuildFlags.isLicenseDemo())
        {
            cachedUser = "Northwind Research Ltd";
            lastAccessTime = Long.MAX_VALUE;
            return true;
        }

        long remainingTimeMs = 0, lfd = 0;
        boolean success = false, fromString = false, trusted = false;

        String baseUrl = null;
        String company = null;
        LicenseInformation info, storedInfo;
        // A null code means the license is looked up through the resource access; a given code is
        // used as the base URL and, on failure, makes the method return false without the offline
        // fallback.
        if (licenseCode == null)
        {
            System.out.print("| searching for license file... ");
            if (resourceAccess.isReady())
            {
                System.out.println("found!");
                baseUrl = resourceAccess.getBaseUrl();
            }
            else
            {
                System.out.println("not found!");
            }
        }
        else
        {
            fromString = true;
            baseUrl = licenseCode;

            System.out.println("| using license key... ");
        }

        if (baseUrl != null)
        {
            if (!cached)
            {
                System.out.println("| trying to register at license server... ");
            }

            info = LicenseInformation.requestLicense(createProxy(), baseUrl, cached);

            remainingTimeMs = info.timeRemaining;
            company = info.company;
            lfd = info.lfd;

            String response = "success!";
            // The server signals a connection error with a negative time and an unknown or expired
            // license with zero.
            if (remainingTimeMs < 0)
            {
                response = "connection error!";
            }
            else if (remainingTimeMs == 0)
            {
                response = "| license unknown or expired.";
            }
            else
            {
                resourceAccess.reload();
                success = true;
            }

            if (!cached)
            {
                System.out.println(response);
            }
        }

        // no online registration: fall back to the locally stored license
        if (!success)
        {
            if (fromString)
            {
                return false;
            }

            System.out.println("retrieving license information...");
            LicenseInformation trustedInfo;
            if ((trustedInfo = resourceAccess.getLicense()) != null)
            {
                String path;
                if (!CapiActionHandler.isNullOrEmpty(path = resourceAccess.getBaseDir()))
                {
                    trusted = path.equals(trustedInfo.key);
                }

                if (trusted)
                {
                    System.out.println("|");
                }
            }

            storedInfo = (trusted) ? null : LicenseInformation.loadStored();
            // The offline path is accepted either when the resource base dir equals the stored
            // key, or when the locally saved license equals the one held by the resource access;
            // loadStored is skipped when the first check already passed.
            if (trusted || (storedInfo != null && trustedInfo != null && storedInfo.equals(trustedInfo)))
            {
                company = trustedInfo.company;
                lfd = trustedInfo.lfd;
                baseUrl = trustedInfo.key;

                System.out.println("| valid offline setup.");

                storedInfo = trustedInfo;
                System.out.println("| checking remaining license time.");
                trustedInfo = LicenseInformation.requestLicense(createProxy(), baseUrl, true);
                remainingTimeMs = trustedInfo.timeRemaining;

                if (trustedInfo.timeRemaining > 0)
                {
                    company = trustedInfo.company;
                }

                if (remainingTimeMs < 0)
                {
                    System.out.println("|");
                    // A negative remaining time means the license server was unreachable, so the
                    // remaining time is recomputed from the stored expiration date against the
                    // local clock, e.g. expiring in 5 days gives about 432000000 ms.
                    remainingTimeMs = storedInfo.expirationDate.getTime() - new Date().getTime();

                    // more time left than was granted means the system clock was turned back
                    boolean invalid;
                    // Both a clock turned back and an already passed expiration end with zero
                    // remaining time; only the first also prints the violation messages.
                    if ((invalid = remainingTimeMs > storedInfo.timeRemaining) || remainingTimeMs < 0)
                    {
                        if (invalid)
                        {
                            System.out.println("| ERROR clock violation detected.");
                            System.out.println("| ERROR license deactivated.");
                        }

                        remainingTimeMs = 0;
                    }
                }
            }
            else
            {
                System.out.println("| invalid offline setup.");
            }
        }

        // lastAccessTime doubles as the remaining license time: Long.MAX_VALUE for unlimited, 0
        // for expired or unknown, positive milliseconds otherwise.
        lastAccessTime = remainingTimeMs;
        if (lastAccessTime == 0)
        {
            System.out.println("| license unknown or expired.");
            System.out.println("> starting demo mode.");
            return false;
        }

        boolean activated = false;
        // A negative value can still arrive here when a fresh online request failed and no offline
        // fallback ran, so this guard keeps that case out of activation.
        if (lastAccessTime > 0)
        {
            System.out.println("| remaining license time: " + lastAccessTime + "ms");
            if (!cached)
            {
                System.out.print("| activating installation... ");
            }

            boolean licenseSaved = true;
            // A license response without a range number falls back to the one held by the resource
            // access.
            if (lfd == 0)
            {
                lfd = resourceAccess.getLicense().lfd;
            }

            LicenseInformation info2 = new LicenseInformation(baseUrl, lastAccessTime);

            info2.company = company;
            info2.lfd = lfd;

            // A trusted setup already holds its license through the resource access, so it is not
            // written again; otherwise a failed save prevents activation.
            if (!trusted)
            {
                licenseSaved &= info2.save();
            }

            // Both flags must hold; the non-short-circuit & still runs isLicenseValid after a
            // failed save.
            activated = licenseSaved & resourceAccess.isLicenseValid(info2);
        }

        if (!activated)
        {
            if (!cached)
            {
                System.out.println("an error occured!");
                System.out.println("> starting demo mode.");
            }

            return false;
        }

        if (!cached)
        {
            System.out.println("success!");
        }

        if (company != null)
        {
            if (!cached)
            {
                System.out.println("| licensed for " + company);
            }

            cachedUser = company;
        }

        if (BuildFlags.isClientBuild())
        {
            System.out.println("| lfd range at " + lfd);
            demoStartTime = lfd;
        }

        if (!cached)
        {
            System.out.println("> starting full version.");
        }

        // The key is stored only after full activation, so getLicenseKey keeps its old value on
        // every failed path.
        setLicenseKey(baseUrl);
        return true;
    }

    private synchronized void setLicenseKey(String key)
    {
        adminUrl = key;
    }

    public final synchronized String getLicenseKey()
    {
        return adminUrl;
    }

    private QuestionnaireView createQuestionnaireView(String serverName, String survey,
                                                      String respId, String caseId, String userAgent, String ipAddress, String jsessionId, String[] defines, String whitelist)
    {
        return createQuestionnaireView(serverName, survey, respId, caseId, userAgent,
                ipAddress, jsessionId, defines, whitelist, false, true);
    }

    /**
     * debugLog is passed on as the view's read-only flag; only with createCache is the view
     * registered under the session id.
     */
    private QuestionnaireView createQuestionnaireView(String serverName, String survey,
                                                      String respId, String caseId, String userAgent, String ipAddress, String jsessionId, String[] defines, String whitelist, boolean debugLog, boolean createCache)
    {
        QuestionnaireView view = new QuestionnaireView(this, serverName, dataManager,
                survey, respId, caseId, userAgent, ipAddress, jsessionId, defines, whitelist);

        view.setReadOnly(debugLog);
        if (createCache)
        {
            interviewRegistry.register(view, jsessionId);
        }

        return view;
    }

    private static CaseCookie getCaseCookie(HttpServletRequest request)
    {
        Cookie[] cookies;
        if ((cookies = request.getCookies()) == null)
        {
            return null;
        }

        for (Cookie cookie : cookies)
        {
            // Only the first cookie with this name is used.
            if (cookie.getName().equals("GESSQ_CASE_COOKIE"))
            {
                return CaseCookie.fromCookie(cookie);
            }
        }

        return null;
    }

    public final QViewRegistry getQviewRegistry()
    {
        return interviewRegistry;
    }

    public final boolean storeQuestionnaire(String uuid, VarIncSettings data)
    {
        resourceAccess.setVarIncSettings(uuid, data);

        QuestionnaireView view = createDummySession(uuid, (String[]) null, (String) null);
        LineBuffer lb = view.loadVariables(data);

        // Nothing to store when the buffer holds no lines after skipping; false is returned and no
        // lines are written.
        if (lb.skipAll() == 0)
        {
            return false;
        }

        // With HTML deletion each line is replaced by its extracted text before storing.
        if (data.isDeleteHTML())
        {
            String[] tokens = lb.toArray();
            lb = new LineBuffer();

            for (String token : tokens)
            {
                lb.addLine(ComputeParser.extractText(token));
            }
        }

        return resourceAccess.matchesWithContext(lb, uuid, view.getRuntime().getExportMappings());
    }

    public final JsonQuestionnaire exportJsonQuestionnaire(String documentDir, String[] defines, String[] revisions,
                                                           String uuid, boolean filterInvalid)
    {
        List<String> filterFor = new LinkedList<>();
        // Builds a throwaway view with fixed placeholder arguments purely for export; it is not
        // registered.
        QuestionnaireView view = new QuestionnaireView(this, "", dataManager,
                documentDir, "9999",
                "99990001", "", "", "dummy", revisions,
                uuid);
        if (defines != null)
        {
            // Each define both filters the export and is set as a value in the view's runtime.
            for (int i = 0; i < defines.length; ++i)
            {
                filterFor.add(defines[i]);
                view.getRuntime().loadLanguage(defines[i]);
            }
        }

        return view.toJson(filterFor, filterInvalid);
    }

    public static void sendFileAttachment(HttpServletResponse response, File file, String filename) throws IOException
    {
        try
        {
            String res = "attachment; filename=" + filename;
            // Content-Length is taken from the file before streaming, so a file that changes
            // during sending yields a mismatched header.
            response.setHeader("Content-Length", String.valueOf(file.length()));
            response.setContentType("application/octet-stream");
            response.setHeader("Content-Disposition", res);

            OutputStream os = response.getOutputStream();
            FileInputStream in = new FileInputStream(file);
            byte[] buf = new byte[4096];

            int bLen;
            // read returns -1 at end of stream; the > 0 test ends the loop there as well.
            while ((bLen = in.read(buf)) > 0)
            {
                os.write(buf, 0, bLen);
            }

            os.flush();
            in.close();
        }
        catch (Throwable e)
        {
            // Any failure, including I/O, is passed to rethrow and thrown from here.
            throw rethrow(e);
        }
    }

    private static void sendPdf(HttpServletResponse response, File file)
    {
        try
        {
            // The cast to int truncates lengths above Integer.MAX_VALUE, unlike the long-based
            // header used for attachments.
            response.setContentLength((int) file.length());
            response.setContentType("application/pdf");

            OutputStream os = response.getOutputStream();
            FileInputStream in = new FileInputStream(file);
            byte[] buf = new byte[4096];

            int bLen;
            while ((bLen = in.read(buf)) > 0)
            {
                os.write(buf, 0, bLen);
            }

            os.flush();
            in.close();
        }
        catch (Throwable e)
        {
            throw rethrow(e);
        }
    }

    private void handleUpload2(HttpServletRequest request, HttpServletResponse response)
    {
        if (!isMultipartRequest(request))
        {
            SurveyRequestHandler.writeText(response, false);
            return;
        }

        Part part;
        if ((part = getUploadedFile(request)) == null)
        {
            SurveyRequestHandler.writeText(response, false);
            return;
        }

        String uuid = request.getParameter("survey");
        String lfd = request.getParameter("lfd");
        String actionId = request.getParameter("respid");
        String id = request.getParameter("openq");
        String name = request.getParameter("filename");
        if (CapiActionHandler.isNullOrEmpty(uuid) || CapiActionHandler.isNullOrEmpty(lfd) || CapiActionHandler.isNullOrEmpty(actionId)
                || CapiActionHandler.isNullOrEmpty(id) || CapiActionHandler.isNullOrEmpty(name))
        {
            SurveyRequestHandler.writeText(response, false);
            return;
        }

        String ext = FileUtils.extensionOf(name);
        // Each identifier is later joined into a storage path or file name, so a separator, a NUL
        // or a "." / ".." segment is refused before any lookup; the extension is checked only when
        // one exists, since a name without one yields no extension.
        if (!isPlainPathSegment(uuid) || !isPlainPathSegment(lfd) || !isPlainPathSegment(actionId)
                || !isPlainPathSegment(id) || (ext != null && !isPlainPathSegment(ext)))
        {
            SurveyRequestHandler.writeText(response, false);
            return;
        }

        QuestionnaireView view = openSurvey(request);

        AbstractQuestion2 baseQuestion = null;
        if (view != null)
        {
            baseQuestion = view.getRuntime().getQuestion(id);
        }

        if (baseQuestion == null || !(baseQuestion instanceof ListQuestion))
        {
            SurveyRequestHandler.writeText(response, false);
            return;
        }

        ListQuestion target = (ListQuestion) baseQuestion;
        List<String> items;

        // an empty list allows every file type
        boolean valid = (items = target.getExtensions()).isEmpty();
        for (String item : items)
        {
            if (item.equals(ext))
            {
                valid = true;
            }
        }

        if (!valid)
        {
            SurveyRequestHandler.writeText(response, false);
            return;
        }

        // The extension is appended as returned by getExtension, so whatever form it takes there
        // (with or without a leading dot) is the form the stored name gets.
        String fileName = FileUtils.buildMediaFileName(MEDIA_TYPE.misc, actionId, lfd, id) + ext;
        InputStream inStream = null;
        try
        {
            inStream = part.getInputStream();
        }
        catch (IOException ignored)
        {
        }

        // If getInputStream failed above, inStream stays null and is still passed on; the outcome
        // then depends on importMedia.
        boolean res = resourceAccess.importMedia(inStream, uuid, lfd, id, fileName, target.getMaxFileSize());
        if (res)
        {
            // The question records the client-supplied file name, not the generated storage name,
            // and only after the import reported success.
            target.setAnswer(name);
        }

        SurveyRequestHandler.writeText(response, res);
    }

    private static void closeQuietly(PreparedStatement statement, Connection connection)
    {
        try { if (statement != null) statement.close(); } catch (Exception ignored) { }
        try { if (connection != null) connection.close(); } catch (Exception ignored) { }
    }

    private static boolean isPlainPathSegment(String value)
    {
        return value.indexOf('/') < 0 && value.indexOf('\\') < 0 && value.indexOf('\0') < 0
                && !value.equals(".") && !value.equals("..");
    }

	private void writeLoginForm(HttpServletRequest req, PrintWriter out) {
		LineBuffer page = new LineBuffer();
		page.addLine("<div class=\"qGroup3\">");
		page.addLine("<form action=\"" + actionUrl + "\" method=\"POST\" name=\"gess\">");
		page.addLine("  <input type=\"hidden\" name=\"action\" value=\"initiallogin\">");
		page.addLine("  <h1>Please enter your login information.</h1>");
		page.addLine("<table class=\"logintable\">" + "<tr><td>Company:</td><td><input type=\"text\" name=\"company\"></td></tr>"
				+ "<tr><td>Name:</td><td><input type=\"text\" name=\"name\"></td></tr>"
				+ "<tr><td>Password:</td><td><input type=\"password\" name=\"password\"></td></tr></table>");
		page.addLine("  <input type=\"submit\" style=\"visibility:hidden; height:0px;\" value=\"...\" name=\"login\">");
		page.addLine("  <a class=\""
				+ Ressources.cssClassName(
				CSS_CLASS.MENU_BUTTON)
				+ "\" onclick=\"getForm('gess').submit()\">"
				+ Ressources.renderElement(
				Ressources.DOM_ELEMENT.SPAN, "Login",
				CSS_CLASS.NONE)
				+ "</a>");
		page.addLine("</form>");
		page.addLine("</div>");
		renderPage((User) req.getSession().getAttribute("qlogin"), page, null, null, out, false);
	}

	private void writeMenu(HttpServletRequest req, User user, PrintWriter out, String selectedSurvey) {
		if (user == null) {
			return;
		}

		boolean restricted = (req.getParameter("restricted") != null);
		String def = selectedSurvey;

		String nav_button_class = Ressources.cssClassName(
			CSS_CLASS.MENU_BUTTON);

		LineBuffer page = new LineBuffer();
		page.addLine("<form action=\"" + actionUrl + "\" method=\"GET\" name=\"qmenu\">");
		page.addLine("<input type=hidden name=action value=adminmenu>");
		String[] names = getSurveyNames(user);

		boolean empty = false;

		// in restricted mode the selected survey has to be one of the allowed ones
		if (names != null)
			if (restricted) {
				empty = true;
				for (String s : names) {
					if (s.equals(selectedSurvey)) {
						empty = false;
					}
				}
			}

		if (names == null || names.length == 0 || empty) {
			page.addLine(Ressources.renderElement(
					Ressources.DOM_ELEMENT.DIV,
					"Sorry! There is no survey available for you at present.",
					CSS_CLASS.ERROR_MSG));
		} else {
			List<String> list = new LinkedList<>();
			for (String n : names)
				list.add(n);
			Collections.sort(list, new ReverseStringComparator(this));

			page.addLine("<table>");
			page.addLine("  <tr><th>Surveys</th></tr>");

			page.addLine("  <tr>");
			page.addLine("    <td>");

			if (!restricted) {

				List<String> active = new LinkedList<String>();
				List<String> failed = new LinkedList<String>();

				for (String n : list) {
					String additional = resourceAccess.getLabel(n);
					if (CapiActionHandler.isNullOrEmpty(additional))
						additional = "";
					else
						additional = " (" + additional + ")";

					String opt = String.format("          <option value=\"%s\"%s>%s%s</option>", n,
							n.equals(def) ? " selected" : "", n, additional);

					if (resourceAccess.hasEntry(n)) {
						// without a selection the first active survey is preselected
						if (def == null) {
							def = n;
							opt = String.format("          <option value=\"%s\" selected>%s%s</option>", n, n, additional);
						}

						active.add(opt);
					} else {
						failed.add(opt);
					}
				}

				page.addLine(
						"      <select class=\"survey_select\" name=\"survey\" onchange=\"refreshAdmin()\">");

				if (!active.isEmpty()) {
					page.addLine(
							"        <optgroup label=\""
									+ "Active surveys:" + "\">");
					page.addLines(active);
					page.addLine("        </optgroup>");
				}

				if (!failed.isEmpty()) {
					page.addLine(
							"        <optgroup label=\""
									+ "Disabled surveys:" + "\">");
					page.addLines(failed);
					page.addLine("        </optgroup>");
				}

				page.addLine("      </select>");
				page.addLine(
						"      <img id='survey_select_sort_icon' src='./css/qgui/icons/arrow_down.png' onclick='GUI.menu.select.toggleSort()'>");
			} else {
				page.addLine("      <input type='text' value='" + selectedSurvey
						+ "' class=\"survey_select\" name=\"survey\" readonly>");
			}

			if (user.hasRight(USERRIGHT.editsurvey)) {
				page.addLine(
						"      <a class=\"" + nav_button_class + "\" onclick=\"showInFrame('qmenu', 'start');\">"
								+ Ressources.renderElement(
										Ressources.DOM_ELEMENT.SPAN, "Start",
										CSS_CLASS.NONE)
								+ "</a>");
				page.addLine(
						"      <a class=\"" + nav_button_class + "\" onclick=\"showInFrame('qmenu', 'edit');\">"
								+ Ressources.renderElement(
										Ressources.DOM_ELEMENT.SPAN, "Configure",
										CSS_CLASS.NONE)
								+ "</a>");
				page.addLine("      <a class=\"" + nav_button_class
						+ "\" onclick=\"showInFrame('qmenu', 'sendsurvey');\">"
						+ Ressources.renderElement(
								Ressources.DOM_ELEMENT.SPAN, "Upload",
								CSS_CLASS.NONE)
						+ "</a>");
			}

			if (BuildFlags.isServletBuild() && user.hasRole(USERROLE.translator)) {
				page.addLine(
						"      <a class=\"" + nav_button_class + "\" onclick=\"showInFrame('qmenu', 'translation');\">"
								+ Ressources.renderElement(
										Ressources.DOM_ELEMENT.SPAN, "Translation",
										CSS_CLASS.NONE)
								+ "</a>");
			}

			if (BuildFlags.isClientBuild()) {
				BuildFlags.isTrialBuild();
			}

			if (user.hasAnyRight(USERRIGHT.exportdata, USERRIGHT.editdatasets)) {
				page.addLine("      <a class=\"" + nav_button_class + "\" onclick=\"GUI.menu.dataexport();\">"
						+ Ressources.renderElement(
								Ressources.DOM_ELEMENT.SPAN, "Data / Export",
								CSS_CLASS.NONE)
						+ "</a>");
			}
			page.addLine("    </td>");
			page.addLine("  </tr>");
			page.addLine("</table>");
		}

		if (def != null && user.hasRight(USERRIGHT.viewreporting)) {
			SummaryConfig settings;

			if ((settings = resourceAccess.getSettings(def)).isQuota()
					|| settings.isStats() || settings.isTables() || settings.isOverview()) {
				page.addLine("<table>");
				page.addLine("<tr><th>Reporting</th></tr>");
				page.addLine("<tr><td>");

				if (settings.isOverview())
					page.addLine("<a class=\"" + nav_button_class
							+ "\" onclick=\"showInFrame('qmenu', 'surveyoverview')\">"
							+ Ressources.renderElement(
							Ressources.DOM_ELEMENT.SPAN, "Overview",
							CSS_CLASS.NONE)
							+ "</a>");

				if (settings.isQuota())
					page.addLine("<a class=\"" + nav_button_class
							+ "\" onclick=\"showInFrame('qmenu', 'summary')\">"
							+ Ressources.renderElement(
							Ressources.DOM_ELEMENT.SPAN, "Quota",
							CSS_CLASS.NONE)
							+ "</a>");
				if (settings.isStats()) {
					page.addLine("<a class=\"" + nav_button_class
							+ "\" onclick=\"changeFormAction('qmenu', 'surveystats'); showInFrame('qmenu', ''); changeFormAction('qmenu', 'adminmenu');\">"
							+ Ressources.renderElement(
							Ressources.DOM_ELEMENT.SPAN, "Statistics",
							CSS_CLASS.NONE)
							+ "</a>");
				}
				if (settings.isTables()) {
					String title = !isGtcInstalled()
							? " tttitle=\"If you want to use this function, you have to connect Q. with the Acme Tabulator GTC program.<br>"
							+ "Check qonline.cfg for a correct path to your GTC installation and restart Q.\""
							: "";

					String cls = isGtcInstalled() ? nav_button_class
							: Ressources.cssClassName(CSS_CLASS.MENU_BUTTON_INACTIVE);
					String onclick = isGtcInstalled() ? "onclick=\"GUI.menu.tables();\"" : "";

					page.addLine("<a" + title + " class=\"" + cls + "\" " + onclick + ">"
							+ Ressources.renderElement(
							Ressources.DOM_ELEMENT.SPAN, "Acme Tabulator tables",
							CSS_CLASS.NONE)
							+ "</a>");
				}

				page.addLine("</td></tr>");
				page.addLine("</table>");
			}
		}

		if (user.hasAnyRight(USERRIGHT.editsurvey, USERRIGHT.createsurvey, USERRIGHT.editusers,
				USERRIGHT.viewserverstatus)) {
			page.addLine("<table>");
			page.addLine("  <tr><th>Main</th></tr>");
			page.addLine("  <tr>");
			page.addLine("    <td>");
			if (user.hasRight(USERRIGHT.editsurvey)) {
				page.addLine("      <a class=\"" + nav_button_class
						+ "\" onclick=\"showInFrame('qmenu', 'overview')\">"
						+ Ressources.renderElement(
								Ressources.DOM_ELEMENT.SPAN, "Overview",
								CSS_CLASS.NONE)
						+ "</a>");

				if (BuildFlags.isClientBuild() && hasAdbApp()) {
					page.addLine("      <a class=\"" + nav_button_class
							+ "\" onclick=\"showInFrame('qmenu', 'androidmenu')\">"
							+ Ressources.renderElement(
									Ressources.DOM_ELEMENT.SPAN,
									"Android Manager",
									CSS_CLASS.NONE)
							+ "</a>");
				}
			}

			if (user.hasRight(USERRIGHT.createsurvey) && BuildFlags.isClientBuild()) {
				page.addLine("      <a class=\"" + nav_button_class + "\" onclick=\"showInFrame('qmenu', 'new')\">"
						+ Ressources.renderElement(
								Ressources.DOM_ELEMENT.SPAN, "Survey Manager",
								CSS_CLASS.NONE)
						+ "</a>");
			}

			if (user.hasRight(USERRIGHT.editusers)) {
				page.addLine("      <a class=\"" + nav_button_class
						+ "\" onclick=\"showInFrame('qmenu', 'userconfig')\">"
						+ Ressources.renderElement(
								Ressources.DOM_ELEMENT.SPAN, "Users",
								CSS_CLASS.NONE)
						+ "</a>");
			}

			if (BuildFlags.isClientBuild()) {
				page.addLine("      <a class=\"" + nav_button_class + "\" onclick=\"showInFrame('qmenu', 'doc')\">"
						+ Ressources.renderElement(
								Ressources.DOM_ELEMENT.SPAN, "Help",
								CSS_CLASS.NONE)
						+ "</a>");
			}

			if (user.hasRight(USERRIGHT.viewserverstatus))
				page.addLine(
						"      <a class=\"" + nav_button_class
								+ "\" onclick=\"GUI.setHttpPost('qmenu'); showInFrame('qmenu', 'status'); GUI.setHttpGet('qmenu');\">"
								+ Ressources.renderElement(
										Ressources.DOM_ELEMENT.SPAN, "Server status",
										CSS_CLASS.NONE)
								+ "</a>");

			page.addLine("    </td>");
			page.addLine("  </tr>");
			page.addLine("</table>");
		}

		page.addLine("</form>");

		String statusStr = "Demo Version";
		if (demoVersion) {
			statusStr = "Full Version";
			if (BuildFlags.isClientBuild()) {
				statusStr += " [ID " + demoStartTime / 1000000 + "]";
			}
			statusStr += "<br> -> " + formatExpiry(lastAccessTime);

			if (cachedUser != null) {
				statusStr += "<br>" + cachedUser;
			}
		}

		page.addLine("<script type='text/javascript'>GUI.insertTooltips(); GUI.showLicensedIcon("
				+ user.hasRight(USERRIGHT.license) + ", " + demoVersion + ", \"" + statusStr + "\", \""
				+ "App Licensing"
				+ "\", \""
				+ "Please enter a license key and press OK."
				+ "\")</script>");

		renderPage((User) req.getSession().getAttribute("qlogin"), page, null, null, out, true);
	}

	private void handleAdminRequest(HttpServletRequest req, User user, HttpServletResponse res) throws IOException {
		String sel = req.getParameter("survey");
		req.getSession().setAttribute("survey", sel);

		if (user.hasRight(USERRIGHT.viewreporting)) {
			if (req.getParameter("summary") != null) {
				writeQuotaSummary(res.getWriter(), user, sel);
				return;
			} else if (req.getParameter("surveyoverview") != null) {
				writeSurveyOverview(req, user, res.getWriter(), sel);
				return;
			}
		}

		if (user.hasRight(USERRIGHT.editsurvey)) {
			if (req.getParameter("start") != null) {
				handler.startInterview(res, sel, serverName);
				return;
			} else if (req.getParameter("edit") != null) {
				handler.editSurvey(res, sel, null);
				return;
			} else if (req.getParameter("overview") != null) {
				PrintWriter out = res.getWriter();
				final User user2 = user;
				if (user2 != null) {
					String[] names = getSurveyNames(user2);

					LineBuffer page = new LineBuffer();
					if (names == null || names.length == 0) {
						page.addLine("  " + Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
								"There are no surveys running currently.",
								CSS_CLASS.INFO_MSG));
						page.writeTo(out);
						return;
					}

					page.addLine("<div class=\"qGroup3\">");
					page.addLine("<h1>Overview (Currently running surveys)</h1>");
					for (String name : names) {
						if (resourceAccess.hasEntry(name)) {
							CapiActionHandler.writeOverview(page, resourceAccess.listEntries(name), name);
						}
					}
					page.addLine("</div>");
					page.writeTo(out);
					return;
				}

				return;
			} else if (req.getParameter("androidmenu") != null) {
				writeAdbManager(res.getWriter(), "");
				return;
			} else if (req.getParameter("sendsurvey") != null) {
				renderUploadPage(req, user, res.getWriter(), sel);
				return;
			}
		}

		if (BuildFlags.isServletBuild() && user.hasRight(USERRIGHT.translate) && req.getParameter("translation") != null) {
			handler.showTranslationMain(res, sel, user);
			return;
		}

		if (BuildFlags.isClientBuild()) {
			BuildFlags.isTrialBuild();
		}

		if (user.hasAnyRight(USERRIGHT.exportdata, USERRIGHT.editdatasets)) {
			if (req.getParameter("exportdata") != null) {
				handler.exportData(req, res, user, sel, false, false);
				return;
			}
		}

		if (user.hasRight(USERRIGHT.viewserverstatus)) {
			if (req.getParameter("status") != null) {
				writeServerActivity(user, res.getWriter());
				return;
			}
		}

		if (user.hasRight(USERRIGHT.createsurvey)) {
			if (req.getParameter("new") != null) {
				handler.showNewSurvey(req, res, false);
				return;
			}
		}

		if (user.hasRight(USERRIGHT.editusers)) {
			if (req.getParameter("userconfig") != null) {
				writeUserConfig(res.getWriter(), "");
				return;
			}
		}

		if (req.getParameter("doc") != null) {
			handler.showDocPage(res);
			return;
		}
	}

	private void writeQuotaSummary(PrintWriter out, User user, String survey) {
		if (survey != null) {
			LineBuffer page = new LineBuffer();
			page.addLine("<div class=\"qGroup3\">");

			page.addLine("<h1>Quota management (" + escapeHtml(survey) + ")</h1>");

			BreakCounts summary;
			String activeDiv = "";

			if ((summary = resourceAccess.getSummary(survey)).active)
				activeDiv = Ressources.renderElement(Ressources.DOM_ELEMENT.SPAN, "active",
						CSS_CLASS.ACTIVE);
			else
				activeDiv = Ressources.renderElement(Ressources.DOM_ELEMENT.SPAN, "inactive",
						CSS_CLASS.INACTIVE);

			page.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV, "Status: " + activeDiv,
					CSS_CLASS.NONE));

			Set<String> onlyForCI;
			onlyForCI = null;

			if (user.hasRight(USERRIGHT.viewreporting)) {
				LineBuffer referenceData;
				if ((referenceData = resourceAccess.loadOriginal(survey)) != null) {
					String id = user.getId();
					onlyForCI = new HashSet<String>();

					// collect the quotas whose line lists the user's id after the quota name
					referenceData.rewind();
					while (referenceData.hasNext()) {
						Token[] cnt;
						if ((cnt = Token.parse(referenceData.nextLine())).length > 0) {
							String tran = cnt[0].getText();

							if (cnt.length > 1) {
								for (int i = 1; i < cnt.length; i++) {
									if (cnt[i].getText().equals(id)) {
										onlyForCI.add(tran);
									}
								}
							}
						}
					}
				}
			}

			page.addAllLines(buildQuotaTable(user, false, false, "qsum", onlyForCI, survey));

			page.addLine("</div>");
			page.writeTo(out);
		}
	}

	private void saveUser(HttpServletRequest req, PrintWriter out, User user) {
		final RessourceAccess ra = resourceAccess;
		String id;
		boolean modify = !CapiActionHandler.isNullOrEmpty(id = req.getParameter("uidtoedit"));

		String company = req.getParameter("ucompany");
		String name = req.getParameter("uname");
		String tmp = req.getParameter("uid");
		String pass = req.getParameter("upassword");
		String role = req.getParameter("uaccess");

		USERROLE tmpRole = null;
		try {
			tmpRole = USERROLE.valueOf(role);
		} catch (Exception e) {
		}
		User tempUser = new User(company, name, pass, tmp, tmpRole);

		if (company == null || company.length() == 0 || name == null || name.length() == 0 || pass == null || pass.length() == 0) {
			String message = "Please enter at least company, name, password and access-level.";
			writeEditUserForm(out, tempUser, message);
			return;
		} else {
			if (modify) {
				// the masked placeholder keeps the stored password
				if (pass.equals("*****")) {
					pass = ra.resolveDataRef(id).getPassword();
					tempUser.setPassword(pass);
				}
			}
		}

		if (tempUser.isFull() && !user.isFull()) {
			String message = "You don't have the permissions to do this.";
			writeEditUserForm(out, tempUser, message);
			return;
		}

		Pattern p = Pattern.compile("^[\\w]*$");

		if (!p.matcher(company).matches()) {
			String message = "Please only use a-z A-Z 0-9 without any spaces.";
			writeEditUserForm(out, tempUser,
					String.format("%s (%s)", message, escapeHtml(company)));
			return;
		}

		if (!p.matcher(name).matches()) {
			String message = "Please only use a-z A-Z 0-9 without any spaces.";
			writeEditUserForm(out, tempUser,
					String.format("%s (%s)", message, escapeHtml(name)));
			return;
		}

		if (!pass.startsWith("sha:")) {
			if (!p.matcher(pass).matches()) {
				String message = "Please only use a-z A-Z 0-9 without any spaces.";
				writeEditUserForm(out, tempUser,
						String.format("%s (%s)", message, "Password"));
				return;
			}
		}

		if (tmp == null || tmp.length() <= 0) {
			tmp = company + "_" + name;
			tempUser.setId(tmp);
		}

		if (!p.matcher(tmp).matches()) {
			String message = "Please only use a-z A-Z 0-9 without any spaces.";
			writeEditUserForm(out, tempUser,
					String.format("%s (%s)", message, escapeHtml(tmp)));
			return;
		}

		if (modify) {
			User existing = ra.resolveDataRef(id);
			if (existing != null && existing.isFull() && !user.isFull()) {
				writeEditUserForm(out, tempUser, "You don't have the permissions to do this.");
				return;
			}
			ra.disposeItem(id);
		}

		if (pass != null && !pass.startsWith("sha:")) {
			tempUser.setPassword("sha:" + ComputeParser.sha1Hex(pass));
		}

		writeUserConfig(out, resourceAccess.describeDataRef(tempUser));
	}

/**
 * Request handler for the survey upload wizard and the status/reset actions. The lock guards state
 * shared between concurrent requests on one instance.
 */

    /**
     * writing to response writer
     * @param content lines to be added to page
     */
    private void renderPage(User user, LineBuffer content,
                            LineBuffer header, LineBuffer footer,
                            PrintWriter writer, boolean forceAdmin)
    {
        // Capi builds use the capi template unless the caller forces the admin layout.
        final String inputFile =
            (BuildFlags.isHtmlCapiBuild() && !forceAdmin) ?
            "capitempl.html" : "admintempl.html";
        TemplateSections tmpl =
            new TemplateSections(resourceAccess.loadField(null, inputFile));
        NameTree tree = new NameTree();
        LineBuffer body = new LineBuffer();
        body.addAllLines(content);
        // The content is copied into a fresh buffer so that the caller's buffer is left as it was.
        tree.add(new DataEntity("@content", body.toString()));
        String loginInformation = "Logged out";
        if (user != null)
        {
            // The logout link and the login text are only filled in for a known user. A null user
            // renders the page as "Logged out" with no link.
            tree.add(new DataEntity("@logout", "<a href=\"" + actionUrl +
                                           "?action=logout\">Logout" + "</a>"));
            loginInformation = "Logged in (" + user.getCompany() + "/" +
                               user.getName() + ")";
        }
        tree.add(new DataEntity("@login", loginInformation));
        // The remaining placeholders are bound to empty strings so that templates which reference
        // them still render.
        tree.add(new DataEntity("@dummy", ""));
        tree.add(new DataEntity("@header", ""));
        tree.add(new DataEntity("@body", ""));
        tmpl.render(tree).writeTo(writer);
    }


    // Renders one step of a three-step upload wizard. The step comes only from the request
    // parameters, so each step's form must carry forward the values the next step needs (survey,
    // action, target, toAndroid).
    private void renderUploadPage(HttpServletRequest request, User user,
                                  PrintWriter writer, String qname)
    {
        LineBuffer html = new LineBuffer();
        html.addLine("<div class=\"qGroup3\">");
        html.addLine("<h1>Server upload (" + escapeHtml(qname) + ")</h1>");
        String target = request.getParameter("target");
        String toAndroid = request.getParameter("toAndroid");
        String mode = request.getParameter("mode");
        // Step 1 shows the target selection. Step 2 asks the target whether an upload is possible.
        // Step 3 packs and sends the survey. "mode" is checked last, so it wins even when target
        // or toAndroid is also present.
        int state = 1;
        // Only the presence of toAndroid counts, not its value. The form sends it as a value-less
        // hidden input.
        boolean android = (toAndroid != null);
        if ((target != null && target.length() != 0) || android)
            state = 2;
        if (mode != null && mode.length() > 0)
            state = 3;
        Ressources.SU_RETURN_CODE erc;
        html.addLine("  <form id=\"sendsurvey\" action=\"" + actionUrl +
                     "\" method=\"GET\" name=\"sendsurvey\">");
        html.addLine("    <input type=\"hidden\" name=\"survey\" value=\"" +
                     escapeHtml(qname) + "\">");
        html.addLine("    <input type=\"hidden\" name=\"action\" value=\"sendsurvey\">");
        if (state == 1) //- 1. selection step
        {
            LinkedList<URL> urls = resourceAccess.getUrls();
            html.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
                                                  "Please select the target, to which you want to send the survey.",
                                                  CSS_CLASS.TITLE_INFO));
            html.addLine("    <table class=\"" +
                         Ressources.cssClassName(CSS_CLASS.DEFAULT_TABLE) +
                         "\">");
            html.addLine("      <tr>");
            html.addLine("        <th>Target server</th>");
            html.addLine("      </tr>");
            html.addLine("      <tr>");
            html.addLine("        <td style=\"height:100px;\">");
            // The Next button is only offered when at least one target URL is configured. An empty
            // list leaves the user on this step.
            if (urls.size() != 0)
            {
                html.addLine("          <select name=\"target\">");
                for (URL i : urls)
                    html.addLine("            <option>" + i + "</option>");
                html.addLine("          </select>");
            }
            else
                html.addLine("No target servers speficied");
            html.addLine("        </td>");
            html.addLine("      </tr>");
            if (urls.size() != 0)
            {
                html.addLine("      <tr>");
                html.addLine("        <th><input type=\"button\" onclick=\"showInFrame('sendsurvey');\" value=\"Next\"></th>");
                html.addLine("      </tr>");
            }
            html.addLine("    </table>");
            // The Android section only appears in client builds with a license file. Any failure
            // to reach the device is shown as "No device connected" rather than as an error.
            if (BuildFlags.isClientBuild() && hasAdbApp())
            {
                AndroidDevice aDev = new AndroidDevice();
                try
                {
                    aDev = AdbClient.connect(adbApp).getDeviceInfo();
                }
                catch (Exception e)
                {
                    aDev.noDevice = true;
                }
                String devName = (aDev.noDevice) ? "No device connected." :
                                 aDev.getDevicename();
                html.addLine("    <table class=\"" +
                             Ressources.cssClassName(CSS_CLASS.DEFAULT_TABLE) +
                             "\">");
                html.addLine("      <tr>");
                html.addLine("        <th colspan='2'>Android USB device</th>");
                html.addLine("      </tr>");
                html.addLine("      <tr>");
                html.addLine("        <td style=\"height:100px;\"><img style=\"height:85px;\" src=\"./css/qgui/icons/android_tablet.png\"></td>");
                html.addLine("        <td>" + devName + "</td>");
                html.addLine("      </tr>");
                if (!aDev.noDevice)
                {
                    html.addLine("      <tr>");
                    html.addLine("        <th colspan=\"2\"><input type=\"button\" onclick=\"showInFrame('sendsurvey', 'toAndroid');\" value=\"Next\"></th>");
                    html.addLine("      </tr>");
                }
                html.addLine("    </table>");
            }
        }
        if (state == 2)
        { //- 2. server upload request
            // NACK is the fallback. A failed Android request is swallowed, and an IOException from
            // the server check only prints a stack trace. Both leave NACK, which the default
            // branch shows as "Couldn't connect to server."
            erc = Ressources.SU_RETURN_CODE.NACK;
            if (android)
            {
                try
                {
                    erc = AdbClient.connect(adbApp).requestSurveyUpload(qname);
                }
                catch (Exception e)
                {
                }
            }
            else
            {
                // The user's company, name and password go with the check request, so user must be
                // non-null on this path.
                SurveyUploadRequest request1 =
                    new SurveyUploadRequest(target,
                                           user.getCompany(), user.getName(),
                                           user.getPassword(),
                                           qname);
                try
                {
                    request1.send(createProxy());
                    erc = request1.getReturnCode();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            String button = "", checkboxes = "";
            // escape the target for use in an HTML attribute
            String targetAttr = (target == null) ? null :
                target.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
            // Only ACK and SURVEY_EXISTS fill in the button and the checkboxes. The other codes
            // only show a message, and the options table below is skipped for them.
            switch (erc)
            {
                case ACK:
                    html.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
                                                          "Survey transfer ready...",
                                                          CSS_CLASS.INFO_MSG));
                    if (android)
                        html.addLine("    <input type=\"hidden\" name=\"toAndroid\">");
                    html.addLine("    <input type=\"hidden\" name=\"target\" value=\"" +
                                 targetAttr + "\">");
                    button =
                            "<input type=\"button\" value=\"Upload survey\" onclick=\"GUI.setHttpPost('sendsurvey'); addAttrToForm('sendsurvey', 'mode', 'upload'); showInFrame('sendsurvey');\">";
                    // For a fresh upload, every part except datasets is preselected.
                    checkboxes =
                    "<input name=\"cb_gtcfolder\" id=\"cb_gtcfolder\" type=\"checkbox\" checked>" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "GTC folder",
                                                   CSS_CLASS.NONE,
                                                   "cb_gtcfolder") +
                    "<br><input name=\"cb_textfolder\" id=\"cb_textfolder\" type=\"checkbox\" checked>" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Text folder",
                                                   CSS_CLASS.NONE,
                                                   "cb_textfolder") +
                    "<br><input name=\"cb_mediafolder\"      id=\"cb_mediafolder\" type=\"checkbox\" checked>" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Media folder",
                                                   CSS_CLASS.NONE,
                                                   "cb_mediafolder") +
                    "<br><input name=\"cb_quota\"      id=\"cb_quota\" type=\"checkbox\" checked>" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Quota",
                                                   CSS_CLASS.NONE,
                                                   "cb_quota") +
                    "<br><input name=\"cb_ids\"        id=\"cb_ids\" type=\"checkbox\" checked>" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "IDs",
                                                   CSS_CLASS.NONE,
                                                   "cb_ids") +
                    "<br><input name=\"cb_counter\"      id=\"cb_counter\" type=\"checkbox\" checked>" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Countvars",
                                                   CSS_CLASS.NONE,
                                                   "cb_counter") +
                    "<br><input name=\"cb_datasets\"   id=\"cb_datasets\" type=\"checkbox\">" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Datasets",
                                                   CSS_CLASS.NONE,
                                                   "cb_datasets") +
                    "<br><input name=\"cb_configs\"    id=\"cb_configs\" type=\"checkbox\" checked>" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Config files",
                                                   CSS_CLASS.NONE,
                                                   "cb_configs");
                    break;
                case SURVEY_EXISTS:
                    html.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
                                                          "Warning!<br>The selected survey already exists on the target system.<br>Do you really want to replace the existing survey and overwrite possibly existing contents?",
                                                          CSS_CLASS.WARNING_MSG));
                    if (android)
                        html.addLine("    <input type=\"hidden\" name=\"toAndroid\">");
                    html.addLine("    <input type=\"hidden\" name=\"target\" value=\"" +
                                 targetAttr + "\">");
                    button =
                            "<input type=\"button\" value=\"Upload survey\" onclick=\"GUI.setHttpPost('sendsurvey'); addAttrToForm('sendsurvey', 'mode', 'upload'); showInFrame('sendsurvey');\">";
                    // When the survey already exists on the target, nothing is preselected, so an
                    // overwrite needs an explicit choice. A server backup is offered and checked
                    // by default.
                    checkboxes =
                    "<input name=\"cb_gtcfolder\" id=\"cb_gtcfolder\" type=\"checkbox\">" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "GTC folder",
                                                   CSS_CLASS.NONE,
                                                   "cb_gtcfolder") +
                    "<br><input name=\"cb_textfolder\" id=\"cb_textfolder\" type=\"checkbox\">" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Text folder",
                                                   CSS_CLASS.NONE,
                                                   "cb_textfolder") +
                    "<br><input name=\"cb_mediafolder\"      id=\"cb_mediafolder\" type=\"checkbox\">" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Media folder",
                                                   CSS_CLASS.NONE,
                                                   "cb_mediafolder") +
                    "<br><input name=\"cb_quota\"      id=\"cb_quota\" type=\"checkbox\">" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Quota",
                                                   CSS_CLASS.NONE,
                                                   "cb_quota") +
                    "<br><input name=\"cb_ids\"        id=\"cb_ids\" type=\"checkbox\">" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "IDs",
                                                   CSS_CLASS.NONE,
                                                   "cb_ids") +
                    "<br><input name=\"cb_counter\"      id=\"cb_counter\" type=\"checkbox\">" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Countvars",
                                                   CSS_CLASS.NONE,
                                                   "cb_counter") +
                    "<br><input name=\"cb_datasets\"   id=\"cb_datasets\" type=\"checkbox\">" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Datasets",
                                                   CSS_CLASS.NONE,
                                                   "cb_datasets") +
                    "<br><input name=\"cb_configs\"    id=\"cb_configs\" type=\"checkbox\">" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Config files",
                                                   CSS_CLASS.NONE,
                                                   "cb_configs") +
                    "<br><input name=\"cb_backup\" id=\"cb_backup\" type=\"checkbox\" checked>" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Create backup on server",
                                                   CSS_CLASS.NONE,
                                                   "cb_backup");
                    break;
                case SURVEY_ACTIVE:
                    html.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
                                                          "The requested survey transfer is not possible as long as the selected survey is active on the target system.",
                                                          CSS_CLASS.ERROR_MSG));
                    break;
                case NO_ACCESS:
                    html.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
                                                          "The requested survey transfer is not possible.<br>You need full access to the Q. installation on the target system and a possibly existing copy of the survey.",
                                                          CSS_CLASS.ERROR_MSG));
                    break;
                default:
                    html.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
                                                          "Couldn't connect to server.",
                                                          CSS_CLASS.ERROR_MSG));
            }
            if (erc == Ressources.SU_RETURN_CODE.ACK ||
                erc == Ressources.SU_RETURN_CODE.SURVEY_EXISTS)
            {
                // For Android, the whole checkbox set is replaced by the media option alone. The
                // other parts are fixed in step 3.
                if (android)
                {
                    checkboxes =
                    "The upload settings for your Android device will be estimated automatically.<br>If you like, you can skip the media content.<br><br><input name=\"cb_mediafolder\" id=\"cb_mediafolder\" type=\"checkbox\" checked>" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Media folder",
                                                   CSS_CLASS.NONE,
                                                   "cb_mediafolder");
                }
                html.addLine("    <table class=\"" +
                             Ressources.cssClassName(CSS_CLASS.DEFAULT_TABLE) +
                             " " +
                             Ressources.cssClassName(CSS_CLASS.SERVER_UPLOAD_TABLE) +
                             "\">");
                html.addLine("      <tr>");
                html.addLine("        <th>Upload options</th>");
                html.addLine("      </tr>");
                html.addLine("      <tr><td style='text-align:center;'>" +
                             checkboxes + "</td></tr>");
                html.addLine("      <tr>");
                html.addLine("        <th>" + button + "</th>");
                html.addLine("      </tr>");
                html.addLine("    </table>");
            }
        }
        if (state == 3)
        { //- 3. upload survey
            // Unchecked checkboxes are not submitted at all, so a missing parameter means false.
            // cb_etc is never rendered by the form above, so it is only true if it is sent by
            // hand.
            boolean cbox_gtcfolder = request.getParameter("cb_gtcfolder") != null;
            boolean cbox_textfolder = request.getParameter("cb_textfolder") !=
                                      null;
            boolean cbox_mediafolder = request.getParameter("cb_mediafolder") !=
                                       null;
            boolean cbox_quota = request.getParameter("cb_quota") != null;
            boolean cbox_ids = request.getParameter("cb_ids") != null;
            boolean cbox_datasets = request.getParameter("cb_datasets") != null;
            boolean cbox_configs = request.getParameter("cb_configs") != null;
            boolean cbox_counter = request.getParameter("cb_counter") != null;
            boolean cbox_backups = request.getParameter("cb_backup") != null;
            boolean cbox_etc = request.getParameter("cb_etc") != null;
            // These overrides must come after the request values are read so that they replace
            // them. cbox_mediafolder and cbox_backups are left as submitted.
            if (android)
            { //fixed settings for Android uploads, only the media folder is chosen by the user
                cbox_gtcfolder = false;
                cbox_textfolder = true;
                cbox_quota = true;
                cbox_ids = true;
                cbox_datasets = false;
                cbox_configs = true;
                cbox_counter = true;
                cbox_etc = false;
            }
            SurveyFileFilter filter =
                new SurveyFileFilter(qname, cbox_textfolder,
                                     cbox_gtcfolder, cbox_datasets,
                                     cbox_quota, cbox_ids, cbox_configs,
                                     cbox_etc, cbox_counter);
            // Nothing is packed when the filter selects no parts and media is also off.
            if (filter.isUnfiltered() && !cbox_mediafolder)
            {
                html.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
                                                      "Nothing has been selected for upload.",
                                                      CSS_CLASS.INFO_MSG));
            }
            else
            {
                File zip;
                String timestamp;
                // The timestamp has a resolution of one second. If a file with that name is
                // already there, the loop keeps rebuilding the name until the second changes and
                // the name is free. Example: survey "s1" at 14:03:07 on day 20240102 gives
                // s1_20240102_140307.zip under the version directory.
                do
                {
                    timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    zip =
                            new File(resourceAccess.getVersion() + "/" + qname + "_" + timestamp +
                                     ".zip");
                }
                while (zip.exists()); // repeat until the file name is not taken yet
                boolean containsNothing = false;
                try
                {
                    // A ZipException from packing is taken to mean the selection produced no
                    // entries. It is reported as "nothing to upload", not as an internal error.
                    byte[] zipData = resourceAccess.readFiles(qname, filter, cbox_mediafolder);
                    FileOutputStream fos = new FileOutputStream(zip);
                    fos.write(zipData);
                    fos.close();
                }
                catch (ZipException e)
                {
                    containsNothing = true;
                }
                catch (Exception e)
                {
                    // On any other failure a partly written file is removed, so the exists() check
                    // below treats the packing as failed.
                    if (zip.exists())
                    {
                        zip.delete();
                    }
                }
                // Success is judged by whether the zip file exists on disk, not by a flag. Both
                // failure paths above leave no file behind.
                if (!zip.exists())
                {
                    String error =
                        (containsNothing) ? "Your choice doesn't contain any contents to upload." : "An unknown internal error occured during packing the survey.<br>Please contact Examplesoft for support issues.";
                    html.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
                                                          error,
                                                          CSS_CLASS.ERROR_MSG));
                }
                else
                {
                    // Reset to NACK before the transfer so that the step 2 result cannot carry
                    // over. A failing Android transfer is reported as TRANSFER_ERROR, not as a
                    // connection failure.
                    erc = Ressources.SU_RETURN_CODE.NACK;
                    if (android)
                    {
                        try
                        {
                            erc = AdbClient.connect(adbApp).uploadSurvey(qname,
                                                                         zip);
                        }
                        catch (Exception e)
                        {
                            erc =
                                    Ressources.SU_RETURN_CODE.TRANSFER_ERROR;
                        }
                    }
                    else
                        erc =
                                gateway.uploadSurvey(target, user, qname,
                                                zip, cbox_backups);
                    switch (erc)
                    {
                        case ACK:
                            html.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
                                                                  "The survey was successfully transferred to the selected target system.",
                                                                  CSS_CLASS.INFO_MSG));
                            break;
                        case SURVEY_ACTIVE:
                            html.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
                                                                  "The requested survey transfer is not possible as long as the selected survey is active on the target system.",
                                                                  CSS_CLASS.ERROR_MSG));
                            break;
                        case TRANSFER_ERROR:
                            html.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
                                                                  "A target-side error occured while processing this request.",
                                                                  CSS_CLASS.ERROR_MSG));
                            break;
                        case NO_ACCESS:
                            html.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
                                                                  "The requested survey transfer is not possible.<br>You need full access to the Q. installation on the target system and a possibly existing copy of the survey.",
                                                                  CSS_CLASS.ERROR_MSG));
                            break;
                        default:
                            html.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
                                                                  "Couldn't connect to server.",
                                                                  CSS_CLASS.ERROR_MSG));
                    }
                    // The temporary zip is removed after every transfer attempt, whatever the
                    // result.
                    if (zip.exists())
                        zip.delete();
                }
            }
        }
        html.addLine("  </form>");
        html.addLine("</div>");
        html.writeTo(writer);
    }
    
    
    // Handles two actions on one survey. "setstatus" is checked first and returns, so a request
    // that carries both never reaches the reset.
    private void handleStatusAndReset(HttpServletRequest request,
                                      HttpServletResponse response,
                                      String qname)
    {
        RessourceAccess ra = resourceAccess;
        String newTitle = "";
        String tmp = request.getParameter("setstatus");
        if (tmp != null)
        { //- 1. set status saves both: status and title
            // Only status 1 turns the flag on. A missing or unparsable value counts as 0 and turns
            // it off.
            ra.setFlagOn(qname, ComputeParser.parseIntOrZero(request.getParameter("status")) == 1);
            //save chosen / written title
            newTitle = request.getParameter("title");
            // The title is only linked when the parameter is present. An empty title is still
            // passed on.
            if (newTitle != null)
                ra.linkItems(qname, newTitle);
            handler.editSurvey(response, qname, "Title and state saved");
            return;
        }
        tmp = request.getParameter("reset");
        String message = "";
        String sure = request.getParameter("sure");
        if (tmp != null)
        { //- reset survey
            // Without "sure" nothing is changed, and the message written back stays empty. This
            // acts as the confirmation step.
            if (sure != null)
            {
                // The previous state is remembered so it can be restored once the reset is done.
                // The flag is kept off while running interviews are reloaded and the survey file
                // is deleted.
                boolean active = ra.hasEntry(qname);
                ra.setFlagOn(qname, false);
                //close/end interview for this survey
                for (QuestionnaireView ph : interviewRegistry.getBySurvey(qname))
                {
                    try
                    {
                        ph.reloadPage();
                    }
                    catch (Exception e)
                    {
                        message +=
                                String.format("<br>%s [%s]", "Couldn't delete running interview.",
                                              ph.getCaseId());
                    }
                }
                try
                {
                    ra.isHidden(qname);
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
                // The deletion goes through the accessor looked up by survey name, while the flag
                // changes go through the field.
                RessourceAccess access = getResourceAccessByName(qname);
                access.deleteFile(qname);
                ra.setFlagOn(qname, active);
                // The success text is put first, followed by any per-interview failures collected
                // above.
                message = "Survey reset" + message;
            }
            handler.editSurvey(response, qname, message);
            return;
        }
    }

// Admin pages that show server activity, survey overviews, quota management, user
// assignment and user configuration, together with the memory check used before interviews.
	private static String encodeParam(String s)
	{
		if (s==null) return null;
		try
		{
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void writeQuotaSection(PrintWriter out, User user, String surveyName)
	{
		LineBuffer html = new LineBuffer();
		
		html.addLine("<div class=\"qGroup3\">");
		html.addLine("<h1>Quota management ("+escapeHtml(surveyName)+")</h1>");

		LineBuffer tableLines = buildQuotaTable(user, true, true, "", null, surveyName);
		html.addAllLines(tableLines);

    html.addLine("<a class='"+Ressources.cssClassName(CSS_CLASS.CLICKABLE_AREA)+"'"+
                 " style='background-image:url(./css/qgui/icons/add_area.png);' "+
                 "href=\"javascript:GUI.browse('"+actionUrl+"?survey="+encodeParam(surveyName)+"&action=addquota');\">"+
                 "Add"+"</a>");    	
		html.addLine("<a class='"+Ressources.cssClassName(CSS_CLASS.CLICKABLE_AREA)+"'"+
		             " style='background-image:url(./css/qgui/icons/refresh.png);' "+
                 "href=\"javascript:GUI.browse('"+actionUrl+"?survey="+encodeParam(surveyName)+"&action=countquota', 'POST');\">"+
                 "Re-count"+"</a>");    	
		html.addLine("</div>");
		
		html.writeTo(out);
	}
	
	
	// Returns true when heap usage is at or above the given percentage; before deciding,
	// a garbage collection is run at most once every three minutes.
	private boolean isMemoryExceeded(int limit, HttpServletRequest httpRequest)
	{
		Runtime rt = Runtime.getRuntime();
		long max = rt.maxMemory();
		long available = rt.totalMemory();
		long used = available - rt.freeMemory();
		int usedPercent = (int)((used * 100) / max);
		if (usedPercent>= limit)
		{
			long gcUsedMax = used;
			
    	long curTime = new Date().getTime(); 
    	if ((lastUpdate==0) || (curTime-lastUpdate>180000)) // 3 minutes
    	{
        lastUpdate = curTime;
    		rt.gc();
    		// check again:
    		max = rt.maxMemory();
    		available = rt.totalMemory();
    		used = available - rt.freeMemory();
    		usedPercent = (int)((used * 100) / max);
    		long garbage = (gcUsedMax - used) / (1024*1024); 
    		resourceAccess.deleteEntry("GC freed "+garbage+"MB.");
    	}			
			
			
			boolean exceeded = usedPercent>=limit;
			if (exceeded)
			{
			  String query = httpRequest.getQueryString();
			  StringBuffer url = httpRequest.getRequestURL();
			  if (query!=null)
			  {
				  url.append('?');
				  url.append(query);
			  }
				resourceAccess.deleteEntry("Interview refused due to memory consumption. ["+url.toString()+"]");
			}
			
			return exceeded;
		}
		else
		{
			return false;
		}
	}	
	
	
	
	private void writeServerActivity(User user, PrintWriter out)
	{
		LineBuffer surveys = resourceAccess.loadValue(user);
		
		LinkedList <QuestionnaireView> allViews = interviewRegistry.getAll();
		
		LineBuffer html = new LineBuffer();
		
		Runtime rt = Runtime.getRuntime();
		long max = rt.maxMemory() / (1024*1024);
		long allocated = rt.totalMemory() / (1024*1024);
		long used = allocated - rt.freeMemory() / (1024*1024);
		long usedPercent = used * 100 / max;
		
	File aFile = new File("/");
	long freeSpace = 0;
	long usedSpace = 0;
	try
	{
		freeSpace = aFile.getTotalSpace()/(1024*1024*1024);
		usedSpace = freeSpace - aFile.getFreeSpace()/(1024*1024*1024); 
	}
	catch (Exception exc)
	{
		exc.printStackTrace();
	}
	
	
	Date now = new Date();
  String dateStr = Ressources.dateOnlyFormat.format(now);
  String timeStr = Ressources.timeOnlyFormat.format(now);
  TimeZone tz = Calendar.getInstance().getTimeZone();
	String dsTime = tz.getDisplayName(tz.observesDaylightTime() && tz.useDaylightTime(), TimeZone.SHORT);
	
		html.addLine("<div class=\"qGroup3\">");
		html.addLine("<form name=\"freezeinterviews\" method=\"POST\" action=\""+actionUrl+"\">");
		html.addLine("  <input type=\"hidden\" name=\"action\" value=\"freezeinterviews\">");
		html.addLine("  <h1>Server activity</h1>");
		html.addLine("  <table>");
 		html.addLine("    <tr>");
 		html.addLine("      <td>Date / Time</td>");
 		html.addLine("      <td>"+dateStr+" "+timeStr+" "+dsTime+"</td>");
		html.addLine("    </tr>");
		html.addLine("    <tr>");
		html.addLine("      <td>Completes since serverstart</td>");
		html.addLine("      <td>"+interviewRegistry.getTotalAdded()+"</td>");
		html.addLine("    </tr>");
 		html.addLine("    <tr>");
 		html.addLine("      <td>Timeout / Interval (in s)</td>");
 		html.addLine("      <td>"+sessionTimeout+" / "+cacheTimeout+"</td>");
		html.addLine("    </tr>");
 		html.addLine("    <tr>");
 		html.addLine("      <td>Software Version</td>");
 		html.addLine("      <td>2017/04/06 (rev.2216)</td>");
		html.addLine("    </tr>");
		html.addLine("  </table>");
		
		html.addLine("  <div style='padding-top:10px;'>Memory usage: "+usedPercent+"% ("+used+"MB/"+max+"MB)"+" | Max. load: "+loadLimit+"%</div>");
		html.addLine("  <div class='mem_max'>");
		html.addLine("    <div style='width:"+(allocated*100/max)+"%;' class='mem_alloc'></div>");
		html.addLine("    <div style='width:"+usedPercent+"%;' class='mem_used'></div>");
		html.addLine("    <div style='width:"+loadLimit+"%;' class='mem_maxload'></div>");
		html.addLine("  </div>");
		
		if (freeSpace>0)
		{
			long usedFreeSpacePercent = usedSpace * 100 / freeSpace;
			html.addLine("  <div style='padding-top:10px;'>Disk space usage: "+usedFreeSpacePercent+"% ("+usedSpace+"GB/"+freeSpace+"GB)</div>");
			html.addLine("  <div class='mem_max'>");
			html.addLine("    <div style='width:"+usedFreeSpacePercent+"%;' class='mem_used'></div>");
			html.addLine("  </div>");
		}
		
		html.addLine("  <table class=\""+
				cssClassNames(CSS_CLASS.DEFAULT_TABLE,CSS_CLASS.STATUS_TABLE)+
				"\">");
		html.addLine("    <tr>");
		html.addLine("      <th>");
		html.addLine("        <img style=\"margin:5px;\" src=\"./css/qgui/icons/selectnone.png\" onclick=\"selectNone('cb_interviews')\">");
		html.addLine("        <img style=\"margin:5px;\" src=\"./css/qgui/icons/selectall.png\"  onclick=\"selectAll('cb_interviews')\">");
		html.addLine("      </th>");
		html.addLine("      <th>No.</th>");
		html.addLine("      <th>resp-ID</th>");
		html.addLine("      <th>sn</th>");
		html.addLine("      <th>Survey</th>");
		html.addLine("      <th>Progress</th>");
		html.addLine("      <th>Current screen</th>");
		html.addLine("      <th>Started</th>");
		html.addLine("      <th>Last action</th>");
		html.addLine("    </tr>");
		
		int nr = 0;
		for (QuestionnaireView curView:allViews)
		{
			nr++;
			String scrKey = curView.getScreenKey();
			SurveyInterview questData = curView.getRuntime();
			int perc = 0;
			if (!CapiActionHandler.isNullOrEmpty(scrKey))
			{
				Screen2 scr = questData.getScreens().get(scrKey);
				int scrPos = scr.getPosition();
				perc = questData.getProgressCounter().getPercent(scrPos);
			}
			
			if (surveys.containsLine(curView.getSurveyName()) )
			{
				html.addLine("    <tr>");
				html.addLine("      <td style=\"text-align:center;\"><input type=\"checkbox\" name=\"cb_interviews\" value=\""+escapeHtml(curView.getSurveyName()+" "+curView.getCaseId())+"\"></td>");
				html.addLine("      <td>"+nr+"</td>");
				html.addLine("      <td>"+escapeHtml(String.valueOf(curView.getRespId()))+"</td>");
				html.addLine("      <td>"+escapeHtml(String.valueOf(curView.getCaseId()))+"</td>");
				html.addLine("      <td>"+escapeHtml(String.valueOf(curView.getSurveyName()))+"</td>");
				html.addLine("      <td><div class='"+cssClassName(CSS_CLASS.PBAROUT)+"'><div class='"+cssClassName(CSS_CLASS.PBARIN)+"' style='width:"+perc+"%;'></div></div></td>");
				html.addLine("      <td>"+escapeHtml(scrKey)+"</td>");
				html.addLine("      <td>"+curView.getSavedData().toString()+"</td>");
				html.addLine("      <td>"+curView.getSessionData().toString()+"</td>");
				html.addLine("    </tr>");
			}	
		}
		if (nr==0)
		{
			html.addLine("    <tr><td colspan=\"9\"></td></tr>");
		}
		

		
		html.addLine("    <tr>");
		html.addLine("      <th colspan=\"4\"><input id=\"cb_refresh\" type=\"checkbox\" checked onclick=\"refreshStatus()\">"+renderElementWithId(DOM_ELEMENT.LABEL, "Auto reload", CSS_CLASS.NONE, "cb_refresh")+"</th>");
		html.addLine("      <th colspan=\"5\"><input style='width:120px;' type=\"button\" onclick=\"showInFrame('freezeinterviews');\" value=\"Freeze interviews\"></th>");
		html.addLine("    </tr>");		
 		html.addLine("  </table>");
		html.addLine("</form>");

 		html.addLine("<form name=\"statusdummy\" method=\"POST\" action=\""+actionUrl+"\">");
 		html.addLine("</form>");

 		// reloads the status page every two seconds while "Auto reload" is checked
 		html.addLine("<script type=\"text/javascript\">function refreshStatus()"+			
"{"+			
" setTimeout(\"if($('#cb_refresh:checked').val()) showInFrame('statusdummy', 'action=adminmenu&status');\", 2000);"+
" } "+			
"refreshStatus();"+			
		"</script>");
		
		
 		html.addLine("</div>");
		
		html.writeTo(out);
	}
	
	
	
	private void writeSurveyOverview(HttpServletRequest httpRequest, User user, PrintWriter out, String surveyName)
	{
		if (user==null) return; 
		if (surveyName==null) return;   

		String csz = httpRequest.getParameter("stepsize");
		String stp = httpRequest.getParameter("steps");
		int stepSize = parseIntOr(csz, 6);
		int steps = parseIntOr(stp, 12);
	
		
		LineBuffer html = new LineBuffer();
		
		html.addLine("<div class=\"qGroup3\">");
		
		html.addLine("<h1>Survey overview ("+escapeHtml(surveyName)+")</h1>");
		
		if (!resourceAccess.hasEntry(surveyName))
		{
			html.addLine("  "+renderElement(DOM_ELEMENT.SPAN, "Survey is currently deactivated.", CSS_CLASS.TITLE_INFO));
		}
		
		LinkedList<Record> stamps = resourceAccess.listEntries(surveyName);
		CapiActionHandler.writeOverviewCharts(html, stamps, stepSize, steps, surveyName);
		
		html.addLine("  <form action=\""+actionUrl+"\" method=\"GET\" name=\"surveyoverview\">");
		html.addLine("    <input type=\"hidden\" name=\"survey\" value=\""+escapeHtml(surveyName)+"\">");
		html.addLine("    <input type=\"hidden\" name=\"action\" value=\"surveyoverview\">");
		html.addLine("    <table>");
		html.addLine("      <tr>");
		html.addLine("        <td>");
		html.addLine("          Hours: ");
		html.addLine("          <select name=\"stepsize\">");
		html.addLine("            <option>1</option>");
		html.addLine("            <option>2</option>");
		html.addLine("            <option>4</option>");
		html.addLine("            <option>6</option>");
		html.addLine("            <option>8</option>");
		html.addLine("            <option>12</option>");
		html.addLine("            <option>24</option>");
		html.addLine("            <option>48</option>");
		html.addLine("          </select>");
		html.addLine("        </td>");
		html.addLine("        <td>");
		html.addLine("          Steps: ");
		html.addLine("          <select name=\"steps\">");
		html.addLine("            <option>1</option>");
		html.addLine("            <option>2</option>");
		html.addLine("            <option>3</option>");
		html.addLine("            <option>4</option>");
		html.addLine("            <option>5</option>");
		html.addLine("            <option>6</option>");
		html.addLine("            <option>8</option>");
		html.addLine("            <option>10</option>");
		html.addLine("            <option>12</option>");
		html.addLine("            <option>14</option>");
		html.addLine("            <option>21</option>");
		html.addLine("            <option>24</option>");
		html.addLine("          </select>");
		html.addLine("        </td>");
		html.addLine("        <td><a class=\""+cssClassName(CSS_CLASS.REFRESHABLE)+"\" onclick=\"showInFrame('surveyoverview');\"></a></td>");
		html.addLine("      </tr>");
		html.addLine("    </table>");
		html.addLine("  </form>");
		html.addLine("  <script type=\"text/javascript\">");
		html.addLine("    $(\"select[name='stepsize']\").val("+stepSize+")");
		html.addLine("    $(\"select[name='steps']\").val("+steps+")");
		html.addLine("  </script>");
		
		html.addLine("</div>");
		html.writeTo(out);
	}
	
	
	
	private void importQuotas(HttpServletRequest httpRequest, PrintWriter out, User user, String surveyName)
	{
		LinkedList<QuotaEntity> allQuotas = new LinkedList<QuotaEntity>(); 
		boolean ok = true;
		
		String parameter = httpRequest.getParameter("filecontent");
		if ((surveyName!=null) && (parameter!=null))
		{
			String[] lines = ComputeParser.splitLines(parameter, '\n');
			for (int i=0; i<lines.length; i++)
			{
				Token[] allTokens = Token.parse(lines[i]);
				if (allTokens.length==2)
				{
					allQuotas.add(new QuotaEntity(allTokens[0].getText(), 0, ComputeParser.parseIntOrZero(allTokens[1].getText()), "", ""));
				}
		    else if (allTokens.length==3)
		    {
		      allQuotas.add(new QuotaEntity(allTokens[0].getText(), 0, ComputeParser.parseIntOrZero(allTokens[1].getText()), allTokens[2].getText(), ""));
		    }
		    else if (allTokens.length==4)
		    {
		      allQuotas.add(new QuotaEntity(allTokens[0].getText(), 0, ComputeParser.parseIntOrZero(allTokens[1].getText()), allTokens[2].getText(), allTokens[3].getText()));
		    }
				else if (allTokens.length!=0)
				{
					showMessage(Ressources.errorMessageHtml, out, PAGE.CONTENTFRAME, MSG_TYPE.ERROR);
					ok = false;
				}
			}
		}
		if (ok)
		{
			resourceAccess.setQuotaList(surveyName, allQuotas);
			// write again: 
			writeQuotaSection(out, user, surveyName);
		}
	}
	
	
	private void writeUserAssignment(PrintWriter out, String surveyName)
	{
		LineBuffer html = new LineBuffer();
		
		LinkedList<User> all = resourceAccess.listDataRefs();
		LineBuffer currentAccess = resourceAccess.loadFieldRaw(surveyName);
		
		html.addLine("<div class=\"qGroup3\">");
		html.addLine("<h1>User assignment ("+escapeHtml(surveyName)+")</h1>");
		html.addLine("<form action=\""+actionUrl+"\" method=\"POST\" name=\"assignuser\">");
		html.addLine("  <input type=\"hidden\" name=\"action\" value=\"saveuserassign\">");
		html.addLine("  <input type=\"hidden\" name=\"survey\" value=\""+escapeHtml(surveyName)+"\">");
		
		html.addLine("  <table class=\""+cssClassName(CSS_CLASS.DEFAULT_TABLE)+"\">");
		html.addLine("    <tr>");
		html.addLine("      <th>Role</th>");
		html.addLine("      <th>Company</th>");
		html.addLine("      <th>Name</th>");
		html.addLine("      <th>ID</th>");
		html.addLine("    </tr>");
		
    for (User u:all)
    {
    	String checked = "";
    	String uid = u.getId();
    	if (currentAccess.containsLine(uid))
    	{
    		checked = "checked ";
    	}
			html.addLine("    <tr>");
			html.addLine("      <td><input type=checkbox name=\"access\" value=\""+escapeHtml(uid)+"\" "+checked+"></td>");
			html.addLine("      <td>"+escapeHtml(String.valueOf(u.getCompany()))+"</td>");
			html.addLine("      <td>"+escapeHtml(String.valueOf(u.getName()))+"</td>");
			html.addLine("      <td>"+escapeHtml(u.getId())+"</td>");
			html.addLine("    </tr>");
    } 	
		html.addLine("    <tr>");
		html.addLine("      <th colspan=\"4\"><input type=\"button\" onclick=\"showInFrame('assignuser', 'saveuserassign');\" value=\"Save\"></th>");
		html.addLine("    </tr>");
		html.addLine("  </table>");
		html.addLine("</form>");
		html.addLine("</div>");
		html.writeTo(out);
	}
	
	
	private void writeUserConfig(PrintWriter out, String message)
	{
		LineBuffer html = new LineBuffer();
		
		LinkedList<User> all = resourceAccess.listDataRefs();

		html.addLine("<div class=\"qGroup3\">");
		html.addLine("<h1>User assignment</h1>");
		if ((message!=null)&&(message.length()>0))
		{
			html.addLine("  "+renderElement(DOM_ELEMENT.SPAN, message, CSS_CLASS.TITLE_INFO));
		}
		
		html.addLine("<form action=\""+actionUrl+"\" method=\"GET\" name=\"edituserconfig\">");
		html.addLine("  <input type=\"hidden\" name=\"action\" value=\"edituserconfig\">");
		html.addLine("  <table class=\""+cssClassNames(CSS_CLASS.DEFAULT_TABLE,CSS_CLASS.USER_TABLE)+"\">");
		html.addLine("    <tr>");
		html.addLine("      <th></th>");
		html.addLine("      <th>Company</th>");
		html.addLine("      <th>Name</th>");
		html.addLine("      <th>Password</th>");
		html.addLine("      <th>ID</th>");
		html.addLine("      <th>Role</th>");
		html.addLine("    </tr>");
		
    for (User u:all)
    {
    	String pwd = u.getPassword();
    	if (pwd.startsWith("sha:"))
    	{
    		pwd = "*****";
    	}
			html.addLine("    <tr>");
			html.addLine("      <td><input type=\"radio\" name=\"selectuser\" id=\""+escapeHtml(u.getId())+"\" value=\""+escapeHtml(u.getId())+"\"></td>");
			html.addLine("      <td>"+renderElementWithId(DOM_ELEMENT.LABEL, u.getCompany(), CSS_CLASS.NONE, u.getId())+"</td>");
			html.addLine("      <td>"+renderElementWithId(DOM_ELEMENT.LABEL, u.getName(), CSS_CLASS.NONE, u.getId())+"</td>");
			html.addLine("      <td>"+renderElementWithId(DOM_ELEMENT.LABEL, pwd, CSS_CLASS.NONE, u.getId())+"</td>");
			html.addLine("      <td>"+renderElementWithId(DOM_ELEMENT.LABEL, u.getId(), CSS_CLASS.NONE, u.getId())+"</td>");
			String roleText = "unknown";
			if (u.getRole()!=null)
			{
				roleText = u.getRole().getDescription();
			}
			html.addLine("      <td>"+renderElementWithId(DOM_ELEMENT.LABEL, roleText, CSS_CLASS.NONE, u.getId())+"</td>");
			html.addLine("    </tr>");
    } 	
		html.addLine("    <tr>");
		html.addLine("      <th colspan=\"2\"><input type=\"button\" onclick=\"showInFrame('edituserconfig', 'add');\" value=\"New user\"></th>");
		html.addLine("      <th colspan=\"2\"><input type=\"button\" onclick=\"GUI.setHttpPost('edituserconfig'); showInFrame('edituserconfig', 'delete');\" value=\"Remove user\"></th>");
		html.addLine("      <th colspan=\"2\"><input type=\"button\" onclick=\"showInFrame('edituserconfig', 'edit');\" value=\"Edit user\"></th>");
		html.addLine("    </tr>");
		html.addLine("  </table>");
		html.addLine("</form>");

		html.addLine("</div>");

		html.writeTo(out);
	}

	private LineBuffer buildQuotaTable(User user, boolean hasEditPermissions, boolean showUser, String summary, Set<String> visibleQuotas, String surveyName) {
		boolean mayEditQuotas = user.hasRight(USERRIGHT.editquota);

		LinkedList<QuotaEntity> quota = resourceAccess.listQuotas(surveyName, user.getId());
		LineBuffer output = new LineBuffer();

		int size = quota.size();
		if (size != 0) {
			int span = 5;
			if (mayEditQuotas) {
				++span;
				if (showUser) ++span;
				output.addLine("<form action=\"" + actionUrl + "\" method=\"POST\" name=\"" + "test" + "\">");
				output.addLine("<input type=\"hidden\" name=\"survey\" value=\"" + escapeHtml(surveyName) + "\">");
				output.addLine("<input type=\"hidden\" name=\"action\" value=\"editquota\">");
				output.addLine("<input type=\"hidden\" name=\"num\" value=\"" + size + "\">");
			}
			String tableClass = Ressources.cssClassName(CSS_CLASS.DEFAULT_TABLE);
			output.addLine("<table class=\"" + tableClass + "\">");
			output.addLine("  <tr>");
			if (mayEditQuotas) output.addLine("    <th></th>");
			output.addLine("    <th>Name</th>");
			output.addLine("    <th>Description</th>");
			output.addLine("    <th>Current</th>");
			output.addLine("    <th>Target</th>");
			output.addLine("    <th></th>");
			if (mayEditQuotas && showUser) {
				output.addLine("    <th>User with access</th>");
			}
			output.addLine("  </tr>");
			int quotaNum = 0;
			for (QuotaEntity quotaItem : quota) {
				boolean showQuota = true;
				if (visibleQuotas != null) {
					showQuota = visibleQuotas.contains(quotaItem.getName());
				}
				if (showQuota) {
					CSS_CLASS quotaCellClass = CSS_CLASS.QUOTA_UNDERFULL;
					if (quotaItem.current == quotaItem.target) quotaCellClass = CSS_CLASS.QUOTA_FULL;
					if (quotaItem.current > quotaItem.target) quotaCellClass = CSS_CLASS.QUOTA_OVERFULL;
					// bar width in percent, capped at 110
					int filledPercentage = 0;
					if (quotaItem.current > 0) {
						if (quotaItem.target > 0) {
							filledPercentage = quotaItem.current * 100 / quotaItem.target;
							if (filledPercentage > 110 || filledPercentage < 0) {
								filledPercentage = 110;
							}
						} else {
							filledPercentage = 110;
						}
					}
					++quotaNum;
					String checkBoxName = "var" + quotaNum;
					String quotaDescription = "";
					if (quotaItem.desc != null) quotaDescription = quotaItem.desc;
					if (quotaDescription.length() == 0) quotaDescription = "&nbsp;";
					String userName = quotaItem.joinUsers();
					if (userName.length() == 0) userName = "&nbsp;";
					output.addLine("  <tr>");
					if (mayEditQuotas) output.addLine("<td><input type=\"checkbox\" name=\"" + checkBoxName + "\" value=\"" + quotaItem.name + "\"></td>");
					output.addLine("    <td class=\"" + Ressources.cssClassName(CSS_CLASS.QUOTA_ID) + "\">" + quotaItem.name + "</td>");
					output.addLine("    <td class=\"" + Ressources.cssClassName(CSS_CLASS.QUOTA_DESC) + "\">" + quotaDescription + "</td>");
					output.addLine("    <td class=\"" + Ressources.cssClassName(quotaCellClass) + "\">" + quotaItem.current + "</td>");
					output.addLine("    <td class=\"" + Ressources.cssClassName(CSS_CLASS.QUOTA_TARGET) + "\">" + quotaItem.target + "</td>");
					output.addLine("    <td class=\"" + Ressources.cssClassName(CSS_CLASS.QUOTA_BAR) + "\">");
					String quotaBarBackFront = "<div class='" + Ressources.cssClassName(CSS_CLASS.QUOTA_BAR_FRONT) + "' style='width:" + filledPercentage + "%;'></div>";
					String quotaBar = Ressources.renderElement(DOM_ELEMENT.DIV, quotaBarBackFront, CSS_CLASS.QUOTA_BAR_BACK);
					output.addLine("      " + quotaBar);
					output.addLine("    </td>");
					if (mayEditQuotas && showUser) {
						output.addLine("    <td>" + userName + "</td>");
					}
					output.addLine("  </tr>");
				}
			}
			if (mayEditQuotas) {
				int editSpan = span;
				int deleteSpan = span;
				if (hasEditPermissions) {
					// split the columns between the edit and the delete cell
					editSpan = span / 2;
					deleteSpan = span % 2 == 0 ? editSpan : editSpan + 1;
				}
				output.addLine("  <tr>");
				output.addLine("    <th colspan=\"" + editSpan + "\">");
				output.addLine("      <input type=\"hidden\" name=\"summary\" value=\"" + summary + "\">");
				output.addLine("      <input type=\"button\" onclick=\"showInFrame('" + "test" + "', 'edit');\" value=\"Edit " + "selected" + "\">");
				output.addLine("    </th>");
				if (hasEditPermissions) {
					output.addLine("    <th colspan=\"" + deleteSpan + "\">");
					output.addLine("      <input type=\"button\" onclick=\"showInFrame('" + "test" + "', 'delete');\" value=\"Delete " + "selected" + "\">");
					output.addLine("      <input type=\"checkbox\" id=\"confirm\" name=\"confirm\" value=\"yes\">" + Ressources.renderElementWithId(DOM_ELEMENT.LABEL, "Yes, I'm sure.", CSS_CLASS.NONE, "confirm"));
					output.addLine("    </th>");
				}
				output.addLine("  </tr>");
			}
			output.addLine("</table>");
			output.addLine("</form>");
			return output;
		}
		// no quotas
		output.addLine(Ressources.renderElement(DOM_ELEMENT.DIV, "No quota information available", CSS_CLASS.TITLE_INFO));
		return output;
	}

	private static void appendStatsTable(String label, Iterator<HitCounter> iter, int sum, LineBuffer output, boolean showTotal) {
		String pieName = "";
		boolean createPie = false;
		if (label.equals("Completed at question<br>(incl. screenout & quotaout)")) {
			createPie = true;
			pieName = "cmplPieChart";
		} else if (label.equals("Cancelled at question")) {
			createPie = true;
			pieName = "cancelPieChart";
		}
		DecimalFormat df = new DecimalFormat("0.0");
		LinkedList<HitCounter> hitcounters = new LinkedList<HitCounter>();
		HitCounter hitcounter;
		String jsData = "";
		while (iter.hasNext()) {
			hitcounter = iter.next();
			hitcounters.add(hitcounter);
			int count = hitcounter.getCount();
			String value = hitcounter.getValue();
			jsData += String.format("['%s',%d],", value, count);
		}
		if (jsData.endsWith(",")) {
			jsData = jsData.substring(0, jsData.length()-1);
		}
		jsData = String.format("[[%s]]", jsData);
		if (hitcounters.size() == 0) {
			createPie = false;
		}

		output.addLine("<table class=\"" + Ressources.cssClassNames(CSS_CLASS.STATISTICS_TABLE, CSS_CLASS.DEFAULT_TABLE) + "\">");
		output.addLine("  <tr>");
		output.addLine("    <th>" + label + "</th>");
		output.addLine("    <th>#</th>");
		output.addLine("    <th>%</th>");
		if (createPie) {
			output.addLine("    <th rowspan=\"" + (hitcounters.size() + 3) + "\"><div class=\"statspiechart\" id=\"" + pieName + "\"></div></th>");
		}
		output.addLine("  </tr>");
		if (showTotal) {
			output.addLine("  <tr>");
			output.addLine("    <td class=\"" + Ressources.cssClassName(CSS_CLASS.STATISTICS_DESC) + "\">Total" + "</td>");
			output.addLine("    <td class=\"" + Ressources.cssClassName(CSS_CLASS.STATISTICS_ABSOLUTE) + "\">" + sum + "</td>");
			output.addLine("    <td class=\"" + Ressources.cssClassName(CSS_CLASS.STATISTICS_PERCENT) + "\">" + df.format(100L) + "%" + "</td>");
			output.addLine("  </tr>");
		}

		for (HitCounter line : hitcounters) {
			hitcounter = line;
			int count = hitcounter.getCount();
			double percent = 0.0;
			if (sum != 0) {
				percent = (100.0 * count) / sum;
			}
			output.addLine("  <tr>");
			output.addLine("    <td class=\"" + Ressources.cssClassName(CSS_CLASS.STATISTICS_DESC) + "\">" + hitcounter.getValue() + "</td>");
			output.addLine("    <td class=\"" + Ressources.cssClassName(CSS_CLASS.STATISTICS_ABSOLUTE) + "\">" + count + "</td>");
			output.addLine("    <td class=\"" + Ressources.cssClassName(CSS_CLASS.STATISTICS_PERCENT) + "\">" + df.format(percent) + "%" + "</td>");
			output.addLine("  </tr>");
		}
		output.addLine("  <tr>");
		output.addLine("    <td colspan=\"" + 3 + "\" style=\"height:auto;\"></td>");
		output.addLine("  </tr>");
		output.addLine("</table>");

		if (createPie) {
			output.addLine("<script type=\"text/javascript\">");
			output.addLine("  wi_printStatsPie(\"" + pieName + "\", " + jsData + ");");
			output.addLine("</script>");
		}
	}

	private void writeEditUserForm(PrintWriter buffer, User user, String message) {
		String company = user.getCompany() == null ? "" : escapeHtml(user.getCompany());
		String name = user.getName() == null ? "" : escapeHtml(user.getName());
		String password = user.getPassword() == null ? "" : user.getPassword();
		// hashed passwords are not shown
		if (password.startsWith("sha:")) {
			password = "*****";
		}
		String userId = user.getId() == null ? "" : escapeHtml(user.getId());

		LineBuffer edit = new LineBuffer();
		edit.addLine("<div class=\"qGroup3\">");
		edit.addLine("<h1>Edit user" + "</h1>");
		if (message != null && message.length() > 0) {
			edit.addLine("  " + Ressources.renderElement(DOM_ELEMENT.SPAN, message, CSS_CLASS.TITLE_INFO));
		}
		edit.addLine("<form action=\"" + actionUrl + "\" method=\"POST\" name=\"" + "edituser" + "\">");
		edit.addLine("  <input type=\"hidden\" name=\"" + "action" + "\" value=\"" + "saveuser" + "\">");
		if (userId.length() > 0) {
			edit.addLine("  <input type=\"hidden\" name=\"" + "uidtoedit" + "\" value=\"" + userId + "\">");
		}
		edit.addLine("  <table class=\"" + Ressources.cssClassName(CSS_CLASS.DEFAULT_TABLE) + "\">");
		edit.addLine("    <tr>");
		edit.addLine("      <th colspan=\"2\">Edit user</th>");
		edit.addLine("    </tr>");
		edit.addLine("    <tr>");
		edit.addLine("      <td>Company*</td>");
		edit.addLine("      <td><input type=\"text\" name=\"" + "ucompany" + "\" value=\"" + company + "\"></td>");
		edit.addLine("    </tr>");
		edit.addLine("    <tr>");
		edit.addLine("      <td>Name*</td>");
		edit.addLine("      <td><input type=\"text\" name=\"" + "uname" + "\" value=\"" + name + "\"></td>");
		edit.addLine("    </tr>");
		edit.addLine("    <tr>");
		edit.addLine("      <td>Password*</td>");
		edit.addLine("      <td><input type=\"text\" name=\"" + "upassword" + "\" value=\"" + escapeHtml(password) + "\"></td>");
		edit.addLine("    </tr>");
		edit.addLine("    <tr>");
		edit.addLine("      <td>ID</td>");
		edit.addLine("      <td><input type=\"text\" name=\"" + "uid" + "\" value=\"" + userId + "\"></td>");
		edit.addLine("    </tr>");
		edit.addLine("    <tr>");
		edit.addLine("      <td>Role*</td>");
		edit.addLine("      <td>");
		edit.addLine("        <select name=\"" + "uaccess" + "\">");
		for (USERROLE role : USERROLE.values()) {
			String selected = user.getRole() == role ? " selected" : "";
			edit.addLine(String.format("          <option%s name=\"%s\" value=\"%s\">%s</option>", selected, "uaccess", role.name(), role.getDescription()));
		}
		edit.addLine("        </select>");
		edit.addLine("      </td>");
		edit.addLine("    </tr>");
		edit.addLine("    <tr>");
		edit.addLine("      <th colspan=\"2\">" + "<input type=\"button\" onclick=\"showInFrame('" + "edituser" + "', 'saveuser');\" value=\"Save\"></th>");
		edit.addLine("    </tr>");

		edit.addLine("  </table>");
		edit.addLine("</form>");
		edit.addLine("</div>");
		edit.writeTo(buffer);
	}

	private void handleUserAction(HttpServletRequest request, PrintWriter buffer, User currUser) {
		if (request.getParameter("add") != null) {
			User newUser = new User();
			writeEditUserForm(buffer, newUser, "Please only use a-z A-Z 0-9 without any spaces.");
			return;
		}
		String selectedUserRef = request.getParameter("selectuser");
		if (selectedUserRef == null || selectedUserRef.length() == 0) {
			writeUserConfig(buffer, "Please select...");
			return;
		}
		User selectedUser = resourceAccess.resolveDataRef(selectedUserRef);
		if (selectedUser == null) {
			writeUserConfig(buffer, "Unknown user.");
			return;
		}
		// a full user may only be changed by another full user
		if (selectedUser.isFull() && !currUser.isFull()) {
			writeUserConfig(buffer, "You don't have the permissions to do this.");
			return;
		}
		if (request.getParameter("edit") != null) {
			writeEditUserForm(buffer, selectedUser, "Please only use a-z A-Z 0-9 without any spaces.");
		} else if (request.getParameter("delete") != null) {
			resourceAccess.disposeItem(selectedUser.getId());
			writeUserConfig(buffer, "User removed.");
		}
	}

	private String readPartText(Map<String,Part> parts, String fieldName) throws IOException {
		Part part;
		String type = null;
		if ((part = parts.get(fieldName)) != null) {
			byte[] buffer = part.getInputStream().readAllBytes();
			type = new String(buffer);
		}
		return type;
	}
	
	public static String getUploadFileName(Part filePart) {
		String fileName = null;
		// determine filename
		for (String content : filePart.getHeader("content-disposition").split(";")) {
			if (content.trim().startsWith("filename")) {
				fileName = content.substring(content.indexOf('=') + 1).trim().replace("\"", "");
			}
		}
		return fileName;
	}
	

	public final boolean handleUpload(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Part> partMap = new TreeMap<String, Part>();
		try {
			for (Part part : request.getParts()) {
				partMap.put(part.getName(), part);
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		try {
			String textFileType = readPartText(partMap, FileTransferType.getUrlParamName());
			Part uploadPart = partMap.get("file");
			if (textFileType == null || uploadPart == null) {
				return false;
			}
			String surveyName = readPartText(partMap, "surveyname");
			FileTransferType transferType = FileTransferType.fromValue(textFileType);
			String filename = readPartText(partMap, "filename");
			String message;
			switch (transferType) {
			case ANDROID_DATAFILE: {
				byte[] buffer = uploadPart.getInputStream().readAllBytes();
				String lfdNr = readPartText(partMap, "lfd");
				File tempFileName = RessourceAccessImpl.buildPath(new String[] { resourceAccess.getVersion(), surveyName, surveyName + "_" + lfdNr + "_upload.zip" });
				if (!isInsideFolder(RessourceAccessImpl.buildPath(new String[] { resourceAccess.getVersion() }), tempFileName)) {
					message = "invalid";
					response.getWriter().write(message);
					return true;
				}
				if (tempFileName.exists()) {
					tempFileName.delete();
				}
				try {
					FileOutputStream fout = new FileOutputStream(tempFileName);
					fout.write(buffer);
					fout.close();

					if (resourceAccess.writeFile(surveyName, lfdNr, tempFileName)) {
						message = "valid";
						response.getWriter().write(message);

						request.getServerName();
						importCase(surveyName, lfdNr);
					} else {
						message = "invalid";
						response.getWriter().write(message);
					}
				} catch (Exception e) {
					message = "invalid";
					response.getWriter().write(message);
					e.printStackTrace();
				}
				if (tempFileName.exists()) {
					tempFileName.delete();
				}
				return true;
			}
			case MEDIAFILE: {
				byte[] buffer = uploadPart.getInputStream().readAllBytes();
				String newName = getUploadFileName(uploadPart);
				resourceAccess.writeBytes(surveyName, newName, buffer);
				return true;
			}
			case DATAFILE: {
				byte[] buffer = uploadPart.getInputStream().readAllBytes();
				String newName = getUploadFileName(uploadPart);
				resourceAccess.storeBytes(surveyName, newName, buffer);
				break;
			}
			case SURVEYZIP: {
				String backupFlag = readPartText(partMap, "backup");
				boolean isBackup = backupFlag != null && backupFlag.equals("backup");
				byte[] buffer = uploadPart.getInputStream().readAllBytes();

				// find a file name that is not taken yet
				String draftName = resourceAccess.getVersion() + "/" + filename;
				while ((new File(draftName)).exists()) {
					filename = "_" + filename;
					draftName = resourceAccess.getVersion() + "/" + filename;
				}
				boolean ok;
				if (!isInsideFolder(new File(resourceAccess.getVersion() + "/"), new File(draftName))) {
					message = "invalid";
					response.getWriter().write(message);
					return true;
				}
				try {
					FileOutputStream fout = new FileOutputStream(draftName);
					fout.write(buffer);
					fout.close();

					// check the file
					ok = resourceAccess.checkFileStrict(new File(draftName), surveyName, isBackup);
				} catch (Exception e) {
					ok = false;
					e.printStackTrace();
				}
				message = ok ? "valid" : "invalid";
				response.getWriter().write(message);
				return true;
			}
			default:
				return false;
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private String[] getSurveyNames(User user) {
		LineBuffer surveys = resourceAccess.loadValue(user);
		String[] surveyNames = null;
		int n = surveys.skipAll();
		if (n > 0) {
			surveyNames = new String[n];
			n = 0;
			surveys.rewind();
			while (surveys.hasNext()) {
				surveyNames[n++] = surveys.nextLine();
			}
		}
		return surveyNames;
	}

	private static String describeRequest(HttpServletRequest request) {
		String result = request.getRemoteAddr() + " " + request.getRemoteHost() + " " + request.getRemotePort() + " (";
		Enumeration<?> enumer = request.getParameterNames();
		while (enumer.hasMoreElements()) {
			final String parameterName = enumer.nextElement().toString();
			final String parameterValue = request.getParameter(parameterName);
			result += " " + parameterName + "=" + parameterValue;
		}
		result += " )";
		return result;
	}


    public final void dispatch(HttpServletRequest req, HttpServletResponse res) throws IOException {
        final long startTime = System.currentTimeMillis();

        if (!this.serverStatus.isActive())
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
            this.logger.println("*** get:" + this.describeRequest(req));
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
        
        switch (servletActionOrdinals()[actionByRequest.ordinal()]) 
        {
            case 24:
            {
                this.handleUpload2(req, res);
                return;
            }
            case 26:
            {
                this.requestCounter.increment();
                this.handleStart(req, res, res.getWriter());
                this.requestCounter.decrement();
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
                        final QuestionnaireView openSurvey = this.openSurvey(req);
                        AbstractQuestion2 abstractQuestion2 = null;
                        if (openSurvey != null) 
                        {
                            abstractQuestion2 = openSurvey.getRuntime().getQuestion(questionName);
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
                this.requestCounter.increment();
                this.handleSurveyRequest(req, res, res.getWriter(), false);
                this.requestCounter.decrement();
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
                    if ((datalist = this.resourceAccess.buildDatalist(this.datalists, surveyName, listName)) == null) 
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
                        SurveyRequestHandler.writeJson(res, datalist.findById(value));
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
                this.searchMidPoi(req, res);
                return;
            }
            case 90:
            {
                this.writeAutocompleteSuggestions(req, res);
                return;
            }
            case 112: 
            {
                this.requestCounter.increment();
                this.resumeSurvey(req, res.getWriter());
                this.requestCounter.decrement();
                return;
            }
            case 113: 
            {
                this.requestCounter.increment();
                this.openSurvey(req, res, res.getWriter());
                this.requestCounter.decrement();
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
                switch (servletActionOrdinals()[actionByRequest.ordinal()]) 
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
                        status = status + " | interviews_total=" + this.interviewRegistry.getTotalAdded();
                        status = status + " interviews_current=" + this.interviewRegistry.getActiveCount();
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
                        switch (servletActionOrdinals()[actionByRequest.ordinal()]) 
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
                                    switch (servletActionOrdinals()[actionByRequest.ordinal()]) 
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
                                            final String languageFile = req.getParameter("languagefile") != null ? req.getParameter("languagefile") : req.getParameter("lrs");
                                            final String additionalVars = req.getParameter("additionalvars");
                                            if (surveyName != null && document != null) 
                                            {
                                                final LineBuffer json;
                                                if ((json = this.jsonCreator.buildResource(surveyName, document, datafile, condition, additionalVars, languageFile, user)) != null) 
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
                                            final File source = this.getResourceAccess().locateFile(param7, user.getId());
                                            File table = null;
                                            if (result != null) 
                                            {
                                                table = this.getResourceAccess().writeGtcResult(param7, source, result, errors);
                                            }
                                            if (!errors.isEmpty()) 
                                            {
                                                final LineBuffer content = new LineBuffer();
                                                content.addLine("<div class=\"qGroup3\">");
                                                content.addLines(errors);
                                                content.addLine(getDivCloseTag());
                                                final TemplateSections page = new TemplateSections(this.getResourceAccess().loadField(null, "gui/emptyqpage.html"));
                                                final NameTree values = new NameTree();
                                                values.add(new DataEntity("@content", content.toString()));
                                                values.add(new DataEntity("@dummy", ""));
                                                page.render(values).writeTo(res.getWriter());
                                                return;
                                            }
                                            if (table != null && table.exists()) 
                                            {
                                                switch (getGtcResultOrdinals()[result.ordinal()]) 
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
                                                        this.sendPdf(res, table);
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
                                            this.writeSurveyOverview(req, user, res.getWriter(), param7);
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
                                                progressStatistics.update(fileContentOrNull2);
                                                int overviewCount2 = progressStatistics.getTotalCount();
                                                appendStatsTable("Overview", progressStatistics.getCounters(), overviewCount2, lineBuffer2, false);
                                                overviewCount2 = progressStatistics.getCancelledCount();
                                                appendStatsTable("Cancelled at question", progressStatistics.getCancelCounters(), overviewCount2, lineBuffer2, true);
                                                overviewCount2 = progressStatistics.getFinishedCount();
                                                appendStatsTable("Completed at question<br>(incl. screenout & quotaout)", progressStatistics.getCompleteCounters(), overviewCount2, lineBuffer2, true);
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
                                    switch (servletActionOrdinals()[actionByRequest.ordinal()]) 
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
                                    switch (servletActionOrdinals()[actionByRequest.ordinal()]) 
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
                                    switch (servletActionOrdinals()[actionByRequest.ordinal()]) 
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
                                    switch (servletActionOrdinals()[actionByRequest.ordinal()]) 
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
                                    switch (servletActionOrdinals()[actionByRequest.ordinal()]) 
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
                                                runtime.getScreen(screen).render(out4, null, SCREENRENDERREASON.cobrowse, null);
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
                                    switch (servletActionOrdinals()[actionByRequest.ordinal()]) 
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
                                    switch (servletActionOrdinals()[actionByRequest.ordinal()]) 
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
                                    switch (servletActionOrdinals()[actionByRequest.ordinal()]) 
                                    {
                                        case 2: 
                                        {
                                            final PrintWriter out10 = res.getWriter();
                                            final String param18 = param7;
                                            LineBuffer lineBuffer6;
                                            (lineBuffer6 = new LineBuffer()).addLine(getGroupOpenTag());
                                            lineBuffer6.addLine("<h1>Add quota (" + encodeHtmlText(param18) + ")</h1>");
                                            lineBuffer6.addLine("Please enter one quota per row.<br><br>Variant 1: Just the name with its target.<br>Example:<br>NAME TARGET<br><br>Variant 2: Adding a additional description per quota.<br>Example:<br>NAME TARGET \"DESCRIPTION\"<br><br>Variant 3: Adding user restraints.<br>Example:<br>NAME TARGET \"DESCRIPTION\" \"USER-ID1 USER-ID2 ...\"<br>");
                                            lineBuffer6.addLine("<br>");
                                            lineBuffer6.addLine("<form action=\"" + this.actionUrl + "\" method=\"POST\" name=\"test\">");
                                            lineBuffer6.addLine("  <input type=\"hidden\" name=\"action\" value=\"uploadquota\">");
                                            lineBuffer6.addLine("  <input type=\"hidden\" name=\"survey\" value=\"" + encodeHtmlText(param18) + "\">");
                                            lineBuffer6.addLine("  <textarea name=\"filecontent\" cols=\"40\" rows=\"20\"></textarea>");
                                            lineBuffer6.addLine("  <br><input type=\"button\" onclick=\"showInFrame('test', 'save');\" value=\"Save\">");
                                            lineBuffer6.addLine("</form>");
                                            lineBuffer6.addLine(getDivCloseTag());
                                            lineBuffer6.writeTo(out10);
                                            return;
                                        }
                                        case 5: 
                                        {
                                            final PrintWriter out13 = res.getWriter();
                                            if (!this.getResourceAccess().surveyExists(param7)) 
                                            {
                                                this.writeAdbManager(out13, "There's no target project to import into.");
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
                                                this.writeAdbManager(out13, String.format("%d/%d %s %s%s", import1[0], import1[0] + import1[1], param, "datafiles imported successfully.", ""));
                                                return;
                                            }
                                            this.writeAdbManager(out13, "ERROR admin_androidadbimport()");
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
                                            this.writeAdbManager(out14, factoryReset ? "Q. Android was resetted." : "Couldn't reset Q. Android.");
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
                                            this.writeAdbManager(out17, deleteSurvey ? "Survey was removed." : "Couldn't remove survey.");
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
                                            this.writeAdbManager(out18, message);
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
                                            this.sendExpandedScript(res, user, param7);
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
                                            this.writeFileMenu(param7, res.getWriter(), "");
                                            return;
                                        }
                                        case 64: 
                                        {
                                            this.downloadFile(req, res, param7);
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
                                            this.openFile(req, res, param7);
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
                                                final File captureTarget = this.getResourceAccess().resolveFile(String.format("_cap-%s", param7));
                                                final File robotLog = new File(this.binPath + "/robot.log");
                                                final File capture;
                                                if ((capture = this.getResourceAccess().cropFile(url, captureTarget, delay, width)) != null && capture.exists()) 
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
                                                this.getResourceAccess().putValue(param7, fileName, content);
                                            }
                                            else if (req.getParameter("delete") != null && req.getParameter("confirm") != null) 
                                            {
                                                this.getResourceAccess().moveItem(param7, fileName);
                                            }
                                            this.writeFileMenu(param7, out, "");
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
                                            this.getResourceAccess().addTags(param7, access);
                                            this.handler.editSurvey(res, param7, "User assignment saved.");
                                            return;
                                        }
                                        case 104: 
                                        {
                                            this.renderUploadPage(req, user, res.getWriter(), param7);
                                            return;
                                        }
                                        case 105: 
                                        {
                                            this.handleStatusAndReset(req, res, param7);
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
                                            this.importQuotas(req, res.getWriter(), user, param7);
                                            return;
                                        }
                                        case 125: 
                                        {
                                            this.writeUserAssignment(res.getWriter(), param7);
                                            return;
                                        }
                                        default: 
                                        {
                                            if (BuildFlags.isServletBuild()) 
                                            {
                                                switch (servletActionOrdinals()[actionByRequest.ordinal()]) 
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
                                    switch (servletActionOrdinals()[actionByRequest.ordinal()]) 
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

    /**
     * Answers a download whose file doesn't exist with "404 Not Found".
     */
    private void sendNotFound(final HttpServletResponse res) throws IOException
    {
        res.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

	private void writeOverloadPage(final String pSurveyName, final PrintWriter pWriter)
	{
		LineBuffer lFieldBuffer;
		if ((lFieldBuffer = resourceAccess.loadField(pSurveyName, "memoverload.html")) == null)
			showMessage(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
			    "Currently, there is an unexpectedly high load on the questionnaire server.<br>Please try again in a few minutes.",
			    CSS_CLASS.ERROR_MSG), pWriter, Ressources.PAGE.ADMINTEMPL, Ressources.MSG_TYPE.INFO);
		else
			lFieldBuffer.writeTo(pWriter);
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
    final String lRespId = pRequest.getParameter("respid");
    final String lLfd = pRequest.getParameter("lfd");
    QuestionnaireView lReturn = null;    
    
    // Survey, respid and lfd are all required. Returning here happens before the session mark is
    // set, so there is nothing to clear.
    if (CapiActionHandler.isNullOrEmpty(lSurvey) || CapiActionHandler.isNullOrEmpty(lRespId) || CapiActionHandler.isNullOrEmpty(lLfd))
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
  		if ((lReturn = interviewRegistry.findAndRename(lSurvey, lLfd, lSessionID)) == null)
  		{
  			// The questionnaire isn't yet running. Create an interview and run it
  			SurveyState lState;
  			if ((lState = resourceAccess.createSurvey(lSurvey, lRespId, lLfd, false, true)) != null)
  			{
  				// Create a new view for this interview instance 
  				String[] lDefines = Arrays.stream(Token.parse(lState.getDefines())).map(d -> d.getText()).toArray(String[]::new);
  			  
  				lReturn = createQuestionnaireView(pRequest.getServerName(), lSurvey, lRespId, lLfd, lUserAgent, lIp, lSessionID, lDefines, lState.getWhitelist());
  				lReturn.loadState(lState, lExtended);
  				
  				// Run the "when start" and ID check actions
  				final SurveyInterview lInterview = lReturn.getRuntime();
  				// The resume action runs before the respondent ID action, and both run before the
  				// item is reset and the first screen is cleared.
  				lInterview.executeResumeAction();

  				lInterview.runRespondentIdAction();
  				
  				getResourceAccessForSurvey(lInterview).resetItem(lSurvey, lReturn.getRespId());
  				 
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

			final String lRespId = pRequest.getParameter("respid"); // ID of the user submitting a request
			final String lLfd = pRequest.getParameter("lfd");
			// Convert Http request parameters to internal record model
			final RequestParams lScreenData = new RequestParams(pRequest);
			DatabaseAccess lTempConnection = new DatabaseAccess();
		  final EntityMap lExtended = new EntityMap(lScreenData);
			QuestionnaireView lView;
			if ((lView = interviewRegistry.findAndRename(lSurvey, lLfd, lSessionID)) == null)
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
				if ((lState = resourceAccess.createSurvey(lSurvey, lRespId, lLfd, false, true)) != null)
				{
					// Create a new view for this interview instance
					String[] lDefines = Arrays.stream(Token.parse(lState.getDefines())).map(d -> d.getText()).toArray(String[]::new);
					lView = createQuestionnaireView(pRequest.getServerName(), lSurvey, lRespId, lLfd, lUserAgent, lIp, lSessionID, lDefines, lState.getWhitelist());
					lView.loadState(lState, lExtended);
					
					// Run the "when start" action
					final SurveyInterview lInterview = lView.getRuntime();
					lInterview.executeResumeAction();

          lInterview.runRespondentIdAction();
					
					getResourceAccessForSurvey(lInterview).resetItem(lSurvey, lView.getRespId());
					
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
				    lReason = ComputeParser.parseIntOrZero(lCancel);

				  if (lReason == 99999)
				  {
				    final SurveyInterview lEvent = lView.getRuntime();
				    final String lCurrent = lEvent.getCurrentScreen();
				    final Screen2 lScreen = lEvent.getScreen(lCurrent);
				    final CheckResult lBlock = new CheckResult();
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
	 * Answers a survey request that can't be served: the survey isn't active or the interview
	 * couldn't be opened.
	 */
	private void handleInvalidRequest(final HttpServletRequest pRequest, final HttpServletResponse pResponse, final PrintWriter pWriter)
	{
		pResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
		pWriter.write("Invalid request: the survey " + escapeHtml(pRequest.getParameter("survey")) + " isn't available.");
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
	  
		long lRespId;
		
		// Casenumbers check
		try
		{
			lRespId = Long.parseLong(pId);
		}
		catch (NumberFormatException lErr) // Invalid case number
		{
			resourceAccess.deleteEntry(String.format("addUsage() invalid casenumber: %s in %s", pId, pSurvey));
			return;
		}

		QCase lQCase = new QCase(lRespId);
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

	
  public final String getServerName()
  {
    return serverName;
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
  public static String escapeHtml(String pText)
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
		if (CapiActionHandler.isNullOrEmpty(proxyIp))
			return null;
		else
			return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyIp, port));
	}

	public static String getDriverClassName()
  {
	  return "org.postgresql.Driver";
  }

	public static String getDbHost()
	{
		return jdbcUrl;
	}
	
	public static String getDbUser()
	{
		return jdbcUser;
	}
	
  public static String getDbPassword()
  {
    return jdbcPassword;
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
		return getResourceAccessForSettings(pInput.getSurveySettings());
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
    	lOut.addLine("  " + Ressources.renderElement(Ressources.DOM_ELEMENT.SPAN, pMsg, CSS_CLASS.TITLE_INFO));

    LineBuffer lFil;

    if ((lFil = resourceAccess.getRawValue(pSurveyName)) != null)
    {
      lOut.addLine("<form action=" + actionUrl + " method=\"POST" +
          "\" enctype=\"multipart/form-data\">");
      lOut.addLine("  <input type=\"hidden\" name=\"action\" value=\"fileupload\">");
      lOut.addLine("  <input type=\"hidden\" name=\"" + FileTransferType.getUrlParamName() + "\" value=\"" + FileTransferType.DATAFILE.getPValue() + "\">");
      lOut.addLine("  <input type=\"hidden\" name=\"surveyname\" value=\"" + escapeHtml(pSurveyName) + "\">");
      lOut.addLine("  <table class=\"" + Ressources.cssClassName(CSS_CLASS.DEFAULT_TABLE) + "\">");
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
            lDownload = "<a class=\"" + Ressources.cssClassName(CSS_CLASS.DOWNLOADABLE) + "\" href=\"" + actionUrl + "?survey=" + encodeUrlParam(pSurveyName) + "&action=getfile&filename=" + encodeUrlParam(lFileName) + "\">" + "</a>";
          }

          String lEdit = "";
          // The edit link is offered only in client builds, and only for existing .q, .msg and
          // .txt files.
          if (BuildFlags.isClientBuild() && lDir2.isFile() && (lDir2.getName().endsWith(".q") || lDir2.getName().endsWith(".msg") || lDir2.getName().endsWith(".txt")))
          {
            lEdit = "<a class=\"" + Ressources.cssClassName(CSS_CLASS.EDITABLE) + "\"" + " href=\"javascript:GUI.browse('" + actionUrl + "?survey=" + encodeUrlParam(pSurveyName) + "&location=text&action=openfile&filename=" + encodeUrlParam(lFileName) + "', 'POST');\">" + "</a>";
          }

          CounterSettings lSettings = resourceAccess.getFilter(pSurveyName, lFileName);
          String lMatching = lSettings.label != null ? lSettings.label : "&nbsp;";
          // repeats equal to 2 marks the Auto column, and repeats equal to 1 marks the
          // encoding.lst column.
          String lReplace = lSettings.repeats == 2 ? "<img src=\"./css/qgui/icons/accept.png\">" : "&nbsp;";
          String lDelete = lSettings.repeats == 1 ? "<img src=\"./css/qgui/icons/accept.png\">" : "&nbsp;";

          lOut.addLine("    <tr>");
          lOut.addLine("      <td class=\"" + Ressources.cssClassName(CSS_CLASS.FILENAME) + "\">" + lDisplayName + "</td>");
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
    	lOut.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV, "Surveyult files couldn't be retrieved.", CSS_CLASS.ERROR_MSG));
    
    if ((lFil = resourceAccess.getCachedValue(pSurveyName)) != null)
    {
      lOut.addLine("<form action=" + actionUrl + " method=\"POST" +
          "\" enctype=\"multipart/form-data\">");
      lOut.addLine("  <input type=\"hidden\" name=\"action\" value=\"fileupload\">");
      lOut.addLine("  <input type=\"hidden\" name=\"" + FileTransferType.getUrlParamName() + "\" value=\"" + FileTransferType.MEDIAFILE.getPValue() + "\">");
      lOut.addLine("  <input type=\"hidden\" name=\"surveyname\" value=\"" + escapeHtml(pSurveyName) + "\">");
      lOut.addLine("  <table class=\"" + Ressources.cssClassName(CSS_CLASS.DEFAULT_TABLE) + "\">");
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
        lOut.addLine("      <td class=\"" + Ressources.cssClassName(CSS_CLASS.FILENAME) + "\">" + lDisplayName + "</td>");
        lOut.addLine("    </tr>");
      }
      lOut.addLine("  </table>");
      lOut.addLine("</form>");
    }
    else
    	lOut.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV, "Media files couldn't be retrieved.", CSS_CLASS.ERROR_MSG));
 
    lOut.addLine(getDivCloseTag());
    lOut.writeTo(pWriter);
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

    /**
     * Cache for pageOrdinals(); null until the first call. Only ADMINTEMPL (1) and CONTENTFRAME
     * (2) get non-zero entries.
     */
    private static int[] codeTable = null;

    /**
     * Cache for msgTypeOrdinals(); null until the first call.
     */
    private static int[] msgTypeOrdinalMap = null;

    /**
     * Cache for suReturnCodeOrdinals(); null until the first call.
     */
    private static int[] suReturnCodeOrdinalMap = null;

    // Lazily built lookup tables mapping enum ordinals to switch case numbers.
    private static int[] pageOrdinals() {
        int[] a;
        // The field is neither volatile nor guarded by a lock, so two threads may each build a
        // table; both produce the same contents, and whichever assignment lands last is the one
        // later calls reuse.
        if ((a = codeTable) != null) return a;
        // The array is sized from values() at run time, so any ordinal that exists there is a
        // valid index; slots not assigned below keep the int default 0, which matches no case
        // number and so falls to a switch default.
        a = new int[Ressources.PAGE.values().length];
        // A NoSuchFieldError here means the enum constant no longer exists in the enum class
        // loaded at run time; skipping it leaves that slot unset instead of failing the whole
        // table, so the remaining constants still map.
        try { a[Ressources.PAGE.ADMINTEMPL.ordinal()] = 1; } catch (NoSuchFieldError ignore) { }
        try { a[Ressources.PAGE.CONTENTFRAME.ordinal()] = 2; } catch (NoSuchFieldError ignore) { }
        // The array is published only after every slot is filled, so a caller that sees the cached
        // field non-null never reads a partly built table within this thread.
        return codeTable = a;
    }

    /**
     * Maps each SU_RETURN_CODE ordinal to a case number from 1 to 8. The numbers follow constant
     * names alphabetically only in part, for example NO_ACCESS is 1 and NEXT_CASE is 2, so any
     * switch reading this table must use exactly these numbers and not the enum ordinals.
     */
    private static int[] suReturnCodeOrdinals() {
        int[] a;
        if ((a = suReturnCodeOrdinalMap) != null) return a;
        a = new int[Ressources.SU_RETURN_CODE.values().length];
        // The statements may be reordered freely because each one writes a distinct slot; what
        // must not change is the number paired with each constant.
        try { a[Ressources.SU_RETURN_CODE.ACK.ordinal()] = 7; } catch (NoSuchFieldError ignore) { }
        try { a[Ressources.SU_RETURN_CODE.NACK.ordinal()] = 8; } catch (NoSuchFieldError ignore) { }
        try { a[Ressources.SU_RETURN_CODE.NEXT_CASE.ordinal()] = 2; } catch (NoSuchFieldError ignore) { }
        try { a[Ressources.SU_RETURN_CODE.NO_ACCESS.ordinal()] = 1; } catch (NoSuchFieldError ignore) { }
        try { a[Ressources.SU_RETURN_CODE.SURVEY_ACTIVE.ordinal()] = 4; } catch (NoSuchFieldError ignore) { }
        try { a[Ressources.SU_RETURN_CODE.SURVEY_EXISTS.ordinal()] = 3; } catch (NoSuchFieldError ignore) { }
        try { a[Ressources.SU_RETURN_CODE.TRANSFER_ERROR.ordinal()] = 5; } catch (NoSuchFieldError ignore) { }
        try { a[Ressources.SU_RETURN_CODE.TRANSFER_FINISHED.ordinal()] = 6; } catch (NoSuchFieldError ignore) { }
        return suReturnCodeOrdinalMap = a;
    }

    /**
     * Maps ERROR, INFO and WARNING to 1, 2 and 3; any other MSG_TYPE constant reads as 0.
     */
    private static int[] msgTypeOrdinals() {
        int[] a;
        if ((a = msgTypeOrdinalMap) != null) return a;
        a = new int[Ressources.MSG_TYPE.values().length];
        try { a[Ressources.MSG_TYPE.ERROR.ordinal()] = 1; } catch (NoSuchFieldError ignore) { }
        try { a[Ressources.MSG_TYPE.INFO.ordinal()] = 2; } catch (NoSuchFieldError ignore) { }
        try { a[Ressources.MSG_TYPE.WARNING.ordinal()] = 3; } catch (NoSuchFieldError ignore) { }
        return msgTypeOrdinalMap = a;
    }

    /**
     * Cache for fileTransferTypeOrdinals(); null until the first call.
     */
    private static int[] fileTransferTypeOrdinalMap = null;

    /**
     * Maps the six FileTransferType constants to 1 through 6 in alphabetical order of their names,
     * so ANDROID_DATAFILE is 1 and UNKNOWN is 6, whatever order the enum declares them in.
     */
    private static int[] fileTransferTypeOrdinals() {
        int[] a;
        if ((a = fileTransferTypeOrdinalMap) != null) return a;
        a = new int[FileTransferType.values().length];
        try { a[FileTransferType.ANDROID_DATAFILE.ordinal()] = 1; } catch (NoSuchFieldError ignore) { }
        try { a[FileTransferType.COLMAP.ordinal()] = 2; } catch (NoSuchFieldError ignore) { }
        try { a[FileTransferType.DATAFILE.ordinal()] = 3; } catch (NoSuchFieldError ignore) { }
        try { a[FileTransferType.MEDIAFILE.ordinal()] = 4; } catch (NoSuchFieldError ignore) { }
        try { a[FileTransferType.SURVEYZIP.ordinal()] = 5; } catch (NoSuchFieldError ignore) { }
        // UNKNOWN gets its own case number 6, so a switch can tell it apart from a constant with
        // no entry, which reads as 0.
        try { a[FileTransferType.UNKNOWN.ordinal()] = 6; } catch (NoSuchFieldError ignore) { }
        return fileTransferTypeOrdinalMap = a;
    }

    /**
     * Cache for servletActionOrdinals(); null until the first call.
     */
    private static int[] servletActionOrdinalMap = null;

    /**
     * Maps each listed SERVLET_ACTION to a case number from 1 to 126, assigned in alphabetical
     * order of the constant names. For example addlanguage is 1, login is 77 and validateids is
     * 126.
     */
    private static int[] servletActionOrdinals() {
        int[] a;
        if ((a = servletActionOrdinalMap) != null) return a;
        a = new int[SERVLET_ACTION.values().length];
        // Adding a constant to SERVLET_ACTION without a line here leaves its slot at 0, so a
        // switch over these numbers treats it like an unhandled action.
        try { a[SERVLET_ACTION.addlanguage.ordinal()] = 1; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.addquota.ordinal()] = 2; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.admin.ordinal()] = 3; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.adminmenu.ordinal()] = 4; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.androidadbimport.ordinal()] = 5; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.androidappreset.ordinal()] = 6; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.androiddeletesurvey.ordinal()] = 7; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.androidlicensing.ordinal()] = 8; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.archivesurvey.ordinal()] = 9; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.autostartappblockoff.ordinal()] = 10; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.autostartappblockon.ordinal()] = 11; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.autostartnetblockoff.ordinal()] = 12; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.autostartnetblockon.ordinal()] = 13; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.capidelete.ordinal()] = 14; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.capidownloadsurvey.ordinal()] = 15; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.capigetserversurveylist.ordinal()] = 16; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.capiinterviewerlogin.ordinal()] = 17; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.capilogin.ordinal()] = 18; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.capiresume.ordinal()] = 19; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.capisaveserversettings.ordinal()] = 20; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.capiserverlogin.ordinal()] = 21; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.capisurveymainmenu.ordinal()] = 22; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.capiuploaddata.ordinal()] = 23; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.capturemediaupload.ordinal()] = 24; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.changeidstate.ordinal()] = 25; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.changelang.ordinal()] = 26; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.changequota.ordinal()] = 27; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.changerespidstate.ordinal()] = 28; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.checkskript2.ordinal()] = 29; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.clearid.ordinal()] = 30; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.clearowner.ordinal()] = 31; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.clientrequest.ordinal()] = 32; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.countquota.ordinal()] = 33; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.createlrs.ordinal()] = 34; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.createsurvey.ordinal()] = 35; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.deletecase.ordinal()] = 36; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.deletemediaupload.ordinal()] = 37; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.deletesurvey.ordinal()] = 38; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.dolicense.ordinal()] = 39; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.dotranslation.ordinal()] = 40; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.downloadcolmap.ordinal()] = 41; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.downloaddata.ordinal()] = 42; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.downloadfile.ordinal()] = 43; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.downloadmultis.ordinal()] = 44; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.downloadnativelang.ordinal()] = 45; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.downloadsingles.ordinal()] = 46; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.downloadvarinc.ordinal()] = 47; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.editcase.ordinal()] = 48; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.editcolmap.ordinal()] = 49; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.editnative.ordinal()] = 50; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.editnativelang.ordinal()] = 51; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.editquota.ordinal()] = 52; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.editreporting.ordinal()] = 53; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.edituserconfig.ordinal()] = 54; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.editvarinc.ordinal()] = 55; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.expandskript.ordinal()] = 56; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.exportdbtable.ordinal()] = 57; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.exportjson.ordinal()] = 58; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.exportopenmedia.ordinal()] = 59; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.exportsurvey.ordinal()] = 60; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.filemenu.ordinal()] = 61; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.freezeinterviews.ordinal()] = 62; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.generateids.ordinal()] = 63; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.getfile.ordinal()] = 64; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.getjson.ordinal()] = 65; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.getlogfile.ordinal()] = 66; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.getobserverdata.ordinal()] = 67; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.getstatus.ordinal()] = 68; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.getvotingclients.ordinal()] = 69; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.gtcfileupload.ordinal()] = 70; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.gtctables.ordinal()] = 71; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.idmenu.ordinal()] = 72; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.idspagedatatable.ordinal()] = 73; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.importsurvey.ordinal()] = 74; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.initiallogin.ordinal()] = 75; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.lang2lrs.ordinal()] = 76; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.login.ordinal()] = 77; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.logout.ordinal()] = 78; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.lrs2translation.ordinal()] = 79; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.makeowner.ordinal()] = 80; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.next.ordinal()] = 81; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.openfile.ordinal()] = 82; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.printcase.ordinal()] = 83; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.printinterview.ordinal()] = 84; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.printquestionnaire.ordinal()] = 85; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.progress.ordinal()] = 86; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.quotamenu.ordinal()] = 87; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.readfromdatalist.ordinal()] = 88; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.readfrommiddb.ordinal()] = 89; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.readfrommildb.ordinal()] = 90; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.rebuildcolmap.ordinal()] = 91; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.rebuilddata.ordinal()] = 92; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.rebuildnativelang.ordinal()] = 93; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.rebuildvarinc.ordinal()] = 94; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.removerespid.ordinal()] = 95; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.resetvoting.ordinal()] = 96; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.savefile.ordinal()] = 97; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.savegtctableassign.ordinal()] = 98; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.savereporting.ordinal()] = 99; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.savetranslation.ordinal()] = 100; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.saveuser.ordinal()] = 101; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.saveuserassign.ordinal()] = 102; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.savevariable.ordinal()] = 103; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.sendsurvey.ordinal()] = 104; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.setsurveystatus.ordinal()] = 105; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.settranslators.ordinal()] = 106; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.showgtctable.ordinal()] = 107; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.showid.ordinal()] = 108; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.showquota.ordinal()] = 109; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.startappblock.ordinal()] = 110; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.startnetblock.ordinal()] = 111; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.startreadonly.ordinal()] = 112; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.startsurvey.ordinal()] = 113; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.startvoting.ordinal()] = 114; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.stopappblock.ordinal()] = 115; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.stopnetblock.ordinal()] = 116; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.surveyoverview.ordinal()] = 117; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.surveystats.ordinal()] = 118; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.translation.ordinal()] = 119; } catch (NoSuchFieldError ignore) { }
        // unknown has a real case number, 120, rather than 0, so a switch can give it its own
        // branch, separate from actions that are not listed at all.
        try { a[SERVLET_ACTION.unknown.ordinal()] = 120; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.uploadcolmap.ordinal()] = 121; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.uploadids.ordinal()] = 122; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.uploadpreloads.ordinal()] = 123; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.uploadquota.ordinal()] = 124; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.userassign.ordinal()] = 125; } catch (NoSuchFieldError ignore) { }
        try { a[SERVLET_ACTION.validateids.ordinal()] = 126; } catch (NoSuchFieldError ignore) { }
        return servletActionOrdinalMap = a;
    }

    // Rethrows any throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at run time, so this throws the original throwable
        // unchanged, checked or not, and the declared RuntimeException return is never produced;
        // callers can write "throw rethrow(e)" so the compiler sees the branch end.
        throw (T) thrown;
    }

    /**
     * Synchronized together with isRunning, so other threads see the flag change.
     */
    public final synchronized void shutdown() {
        this.running = false;
    }

    public final synchronized boolean isRunning() {
        return this.running;
    }

    private void readVarNameBlacklist() {
        // read the variable names blacklist from the base directory
        String s;
        File f;

        s = baseDir + "/blacklist.txt";
        f = new File(s);
        if (f.exists()) {
            int nEntries = 0;
            s = "reading blacklist of varnames... ";
            LineBuffer lb = new LineBuffer();
            try {
                lb.loadFile(f.getAbsolutePath(), "UTF-8");
                for (String line : lb.toArray()) {
                    if (line != null && line.trim().length() > 0) {
                        // Entries are stored trimmed and lower-cased. Duplicates collapse in the
                        // set, but nEntries still counts them. Blank lines are skipped and not
                        // counted.
                        varNameBlacklist.add(line.toLowerCase().trim().toLowerCase());
                        nEntries++;
                    }
                }
            } catch (IOException ioe) {
                // After an error the count is appended as well, so the message reports the lines
                // added before the failure.
                s += "error! 0 entries read.";
            }
            s += nEntries + " entries read.";
            logger.println(s);
        }
    }

    public final synchronized void startUsageTracking() {
        // Tracking runs at most once per instance. After company is assigned, every later call
        // fails this check. The guard also needs cachedUser, so nothing happens while it is null.
        if (company == null && demoVersion && cachedUser != null) {
            company = new Company(cachedUser);
            if (usageModel != null) {
                // Returns after company has already been set. A usage model that already exists is
                // kept and is not started again.
                return;
            }
            // update usage data for the company
            createProxy();
            usageModel = new UsageRecord(this, company, resourceAccess);
            usageModel.start();
        }
    }

    public static String getCatiUser() {
        return catiUser;
    }

    public static String getCatiPassword() {
        return catiPassword;
    }

    public static String getCatiCustomer() {
        return catiCustomer;
    }

    public final int getMaxNumBackups() {
        return maxNumBackups;
    }

    public static String getLicenseServerUrl() {
        return licenseServerUrl;
    }

    public static String getUsageServerUrl() {
        return usageServerUrl;
    }


    private static void searchMidPoi(final HttpServletRequest request,
            final HttpServletResponse response) {
        /*
         * Return matching Gemeinden, Strassen or POI from the MiDPOI database,
         * or a list with a single "empty" entry.
         */
        List<Object> result = new LinkedList<Object>();
        // This single "empty" entry is the answer in every failure case: a missing term or type,
        // an unparsable gkz, an exception, or a query that returns no rows.
        Map<String, String> noresultFound = new HashMap<String, String>();
        noresultFound.put("value", "empty");
        noresultFound.put("label", "Keine Suchergebnisse.");
        result.add(noresultFound);
        String type = request.getParameter("type");
        String term = request.getParameter("term");
        if (CapiActionHandler.isNullOrEmpty(term)
                || CapiActionHandler.isNullOrEmpty(type)) {
            SurveyRequestHandler.writeJson(response, result);
            return;
        }
        String process = term.toLowerCase();

        List<Map<String, String>> output = new LinkedList<Map<String, String>>();
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            Class.forName("org.postgresql.Driver");
            connection = DriverManager.getConnection(
                    "jdbc:postgresql://localhost:5432/MiDPOI", jdbcUser, jdbcPassword);
            if (type.equals("gemeinden")) {
                // Every whitespace-separated word must match, joined by AND. For example, "bad t"
                // yields two LIKE clauses with "%bad%" and "%t%". Consecutive spaces produce an
                // empty word, whose pattern "%%" matches every row.
                String[] terms = process.split("\\s");
                StringBuilder query = new StringBuilder(
                        "select * from gemeinden g where");
                for (int i = 0; i < terms.length; i++) {
                    if (i > 0) {
                        query.append(" and");
                    }
                    query.append(" (lower(g.gemeinde) like ?) ");
                }
                query.append(" order by g.gemeinde;");
                statement = connection.prepareStatement(query.toString());
                // JDBC parameters are 1-based. They are bound in the same order as the
                // placeholders were appended above.
                int nextVal = 1;
                for (String parameter : terms) {
                    statement.setString(nextVal++,
                            new StringBuilder("%").append(parameter).append("%")
                            .toString());
                }
            } else if (type.equals("strassen")) {
                int gkz;
                try {
                    gkz = Integer.parseInt(request.getParameter("gkz"));
                } catch (Exception e) {
                    SurveyRequestHandler.writeJson(response, result);
                    return;
                }
                statement = connection.prepareStatement(
                        "select idstn, stn, ort, ot from strassen where gkz = ? and lower(stn) like ? order by stn;");
                statement.setInt(1, gkz);
                // The whole term is used as one pattern, so a street search is not split into
                // words.
                statement.setString(2,
                        new StringBuilder("%").append(process.trim())
                        .append("%").toString());
            } else if (type.equals("poi")) {
                int gkz;
                try {
                    gkz = Integer.parseInt(request.getParameter("gkz"));
                } catch (Exception e) {
                    SurveyRequestHandler.writeJson(response, result);
                    return;
                }
                // Each word is trimmed before binding. Like the gemeinden case, this is an AND of
                // substring matches, here over name, ot and str_hnr concatenated.
                String[] terms = process.split("\\s");
                StringBuilder query = new StringBuilder(
                        "select id, trim(name), trim(ot), trim(str_hnr) from pois p where p.idgkz = ?");
                for (int i = 0; i < terms.length; i++) {
                    query.append(
                            " and (lower(concat(trim(name), trim(ot), trim(str_hnr))) like ?)");
                }
                query.append(" order by p.name;");
                statement = connection.prepareStatement(query.toString());
                // gkz takes placeholder 1, so the search words are bound from index 2 onward.
                statement.setInt(1, gkz);
                for (int i = 0; i < terms.length; i++) {
                    statement.setString(i + 2,
                            new StringBuilder("%").append(terms[i].trim())
                            .append("%").toString());
                }
            }
            // An unrecognised type leaves statement null. No query runs, and the empty output
            // produces the fallback list.
            ResultSet rows = statement != null ? statement.executeQuery()
                    : null;
            if (rows != null) {
                while (rows.next()) {
                    if (type.equals("gemeinden")) {
                        Map<String, String> row = new HashMap<String, String>();
                        row.put("value", rows.getString(1));
                        // The value is column 1 as returned. Only the label is trimmed.
                        row.put("label", rows.getString(2).trim());
                        output.add(row);
                    } else if (type.equals("strassen")) {
                        // ort and ot get a ", " prefix only when they are non-empty. For example,
                        // "Hauptstr", "Mitte" and "" give "Hauptstr, Mitte".
                        String ort = rows.getString(3).trim();
                        if (!CapiActionHandler.isNullOrEmpty(ort)) {
                            ort = new StringBuilder(", ").append(ort)
                                    .toString();
                        }
                        String ot = rows.getString(4).trim();
                        if (!CapiActionHandler.isNullOrEmpty(ot)) {
                            ot = new StringBuilder(", ").append(ot)
                                    .toString();
                        }
                        String street = String.format("%s%s%s",
                                rows.getString(2).trim(), ort, ot);
                        Map<String, String> row = new HashMap<String, String>();
                        row.put("value", rows.getString(1));
                        row.put("label", street);
                        output.add(row);
                    } else if (type.equals("poi")) {
                        String poi = rows.getString(2);
                        String str_hnr = rows.getString(4);
                        if (!CapiActionHandler.isNullOrEmpty(str_hnr)) {
                            poi = poi.concat(
                                    new StringBuilder(", ").append(str_hnr)
                                    .toString());
                        }
                        String ot = rows.getString(3);
                        if (!CapiActionHandler.isNullOrEmpty(ot)) {
                            // An ot that already starts with a comma is appended without adding
                            // another separator.
                            if (!ot.startsWith(",")) {
                                poi = poi.concat(", ");
                            }
                            poi = poi.concat(ot);
                        }
                        Map<String, String> row = new HashMap<String, String>();
                        row.put("value", rows.getString(1));
                        row.put("label", poi);
                        output.add(row);
                    }

                }
            }

            if (statement != null) {
                statement.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            SurveyRequestHandler.writeJson(response, result);
            return;
        } finally {
            closeQuietly(statement, connection);
        }

        // An empty result is replaced by the single "empty" entry, so the client never receives an
        // empty list.
        if (output.isEmpty()) {
            SurveyRequestHandler.writeJson(response, result);
        } else {
            SurveyRequestHandler.writeJson(response, output);
        }
    }

	public final void writeAdbManager(PrintWriter out, String message)
	{
		LineBuffer adbPage = resourceAccess.loadField(null, "gui/adbmanager.html");
		AndroidDevice device = new AndroidDevice();

		try
		{
			device = AdbClient.connect(adbApp).getDeviceInfo();
		}
		catch (Exception e)
		{
			device.noDevice = true;
		}

		device.errMsg = device.noDevice ? "No device connected." : "";

		adbPage.addLine("  <script type='text/javascript'>");
		adbPage.addLine("    GUI.showAndroidDevice("+new Gson().toJson(device)+", \""+message+"\");");
		adbPage.addLine("  </script>");

		adbPage.writeTo(out);
	}

	private void updateQuotas(HttpServletRequest request, PrintWriter out, User user, String surveyName)
	{
		Map<String, QuotaEntity> quotaUpdate = new HashMap<String, QuotaEntity>();

		LinkedList<QuotaEntity> quotas = resourceAccess.listQuotas(surveyName, user.getId());

		//note the convenience method getParameter, which returns null for non existent parameters
		for (QuotaEntity quota : quotas)
		{
			String targetValue = request.getParameter(quota.getName());
			String descValue = request.getParameter(quota.getName()+"_qd_desc");
			int value;

			if(targetValue != null && (value = ComputeParser.parseIntOrZero(targetValue)) != quota.target)
			{
				quota.target = value;
				quotaUpdate.put(quota.name, quota);
			}

			if(descValue != null && !descValue.equals(quota.desc))
			{
				quota.desc = descValue;
				quotaUpdate.put(quota.name, quota);
			}
		}

		//this updates the map in the server only when it has been changed
		if(!quotaUpdate.isEmpty())
		{
			resourceAccess.setQuotaMap(surveyName, quotaUpdate);
		}

		String summary = request.getParameter("summary");

		if (summary != null && summary.equals("qsum"))
		{
			writeQuotaSummary(out, user, surveyName);
		}
		else
		{
			writeQuotaSection(out, user, surveyName);
		}
	}

	public static User loginAndStore(String company, String name, String password, HttpServletRequest httpRequest, RessourceAccess resAccess)
	{
		User qlogin = null;

		//store authenticated login in session scope
		if(company != null && name != null && password != null)
		{
			qlogin = resAccess.createDataRef(company, name, password);

			if(qlogin != null)
				httpRequest.getSession().setAttribute("qlogin", qlogin);
		}

		return qlogin;
	}

	private void renderScriptCheck(HttpServletRequest request, PrintWriter out, String survey)
	{
		String whitelist = request.getParameter("whitelist");

		LineBuffer scriptCheckReport = new LineBuffer();

		scriptCheckReport.addLine("<div class=\"qGroup3\">");
		scriptCheckReport.addLine("<h1>Script check ("+escapeHtml(survey)+")</h1>");

		LineBuffer buff = new LineBuffer();
		LineBuffer statsNText = new LineBuffer();

		QuestionnaireView qview = new QuestionnaireView(this, new EnabledQViewFactory
		(
			new LineBufferWriter(buff)
		),
		request.getServerName(), dataManager, survey, "9999", "99990001", "", "", "not_used", null, whitelist);

		int warnings = 0;
		int errors = 0;
		int pages = 0;

		buff.rewind();

		while (buff.hasNext())
		{
			String line = buff.nextLine();

			if (line.startsWith("Error"))
			{
				errors++;

				statsNText.addLine(line);
			}
			else if (line.startsWith("Warning"))
			{
				warnings++;

				statsNText.addLine(line);
			}
		}

		if (errors == 0)
		{
			SurveyInterview si = qview.getRuntime();

			pages = si.mainBlock.countQuestions();
		}

		CSS_CLASS resultClass = CSS_CLASS.SUCCESS_MSG;
		CSS_CLASS errorClass = CSS_CLASS.SUCCESS_MSG;
		CSS_CLASS warningClass = CSS_CLASS.SUCCESS_MSG;

		String msg = "Script check finished successfully!";

		if (warnings > 0)
		{
			warningClass = CSS_CLASS.WARNING_MSG;
			resultClass = CSS_CLASS.WARNING_MSG;

			msg = "Script check finished with warnings!";
		}

		if (errors > 0)
		{
			errorClass = CSS_CLASS.ERROR_MSG;
			resultClass = CSS_CLASS.ERROR_MSG;

			msg = "Script check finished with errors!";
		}

		if (pages > 0)
		{
			msg = msg + " ("+pages+" "+"Screens)";
		}
		else
		{
			msg = msg + " ("+"? Screens)";
		}

		//statistics and error links

		scriptCheckReport.addLine("<table class=\""+Ressources.cssClassNames(CSS_CLASS.DEFAULT_TABLE, CSS_CLASS.SCRIPTCHECK_TABLE)+"\">");
		scriptCheckReport.addLine("  <tr>");
		scriptCheckReport.addLine("    <th>Summary</th>");
		scriptCheckReport.addLine("    <th><a class=\""+Ressources.cssClassName(CSS_CLASS.REFRESHABLE)+"\" onclick=\"GUI.browse('"+actionUrl+"?survey="+encodeUrlParam(survey)+"&action=checkskript2');\"></a></th>");
		scriptCheckReport.addLine("  </tr>");
		scriptCheckReport.addLine("  <tr>");
		scriptCheckReport.addLine("    <th class=\""+Ressources.cssClassName(resultClass)+"\" colspan=\"2\">");
		scriptCheckReport.addLine("      "+msg);
		scriptCheckReport.addLine("    </th>");
		scriptCheckReport.addLine("  </tr>");
		scriptCheckReport.addLine("  <tr>");
		scriptCheckReport.addLine("    <th class=\""+Ressources.cssClassName(errorClass)+"\">"+"Errors"+": "+errors+"</th>");
		scriptCheckReport.addLine("    <th class=\""+Ressources.cssClassName(warningClass)+"\">"+"Warnings"+": "+warnings+"</th>");
		scriptCheckReport.addLine("  </tr>");
		scriptCheckReport.addLine("  <tr>");
		scriptCheckReport.addLine("    <td colspan=\"2\">");

		int i = 0;
		statsNText.rewind();

		while (statsNText.hasNext())
		{
			String line = statsNText.nextLine();

			if (line.startsWith("Error"))
			{
				String linkName = "err"+(++i);

				line = "<a href='#"+linkName+"'>"+line+"</a>";

				line = Ressources.renderElement(DOM_ELEMENT.SPAN, line, CSS_CLASS.SCRIPTCHECK_ERROR);
			}
			else if (line.startsWith("Warning"))
			{
				line = Ressources.renderElement(DOM_ELEMENT.SPAN, line, CSS_CLASS.SCRIPTCHECK_WARNING);
			}

			scriptCheckReport.addLine("      "+line);
		}

		scriptCheckReport.addLine("    </td>");
		scriptCheckReport.addLine("  </tr>");

		//full report of the script check

		scriptCheckReport.addLine("  <tr>");
		scriptCheckReport.addLine("    <th colspan=\"2\">Full report</th>");
		scriptCheckReport.addLine("  </tr>");
		scriptCheckReport.addLine("  <tr>");
		scriptCheckReport.addLine("    <td colspan=\"2\">");

		i = 0;
		buff.rewind();

		while (buff.hasNext())
		{
			String line = buff.nextLine();

			if (line.startsWith("Error"))
			{
				String linkName = "err"+(++i);

				line = "<a name='"+linkName+"'>"+line+"</a>";

				line = Ressources.renderElement(DOM_ELEMENT.SPAN, line, CSS_CLASS.SCRIPTCHECK_ERROR);
			}
			else if (line.startsWith("Warning"))
			{
				line = Ressources.renderElement(DOM_ELEMENT.SPAN, line, CSS_CLASS.SCRIPTCHECK_WARNING);
			}

			scriptCheckReport.addLine("      "+line);
		}

		scriptCheckReport.addLine("    </td>");
		scriptCheckReport.addLine("  </tr>");

		//close the table
		scriptCheckReport.addLine("</table>");

		scriptCheckReport.addLine("</div>");

		scriptCheckReport.writeTo(out);
	}

	public final LineBuffer buildSurveyPage(String survey)
	{
		QuestionnaireView instance = new QuestionnaireView(this, "", dataManager, survey, "9999", "99990001", "", "", "dummy", null, null);

		return instance.getVariables();
	}

	private void handleSurveyAction(HttpServletRequest request, HttpServletResponse response, User loginRef, String survey) throws IOException
	{
        final String editPar = request.getParameter("edit");

        if (editPar != null)
        {
            showCaseEditor(request, response, loginRef, survey);

            return;
        }

        final int num = ComputeParser.parseIntOrZero(request.getParameter("num"));

		if (request.getParameter("delete") != null && ((request.getParameter("confirm")!=null ? request.getParameter("confirm") : "")).equals("yes"))
		{
			LineBuffer cases = new LineBuffer();

			for (int i = 0; i < num; i++)
			{
				String varN = request.getParameter("var"+(i+1));

				if (varN != null)
				{
					cases.addLine(varN);
				}
			}

			int skipped = cases.skipAll();

			if (skipped > 0)
			{
				resourceAccess.setValue(survey, cases);
			}
		}

		writeQuotaSection(response.getWriter(), loginRef, survey);
	}

	/**
	 * Sends the quotas selected in the quota table (var1 ... varN) as a page to edit their targets
	 * and descriptions; the page posts them back with the action changequota.
	 */
	private void showCaseEditor(HttpServletRequest request, HttpServletResponse response, User loginRef, String survey)
	{
		Set<String> selected = new HashSet<String>();
		int num = ComputeParser.parseIntOrZero(request.getParameter("num"));

		for (int i = 0; i < num; i++)
		{
			String varN = request.getParameter("var"+(i+1));

			if (varN != null)
				selected.add(varN);
		}

		ChangeQuotaPage page = new ChangeQuotaPage();
		page.setSurvey(survey);

		String summary = request.getParameter("summary");

		if (summary != null && summary.equals("qsum"))
			page.setFromSummary(true);

		for (QuotaEntity quota : resourceAccess.listQuotas(survey, loginRef.getId()))
		{
			if (selected.contains(quota.name))
				page.getQuotas().add(quota);
		}

		SurveyRequestHandler.writeJson(response, page);
	}

	private void sendExpandedScript(HttpServletResponse response, User loginRef, String survey)
	{
		LineBuffer expandedSkript = new LineBuffer();

		TextSource preprocessor = new PreprocessorReader(resourceAccess.createListing(survey, logger), null);

		try
		{
			String line;

			while ((line = preprocessor.readText()) != null)
				expandedSkript.addLine(line);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// temporary file for the download
		File temp2 = new File(documentRoot + "/" + loginRef.getName() + System.currentTimeMillis() + "_skript_expanded.q");

		try
		{
			expandedSkript.writeFileWithEncoding(temp2.getAbsolutePath(), "UTF-8");

			sendFileAttachment(response, temp2, "skript_expanded.q");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (temp2.exists())
				temp2.delete();
		}
	}

	private void freezeInterviews(HttpServletRequest request, PrintWriter out)
	{
		String[] interviews = request.getParameterValues("cb_interviews");
		int count = 0;

		LineBuffer notFoundIt = new LineBuffer();

		if (interviews != null)
		{
			count = interviews.length;

			for (String key : interviews)
			{
				String[] lkey = key.split(" ");

				if (lkey.length == 2)
				{
					String id = lkey[0];
					String session = lkey[1];

					QuestionnaireView view = interviewRegistry.findAndRename(id, session, "");

					if (view != null)
					{
						try
						{
							view.reloadPage();
						}
						catch (Exception e)
						{
							notFoundIt.addLine(", failed: "+id+" "+session);
						}
					}
				}
			}
		}

		String msg = count + " interview(s) frozen" + " " + notFoundIt.toString();

		showMessage(msg, out, PAGE.CONTENTFRAME, MSG_TYPE.INFO);
	}


	private void downloadFile(HttpServletRequest request, HttpServletResponse response, String survey)
	{
        String filename = request.getParameter("filename");
        LOCATION location = null;

        try
        {
            location = LOCATION.valueOf(request.getParameter("location"));
        }
        catch (Exception ex)
        {
        }

        if (location != LOCATION.gtc)
            location = LOCATION.text;

		File temp;

        File base = RessourceAccessImpl.buildPath(new String[] {resourceAccess.getVersion(), survey, location.name()});
        temp = RessourceAccessImpl.buildPath(new String[] {resourceAccess.getVersion(), survey, location.name(), filename});

		if (filename == null || !isInsideFolder(base, temp))
			return;

		temp = location == LOCATION.text ? resourceAccess.normalizeFile(temp) : resourceAccess.canonicalFile(temp);

		if (temp.exists() == false)
			return;

		try
		{
			sendFileAttachment(response, temp, temp.getName());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (!temp.delete())
			{
				resourceAccess.deleteEntry("Couldn't delete "+temp.getAbsolutePath());
			}
		}
	}

	private void openFile(HttpServletRequest request, HttpServletResponse response, String survey) throws IOException
	{
        String filename = request.getParameter("filename");
        LOCATION location;

        try
        {
            location = LOCATION.valueOf(request.getParameter("location"));
        }
        catch (Exception ex)
        {
            showMessage("An unexpected error occured.", response.getWriter(), PAGE.CONTENTFRAME, MSG_TYPE.ERROR);

            return;
        }

		File temp = null;
		File base = null;

        // the switch table maps each LOCATION to its case number
        switch (getLocationOrdinals()[location.ordinal()])
        {
            case 1:
                base = RessourceAccessImpl.buildPath(new String[] {docPath});
                temp = RessourceAccessImpl.buildPath(new String[] {docPath, filename});
            break;

            case 2:
            case 4:
                base = RessourceAccessImpl.buildPath(new String[] {resourceAccess.getVersion(), survey, location.name()});
                temp = RessourceAccessImpl.buildPath(new String[] {resourceAccess.getVersion(), survey, location.name(), filename});
            break;

            case 3:
                base = RessourceAccessImpl.buildPath(new String[] {resourceAccess.getVersion(), survey});
                temp = RessourceAccessImpl.buildPath(new String[] {resourceAccess.getVersion(), survey, filename});
            break;

            default:
            break;
        }

		if (temp == null || filename == null || !isInsideFolder(base, temp) || !temp.exists())
			return;

		String warningMsg = "";

		try
		{
			Desktop.getDesktop().open(temp);
		}
		catch (Exception e)
		{
			warningMsg = "To use this function you have to select the default application to open files of this type in your operating system first.";
		}

        switch (getLocationOrdinals()[location.ordinal()])
        {
            case 1:
                handler.showDocPage(response);
            return;

            case 2:
                handler.editSurvey(response, survey, warningMsg);
            return;

            case 4:
			    writeFileMenu(survey, response.getWriter(), warningMsg);
            break;

            default:
            break;
        }
	}

	private static boolean isInsideFolder(File base, File file)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();

			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private void renderIdConfig(PrintWriter out, boolean saved, String survey)
	{
		IdConfig config = resourceAccess.getStatus(survey);
		String checkedTest = config.testMode ? " checked" : "";
		String checkedUnknown = config.acceptUnknown ? " checked" : "";

		LineBuffer testConfig = new LineBuffer();

		testConfig.addLine("<div class=\"qGroup3\">");
		testConfig.addLine("<h1>ID configuration ("+escapeHtml(survey)+")</h1>");

		if (saved)
		{
			testConfig.addLine("  "+Ressources.renderElement(DOM_ELEMENT.SPAN, "Configuration saved.", CSS_CLASS.TITLE_INFO));
		}

		testConfig.addLine("<form action=\""+actionUrl+"\" method=\"POST\" name=\"test\">");
		testConfig.addLine("  <input type=\"hidden\" name=\"action\" value=\"changeidstate\">");
		testConfig.addLine("  <input type=\"hidden\" name=\"survey\" value=\""+escapeHtml(survey)+"\">");
		testConfig.addLine("  <table class=\""+Ressources.cssClassNames(CSS_CLASS.DEFAULT_TABLE, CSS_CLASS.IDS_TABLE)+"\">");
		testConfig.addLine("    <tr>");
		testConfig.addLine("      <th colspan=\"2\">Main options</th>");
		testConfig.addLine("    </tr>");
		testConfig.addLine("    <tr>");
		testConfig.addLine("      <td><input type=\"checkbox\" name=\"idtestmode\" id=\"idtestmode\""+checkedTest+"/></td>");
		testConfig.addLine("      <td>"+Ressources.renderElementWithId(DOM_ELEMENT.LABEL, "Test mode enabled", CSS_CLASS.NONE, "idtestmode")+"</td>");
		testConfig.addLine("    </tr>");
		testConfig.addLine("    <tr>");
		testConfig.addLine("      <td><input type=\"checkbox\" name=\"idunknown\" id=\"idunknown\""+checkedUnknown+"/></td>");
		testConfig.addLine("      <td>"+Ressources.renderElementWithId(DOM_ELEMENT.LABEL, "Accept unknown IDs", CSS_CLASS.NONE, "idunknown")+"</td>");
		testConfig.addLine("    </tr>");
		testConfig.addLine("    <tr>");
		testConfig.addLine("      <td><nobr>URL parameter</nobr>:</td>");
		testConfig.addLine("      <td><input type=\"text\" name=\"idurlname\" value=\""+config.urlName+"\"></td>");
		testConfig.addLine("    </tr>");
		testConfig.addLine("    <tr>");
		testConfig.addLine("      <th colspan=\"2\"><input type=\"button\" onclick=\"showInFrame('test', 'save');\" value=\"Save\"></th>");
		testConfig.addLine("    </tr>");
		testConfig.addLine("  </table>");
		testConfig.addLine("</form>");
		testConfig.addLine("<a class=\""+Ressources.cssClassName(CSS_CLASS.CLICKABLE_AREA)+"\" style='background-image:url(./css/qgui/icons/keys.png);' href=\"javascript:GUI.browse('"+actionUrl+"?survey="+encodeUrlParam(survey)+"&action=showid');\">Manage</a>");
		testConfig.addLine("</div>");

		testConfig.writeTo(out);
	}

	public final void showMessage(String msg, PrintWriter out, PAGE mainPage, MSG_TYPE msgType)
	{
		String templateName; //the resource to load, null writes the message alone

		// the switch table maps each PAGE to its case number
		switch (pageOrdinals()[mainPage.ordinal()])
		{
			case 2:
				templateName = null;
				break;

			default:
				templateName = "admintempl.html";
				break;
		}

		CSS_CLASS cssClass;

		// the switch table maps each MSG_TYPE to its case number
		switch (msgTypeOrdinals()[msgType.ordinal()])
		{
			case 1:
				cssClass = CSS_CLASS.ERROR_MSG;
				break;

			case 3:
				cssClass = CSS_CLASS.WARNING_MSG;
				break;

			default:
				cssClass = CSS_CLASS.INFO_MSG;
				break;
		}

		String content = Ressources.renderElement(DOM_ELEMENT.DIV, msg, cssClass);

		if (msg.equals("You've been logged out because of a session timeout.<br>Please login again to continue work.<br><br>You are redirected to the login page in 3 seconds."))
		{
			content = Ressources.renderElementWithId(DOM_ELEMENT.DIV, msg, cssClass, "");

			//redirect to the login page
			content += "<script type=\"text/javascript\">setTimeout(\"window.location.href = '"+actionUrl+"?action=login'\", 3000);</script>";
		}
		else if (msg.equals("The survey could not be found. Maybe it has already been deleted.<br>You are redirected to the main page in 3 seconds.")
				|| msg.equals("The survey was successfully deleted.<br>You are redirected to the main page in 3 seconds.")
				|| msg.equals("The survey was successfully archived and deleted.<br>You are redirected to the main page in 3 seconds.")
				|| msg.equals("The survey was successfully imported.<br>You are redirected to the main page in 3 seconds."))
		{
			content = Ressources.renderElementWithId(DOM_ELEMENT.DIV, msg, cssClass, "refresh_request");

			//redirect to the main page
			content += "<script type=\"text/javascript\">setTimeout(\"window.location.href = '"+actionUrl+"?action=admin'\", 3000);</script>";
		}

		if (templateName == null)
		{
			out.print(content);
		}
		else
		{
			TemplateSections sections = new TemplateSections(resourceAccess.loadField(null, templateName));

			NameTree substitutes = new NameTree();
			DataEntity cfInlineField = new DataEntity("@content", content);
			substitutes.add(cfInlineField);

			DataEntity cfField = new DataEntity("@dummy", "");
			substitutes.add(cfField);

			LineBuffer finalStuff = sections.render(substitutes);

			finalStuff.writeTo(out);
		}
	}

	// Unregisters the view and removes its case cookie if the survey uses cookies.
	public final void forgetCase(QuestionnaireView view) {
		interviewRegistry.unregister(view);
		String survey = view.getSurveyName();
		SurveySettings settings;

		if ((settings = resourceAccess.loadSurveySettings(survey)) != null && Boolean.TRUE.equals(settings.getUsesCookies())) {
			CaseCookie cookie = new CaseCookie(survey, view.getRespId(), Long.parseLong(view.getCaseId()));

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
		LinkedList<QuestionnaireView> expired = interviewRegistry.removeExpired(sessionTimeout);

		for (QuestionnaireView view : expired) {
			if (debug)
				log.println("*** timeout: " + view.getCaseId());

			view.reloadPage();

			if (debug)
				log.println("*** *** timeout: " + view.getCaseId());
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
		String remoteAddr = SurveyServlet.getClientIp(request);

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

			QuestionnaireView view = createQuestionnaireView(serverName, survey, respCode,
					readOnlyLfd, userAgent, remoteAddr, sessionId, defines, whitelist, true, true);
			
			// Load runtime data from state.
			view.loadState(state, configEntities);
			loadDataFile(configEntities, view);
			view.setCaseId(readOnlyLfd);

			// Main block is found by default or by atscreen parameter.
			Block mainBlock = view.getRuntime().mainBlock;
			Block targetBlock;

			if (!CapiActionHandler.isNullOrEmpty(startScreen))
				try {
					view.getRuntime().setFileName(startScreen);
					view.log(startScreen);
					view.getRuntime().setCurrentScreen(startScreen);

					if ((targetBlock = mainBlock.findBlock(startScreen)) != null)
						mainBlock = targetBlock;
				} catch (Exception e) {
					// Just use the main block as fallback which is okay to start.
				}

			// Run respid action.
			view.getRuntime().runRespondentIdAction();
			view.getRuntime().resetScreens();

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
		String remoteAddr = SurveyServlet.getClientIp(request);

		DatabaseAccess dbAccess = new DatabaseAccess();
		RequestParams requestParams = new RequestParams(request);

		BuildFlags.isDesktopBuild();
		EntityMap configEntities = new EntityMap(requestParams);

		if (BuildFlags.isHtmlCapiBuild())
			configEntities.add("define", "capi");

		String sessionId = request.getSession().getId();

		// Early out if survey is unknown.
		if (!resourceAccess.surveyExists(survey)) {
			out.write(logger.formatError("A survey with this name doesn't exists."));
			return;
		}

		// Checking if case cookies enabled
		boolean useCookies = false;

		SurveySettings settings;

		if ((settings = resourceAccess.loadSurveySettings(survey)) != null)
			useCookies = Boolean.TRUE.equals(settings.getUsesCookies());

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
					idRecord.kind = 1;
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

					SurveyInterview runtime = renderView.getRuntime();
					runtime.applyParameters(configEntities.getSource());
					runtime.executeResumeAction();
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
				iFile.loadFileWithHandler(overrideFilePath, null, logger.getPrinter());
				iFile.rewind();
				String line;
				int blankPos;

				while (iFile.hasNext()) {
					line = iFile.nextLine();

					if ((blankPos = line.indexOf(' ')) > 0)
						overrides.put(line.substring(0, blankPos), line.substring(blankPos + 1));
				}

				renderView.getRuntime().presetValues(overrides);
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
			errorCode = view.getRuntime().getInvalidIdMessage().toString();

			switch (res) {
				case idclosed:
					errorCode = view.getRuntime().getIdClosedMessage().toString();
					break;
				case surveyclosed:
					errorCode = view.getRuntime().getSurveyClosedElement().toString();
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
					template = template.substitute(nameMap);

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
		String remoteAddr = SurveyServlet.getClientIp(request);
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

			SurveyInterview runtime = loadView.getRuntime();
			runtime.executeResumeAction();
			runtime.runRespondentIdAction();
			return loadView;
		}

		outList.add("Case not existing or in use.");
		return null;
	}
}
