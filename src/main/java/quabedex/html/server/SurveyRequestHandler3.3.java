package quabedex.html.server;

import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.usage.stats.UsageRecord;
import de.jalvivan.q.webcati.WebCatiHandler;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.BuildFlags;
import quabedex.base.ComputeParser;
import quabedex.base.DataEntity;
import quabedex.base.LineBuffer;
import quabedex.base.Logger;
import quabedex.base.NameTree;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.User;
import quabedex.base.filter.SurveyFileFilter;
import quabedex.base.datatransfer.android.adb.AdbClient;
import quabedex.base.datatransfer.requests.survey.UploadCheckRequest;
import quabedex.base.json.JSONCreator;
import quabedex.base.json.model.AndroidDevice;
import quabedex.base.json.model.CaseCookie;
import quabedex.html.qview.QuestionnaireView;
import quabedex.html.qview.TemplateSections;

/**
 * Request handler for the survey upload wizard and the status/reset actions. The lock guards state
 * shared between concurrent requests on one instance.
 */
@SuppressWarnings({ "nls", "hiding", "synthetic-access", "static-method", "boxing"})
final public class SurveyRequestHandler3
{
    private Company                          company;
    private UsageRecord                      usageModel;
    private final Lock                       lock            = new ReentrantLock();
    private HashMap<String, Boolean>         booleanSettings;
    private SurveyRequestHandler             handler;
    private WebCatiHandler                   webCatiService;
    private Logger                           logger;
    private String                           actionUrl;
    private JSONCreator                      jsonCreator;
    private List<CaseCookie>                 caseCookies;
    private int                              sessionTimeout  = 600;
    // Static, so every instance of the handler shares this one value.
    private static String                    dbUser          = "root";  //$NON-NLS-1$
    private String                           cachedUser;
    private File                             adbApp;
    private QViewRegistry                          interviewRegistry;
    private RessourceAccess                  access;
    private SurveyRequestHandler2            gateway;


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
            new TemplateSections(access.loadField(null, inputFile));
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
        html.addLine("<h1>Server upload (" + qname + ")</h1>");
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
                     qname + "\">");
        html.addLine("    <input type=\"hidden\" name=\"action\" value=\"sendsurvey\">");
        if (state == 1) //- 1. selection step
        {
            LinkedList<URL> urls = access.getUrls();
            html.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
                                                  "Please select the target, to which you want to send the survey.",
                                                  Ressources.CSS_CLASS.TITLE_INFO));
            html.addLine("    <table class=\"" +
                         Ressources.cssClassName(Ressources.CSS_CLASS.DEFAULT_TABLE) +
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
            if (BuildFlags.isClientBuild() && hasLicenseFile())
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
                             Ressources.cssClassName(Ressources.CSS_CLASS.DEFAULT_TABLE) +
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
                UploadCheckRequest request1 =
                    new UploadCheckRequest(target,
                                           user.getCompany(), user.getName(),
                                           user.getPassword(),
                                           qname);
                try
                {
                    request1.setProxy(createProxy());
                    erc = request1.getResult();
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
                                                          Ressources.CSS_CLASS.INFO_MSG));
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
                                                   Ressources.CSS_CLASS.NONE,
                                                   "cb_gtcfolder") +
                    "<br><input name=\"cb_textfolder\" id=\"cb_textfolder\" type=\"checkbox\" checked>" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Text folder",
                                                   Ressources.CSS_CLASS.NONE,
                                                   "cb_textfolder") +
                    "<br><input name=\"cb_mediafolder\"      id=\"cb_mediafolder\" type=\"checkbox\" checked>" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Media folder",
                                                   Ressources.CSS_CLASS.NONE,
                                                   "cb_mediafolder") +
                    "<br><input name=\"cb_quota\"      id=\"cb_quota\" type=\"checkbox\" checked>" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Quota",
                                                   Ressources.CSS_CLASS.NONE,
                                                   "cb_quota") +
                    "<br><input name=\"cb_ids\"        id=\"cb_ids\" type=\"checkbox\" checked>" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "IDs",
                                                   Ressources.CSS_CLASS.NONE,
                                                   "cb_ids") +
                    "<br><input name=\"cb_counter\"      id=\"cb_counter\" type=\"checkbox\" checked>" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Countvars",
                                                   Ressources.CSS_CLASS.NONE,
                                                   "cb_counter") +
                    "<br><input name=\"cb_datasets\"   id=\"cb_datasets\" type=\"checkbox\">" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Datasets",
                                                   Ressources.CSS_CLASS.NONE,
                                                   "cb_datasets") +
                    "<br><input name=\"cb_configs\"    id=\"cb_configs\" type=\"checkbox\" checked>" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Config files",
                                                   Ressources.CSS_CLASS.NONE,
                                                   "cb_configs");
                    break;
                case SURVEY_EXISTS:
                    html.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
                                                          "Warning!<br>The selected survey already exists on the target system.<br>Do you really want to replace the existing survey and overwrite possibly existing contents?",
                                                          Ressources.CSS_CLASS.WARNING_MSG));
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
                                                   Ressources.CSS_CLASS.NONE,
                                                   "cb_gtcfolder") +
                    "<br><input name=\"cb_textfolder\" id=\"cb_textfolder\" type=\"checkbox\">" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Text folder",
                                                   Ressources.CSS_CLASS.NONE,
                                                   "cb_textfolder") +
                    "<br><input name=\"cb_mediafolder\"      id=\"cb_mediafolder\" type=\"checkbox\">" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Media folder",
                                                   Ressources.CSS_CLASS.NONE,
                                                   "cb_mediafolder") +
                    "<br><input name=\"cb_quota\"      id=\"cb_quota\" type=\"checkbox\">" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Quota",
                                                   Ressources.CSS_CLASS.NONE,
                                                   "cb_quota") +
                    "<br><input name=\"cb_ids\"        id=\"cb_ids\" type=\"checkbox\">" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "IDs",
                                                   Ressources.CSS_CLASS.NONE,
                                                   "cb_ids") +
                    "<br><input name=\"cb_counter\"      id=\"cb_counter\" type=\"checkbox\">" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Countvars",
                                                   Ressources.CSS_CLASS.NONE,
                                                   "cb_counter") +
                    "<br><input name=\"cb_datasets\"   id=\"cb_datasets\" type=\"checkbox\">" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Datasets",
                                                   Ressources.CSS_CLASS.NONE,
                                                   "cb_datasets") +
                    "<br><input name=\"cb_configs\"    id=\"cb_configs\" type=\"checkbox\">" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Config files",
                                                   Ressources.CSS_CLASS.NONE,
                                                   "cb_configs") +
                    "<br><input name=\"cb_backup\" id=\"cb_backup\" type=\"checkbox\" checked>" +
                    Ressources.renderElementWithId(Ressources.DOM_ELEMENT.LABEL,
                                                   "Create backup on server",
                                                   Ressources.CSS_CLASS.NONE,
                                                   "cb_backup");
                    break;
                case ACTIVE_SURVEY:
                    html.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
                                                          "The requested survey transfer is not possible as long as the selected survey is active on the target system.",
                                                          Ressources.CSS_CLASS.ERROR_MSG));
                    break;
                case NO_ACCESS:
                    html.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
                                                          "The requested survey transfer is not possible.<br>You need full access to the Q. installation on the target system and a possibly existing copy of the survey.",
                                                          Ressources.CSS_CLASS.ERROR_MSG));
                    break;
                default:
                    html.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
                                                          "Couldn't connect to server.",
                                                          Ressources.CSS_CLASS.ERROR_MSG));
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
                                                   Ressources.CSS_CLASS.NONE,
                                                   "cb_mediafolder");
                }
                html.addLine("    <table class=\"" +
                             Ressources.cssClassName(Ressources.CSS_CLASS.DEFAULT_TABLE) +
                             " " +
                             Ressources.cssClassName(Ressources.CSS_CLASS.SERVER_UPLOAD_TABLE) +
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
                                                      Ressources.CSS_CLASS.INFO_MSG));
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
                            new File(access.getVersion() + "/" + qname + "_" + timestamp +
                                     ".zip");
                }
                while (zip.exists()); // repeat until the file name is not taken yet
                boolean containsNothing = false;
                try
                {
                    // A ZipException from packing is taken to mean the selection produced no
                    // entries. It is reported as "nothing to upload", not as an internal error.
                    byte[] zipData = access.readFiles(qname, filter, cbox_mediafolder);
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
                                                          Ressources.CSS_CLASS.ERROR_MSG));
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
                                                                  Ressources.CSS_CLASS.INFO_MSG));
                            break;
                        case ACTIVE_SURVEY:
                            html.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
                                                                  "The requested survey transfer is not possible as long as the selected survey is active on the target system.",
                                                                  Ressources.CSS_CLASS.ERROR_MSG));
                            break;
                        case TRANSFER_ERROR:
                            html.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
                                                                  "A target-side error occured while processing this request.",
                                                                  Ressources.CSS_CLASS.ERROR_MSG));
                            break;
                        case NO_ACCESS:
                            html.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
                                                                  "The requested survey transfer is not possible.<br>You need full access to the Q. installation on the target system and a possibly existing copy of the survey.",
                                                                  Ressources.CSS_CLASS.ERROR_MSG));
                            break;
                        default:
                            html.addLine(Ressources.renderElement(Ressources.DOM_ELEMENT.DIV,
                                                                  "Couldn't connect to server.",
                                                                  Ressources.CSS_CLASS.ERROR_MSG));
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
        RessourceAccess ra = access;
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
            writeStatusMessage(response, qname, "Title and state saved");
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
                                              ph.getTitle());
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
                // This local variable shadows the field. The deletion goes through the accessor
                // looked up by survey name, while the flag changes go through the field.
                RessourceAccess access = getResourceAccessByName(qname);
                access.deleteFile(qname);
                ra.setFlagOn(qname, active);
                // The success text is put first, followed by any per-interview failures collected
                // above.
                message = "Survey reset" + message;
            }
            writeStatusMessage(response, qname, message);
            return;
        }
    }
}
