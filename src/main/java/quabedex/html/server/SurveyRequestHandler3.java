package quabedex.html.server;
import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.maildispatcher.MailDispatcherHandler;
import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.usage.stats.UsageRecord;
import de.jalvivan.q.webcati.WebCatiHandler;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import quabedex.base.ComputeParser;
import quabedex.base.Logger;
import quabedex.base.RessourceAccess;
import quabedex.base.VarIncSettings;
import quabedex.base.BuildFlags;
import quabedex.base.AbstractQuestion2;
import quabedex.base.LineBuffer;
import quabedex.base.ListQuestion;
import quabedex.base.ResourceWrapper;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.json.export.JsonQuestionnaire;
import quabedex.base.json.model.CaseCookie;
import quabedex.base.json.model.Progress;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.LicenseInformation;
import quabedex.html.qview.QuestionnaireView;

public final class SurveyRequestHandler3
{
    private Company usageCompany;
    private UsageRecord usageRecord;
    private final Lock lock = new ReentrantLock();

    private SurveyRequestHandler handler;
    private MailDispatcherHandler mailDispatcher;
    private CapiActionHandler capi;

    private String modelPath;
    private String documentRoot;
    private String actionUrl;
    private String gtcPath;
    private String backupPath;

    private boolean demoVersion;
    private long lastAccessTime = 0L;

    private Logger logger;

    private QViewRegistry qviewRegistry;

    private ResourceWrapper dataManager;

    private String binPath;
    private String cachedUser;
    private String adminUrl;
    private String archivePath;

    private String docPath;

    private static String DB_USR = "root";
    private static String DB_PWD = "root";

    private File adbApp;
    private RessourceAccess ressourceAccess;

    private WebCatiHandler webCatiService;

    private List<CaseCookie> caseCookies;
    private HashMap<String, Boolean> booleanSettings;
    private HashMap<String, Progress> progressByKey;

    private boolean adminSecureOnly;

    private long lastUpdate, demoStartTime;

    private static String SQL_USER;
    private static String SQL_PWD;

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
        try
        {
            Class.forName("org.postgresql.Driver");

            String dbName = "MiLPOI";
            String user = SQL_USER;
            String pwd = SQL_PWD;

            Connection connect = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + dbName, user, pwd);

            java.sql.PreparedStatement preparedStatement = null;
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

            // Statement and connection are closed only on the normal path; an exception before
            // this point leaves them to the catch block, which does not close them.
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

        if (rows.isEmpty())
        {
            SurveyRequestHandler.writeJson(response, res);
        }
        else
        {
            SurveyRequestHandler.writeJson(response, rows);
        }
    }

    public final Logger getDataContext()
    {
        return logger;
    }

    public final String getServerName()
    {
        return archivePath;
    }

    public final String getLanguage()
    {
        return docPath;
    }

    public final String getSurveyId()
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

    private boolean hasLicenseFile()
    {
        if (adbApp == null)
        {
            return false;
        }

        return adbApp.exists();
    }

    private boolean checkResourceAccess()
    {
        return ressourceAccess.isBusy();
    }

    public final File getLicenseFile()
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
            if (ressourceAccess.isReady())
            {
                System.out.println("found!");
                baseUrl = ressourceAccess.getBaseUrl();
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
                ressourceAccess.reload();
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
            if ((trustedInfo = ressourceAccess.getLicense()) != null)
            {
                String path;
                if (!CapiActionHandler.isNullOrEmpty(path = ressourceAccess.getBaseDir()))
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
                lfd = ressourceAccess.getLicense().lfd;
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
            activated = licenseSaved & ressourceAccess.isLicenseValid(info2);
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

    private QuestionnaireView createQuestionnaireView(String actionId, String documentDir,
                                                      String question, String defaultLang, String path, String userName, String caseId, String[] surveyState, String pref)
    {
        return createQuestionnaireView(actionId, documentDir, question, defaultLang, path,
                userName, caseId, surveyState, pref, false, true);
    }

    /**
     * debugLog is passed on as the view's read-only flag; only with createCache is the view
     * registered under the case id.
     */
    private QuestionnaireView createQuestionnaireView(String actionId, String documentDir,
                                                      String question, String defaultLang, String path, String userName, String caseId, String[] surveyState, String pref, boolean debugLog, boolean createCache)
    {
        QuestionnaireView view = new QuestionnaireView(this, actionId, dataManager,
                documentDir, question, defaultLang, path, userName, caseId, surveyState, pref);

        view.setReadOnly(debugLog);
        if (createCache)
        {
            qviewRegistry.register(view, caseId);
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
        return qviewRegistry;
    }

    public final boolean storeQuestionnaire(String uuid, VarIncSettings data)
    {
        ressourceAccess.setVarIncSettings(uuid, data);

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

        return ressourceAccess.storeLines(lb, uuid, view.getRuntime().getDefines());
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
                view.getRuntime().addValue(defines[i]);
            }
        }

        return view.toJson(filterFor, filterInvalid);
    }

    public static void sendFileAttachment(HttpServletResponse response, File file, String filename)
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

        String ext = FileUtils.getExtension(name);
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
            baseQuestion = view.getRuntime().findQuestion(id);
        }

        if (baseQuestion == null || !(baseQuestion instanceof ListQuestion))
        {
            SurveyRequestHandler.writeText(response, false);
            return;
        }

        ListQuestion target = (ListQuestion) baseQuestion;
        List<String> items;

        // an empty list allows every file type
        boolean valid = (items = target.getItems()).isEmpty();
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
        boolean res = ressourceAccess.importMedia(inStream, uuid, lfd, id, fileName, target.getId());
        if (res)
        {
            // The question records the client-supplied file name, not the generated storage name,
            // and only after the import reported success.
            target.markAnswered(name);
        }

        SurveyRequestHandler.writeText(response, res);
    }

    private static boolean isPlainPathSegment(String value)
    {
        return value.indexOf('/') < 0 && value.indexOf('\\') < 0 && value.indexOf('\0') < 0
                && !value.equals(".") && !value.equals("..");
    }

}
