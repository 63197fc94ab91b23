package quabedex.html.server;

import com.google.gson.Gson;
import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.usage.stats.UsageRecord;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.DataEntity;
import quabedex.base.QuotaEntity;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.Ressources.DOM_ELEMENT;
import quabedex.base.Ressources.MSG_TYPE;
import quabedex.base.Ressources.PAGE;
import quabedex.base.PreprocessorReader;
import quabedex.base.ComputeParser;
import quabedex.base.IdConfig;
import quabedex.base.SurveyInterview;
import quabedex.base.RessourceAccessImpl;
import quabedex.base.TextSource;
import quabedex.base.User;
import quabedex.base.NameTree;
import quabedex.base.LineBuffer;
import quabedex.base.ResourceWrapper;
import quabedex.base.datatransfer.android.adb.AdbConnector;
import quabedex.base.enums.LOCATION;
import quabedex.base.json.JSONCreator;
import quabedex.base.json.model.AndroidDevice;
import quabedex.base.json.model.Progress;
import quabedex.html.qview.EnabledQViewFactory;
import quabedex.html.qview.LineBufferWriter;
import quabedex.html.qview.QuestionnaireView;
import quabedex.html.qview.TemplateSections;

public final class SurveyServer
{
	private Company company;
	private UsageRecord usageModel;
	private final Lock lock = new ReentrantLock();
	private HashMap<String, Boolean> booleanSettings;
	private HashMap<String, Progress> progressByKey;

	private SurveyRequestHandler handler;
    private quabedex.base.Logger logger;
    private String docPath;
	private String documentRoot;
	private String actionUrl;
	private JSONCreator jsonCreator;

	private static String VENDOR_ID = "ACME";

	private boolean adminSecureOnly;

	private long demoStartTime;

	private File adbApp;

	private QViewRegistry interviewRegistry;

	private RessourceAccess resourceAccess;

	private ResourceWrapper dataManager;

	public final void writeAdbManager(PrintWriter out, String message)
	{
		LineBuffer adbPage = resourceAccess.loadField(null, "gui/adbmanager.html");
		AndroidDevice device = new AndroidDevice();

		try
		{
			device = AdbConnector.connect(adbApp).getDevice();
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
			String targetValue = request.getParameter(quota.getKey());
			String descValue = request.getParameter(quota.getKey()+"_qd_desc");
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

	public static User loginAndStore(String username, String password, String serverId, HttpServletRequest httpRequest, RessourceAccess resAccess)
	{
		User qlogin = null;

		//store authenticated login in session scope
		if(username != null && password != null && serverId != null)
		{
			qlogin = resAccess.createDataRef(username, password, serverId);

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
		scriptCheckReport.addLine("<h1>Script check ("+survey+")</h1>");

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

			pages = si.mainBlock.countScreens();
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
		scriptCheckReport.addLine("    <th><a class=\""+Ressources.cssClassName(CSS_CLASS.REFRESHABLE)+"\" onclick=\"GUI.browse('"+actionUrl+"?survey="+survey+"&action=checkskript2');\"></a></th>");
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
        switch (locationSwitchTable()[location.ordinal()])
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

        switch (locationSwitchTable()[location.ordinal()])
        {
            case 1:
                sendGtcFile(response);
            return;

            case 2:
                sendSurveyMessage(response, survey, warningMsg);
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
		testConfig.addLine("<h1>ID configuration ("+survey+")</h1>");

		if (saved)
		{
			testConfig.addLine("  "+Ressources.renderElement(DOM_ELEMENT.SPAN, "Configuration saved.", CSS_CLASS.TITLE_INFO));
		}

		testConfig.addLine("<form action=\""+actionUrl+"\" method=\"POST\" name=\"test\">");
		testConfig.addLine("  <input type=\"hidden\" name=\"action\" value=\"changeidstate\">");
		testConfig.addLine("  <input type=\"hidden\" name=\"survey\" value=\""+survey+"\">");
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
		testConfig.addLine("<a class=\""+Ressources.cssClassName(CSS_CLASS.CLICKABLE_AREA)+"\" style='background-image:url(./css/qgui/icons/keys.png);' href=\"javascript:GUI.browse('"+actionUrl+"?survey="+survey+"&action=showid');\">Manage</a>");
		testConfig.addLine("</div>");

		testConfig.writeTo(out);
	}

	public final void showMessage(String msg, PrintWriter out, PAGE mainPage, MSG_TYPE msgType)
	{
		String templateName; //the resource to load, null writes the message alone

		// the switch table maps each PAGE to its case number
		switch (pageSwitchTable()[mainPage.ordinal()])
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
		switch (msgTypeSwitchTable()[msgType.ordinal()])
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

}
