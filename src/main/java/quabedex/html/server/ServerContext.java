package quabedex.html.server;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.maildispatcher.MailDispatcherHandler;
import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.usage.stats.UsageRecord;
import de.jalvivan.q.webcati.WebCatiHandler;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import quabedex.base.ComputeParser;
import quabedex.base.LineBuffer;
import quabedex.base.Logger;
import quabedex.base.PropertyFile;
import quabedex.base.RessourceAccess;
import quabedex.base.RessourceAccessImpl;
import quabedex.base.BuildFlags;
import quabedex.base.ResourceWrapper;
import quabedex.base.RequestCounter;
import quabedex.base.SessionStore;
import quabedex.base.TextPrinter;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.base.json.JSONCreator;
import quabedex.base.json.model.CaseCookie;
import quabedex.base.json.model.Progress;
import quabedex.base.preload.ConnectionProvider;
import quabedex.html.qview.QViewFactory;
import quabedex.html.screen.ScreenRenderer;

/**
 * The ServerContext is a data container holding the server configuration,
 * the resource access and the request handlers used by the servlets.
 */
public final class ServerContext {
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
    private String actionUrl;

    private String serverName;
    private String backupPath;
    private String baseDir;
    private String dataDir;

    private JSONCreator jsonCreator;

    private List<CaseCookie> caseCookies;

    private int sessionTimeout = 600;

    private int cacheTimeout = 600;

    private int loadLimit = 80;

    private int maxNumBackups = 3;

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
    private long demoStartTime;
    private long lastAccessTime = 0;

    private File adbApp;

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
     * Initializes the ServerContext.
     */
    public ServerContext() {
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
     * Initializes the ServerContext by reading the qonline.cfg file in the
     * given directory. Settings missing there keep their default values.
     */
    public ServerContext(String baseDir) {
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
        logger.log("searching for configuration file at: " + s);
        File f = new File(s);
        if (!f.exists()) {
            logger.error("configuration file not found!");
        } else {
            logger.log("- found!");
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
            logger.log(s);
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
            getProxy();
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
        }

        // An empty result is replaced by the single "empty" entry, so the client never receives an
        // empty list.
        if (output.isEmpty()) {
            SurveyRequestHandler.writeJson(response, result);
        } else {
            SurveyRequestHandler.writeJson(response, output);
        }
    }
}
