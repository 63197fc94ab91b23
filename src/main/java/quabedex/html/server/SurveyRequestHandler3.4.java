package quabedex.html.server;

import static quabedex.base.Ressources.cssClassName;
import static quabedex.base.Ressources.cssClassNames;
import static quabedex.base.Ressources.renderElement;
import static quabedex.base.Ressources.renderElementWithId;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.usage.stats.UsageRecord;
import de.jalvivan.q.webcati.WebCatiHandler;
import java.io.File;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import javax.servlet.http.HttpServletRequest;
import quabedex.base.QuotaEntity;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.Ressources.DOM_ELEMENT;
import quabedex.base.Ressources.MSG_TYPE;
import quabedex.base.Ressources.PAGE;
import quabedex.base.ComputeParser;
import quabedex.base.SurveyInterview;
import quabedex.base.User;
import quabedex.base.LineBuffer;
import quabedex.base.Screen2;
import quabedex.base.json.model.Progress;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.QuestionnaireView;

// Admin pages that show server activity, survey overviews, quota management, user
// assignment and user configuration, together with the memory check used before interviews.
public final class SurveyRequestHandler3
{
	private static int[] codeTable;
	
	private Company company;
	private UsageRecord usageModel;
	private final Lock lock  = new ReentrantLock();
	private HashMap<String, Boolean> booleanSettings;
	private HashMap<String, Progress> progressByKey;
	private long lastUpdate;
	private SurveyRequestHandler handler;
	private WebCatiHandler webCatiService;
	
	private String binPath;
	private String docPath;
	private String modelPath;
	private String actionUrl;
	
	private int sessionTimeout = 10*60;
	private int cacheTimeout = 10*60;
	private int loadLimit = 80;
	
	private static String VENDOR_ID = "ACME";
	private static String dbUser="root";
	private QViewRegistry interviewRegistry;
	private RessourceAccess dataAccess;

	private static String escapeHtml(String s)
	{
		if (s==null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i=0; i<s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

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

    html.addLine("<a class='"+Ressources.cssClassName(Ressources.CSS_CLASS.CLICKABLE_AREA)+"'"+
                 " style='background-image:url(./css/qgui/icons/add_area.png);' "+
                 "href=\"javascript:GUI.browse('"+actionUrl+"?survey="+encodeParam(surveyName)+"&action=addquota');\">"+
                 "Add"+"</a>");    	
		html.addLine("<a class='"+Ressources.cssClassName(Ressources.CSS_CLASS.CLICKABLE_AREA)+"'"+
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
    		dataAccess.deleteEntry("GC freed "+garbage+"MB.");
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
				dataAccess.deleteEntry("Interview refused due to memory consumption. ["+url.toString()+"]");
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
		LineBuffer surveys = dataAccess.getAll(user);
		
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
			SurveyInterview questData = curView.getQuestionnaireData();
			int perc = 0;
			if (!CapiActionHandler.isNullOrEmpty(scrKey))
			{
				Screen2 scr = questData.getScreenMapAll().get(scrKey);
				String scrPos = scr.getPosition();
				perc = questData.getQDescription().getPosition(scrPos);
			}
			
			if (surveys.containsLine(curView.getKey()) )
			{
				html.addLine("    <tr>");
				html.addLine("      <td style=\"text-align:center;\"><input type=\"checkbox\" name=\"cb_interviews\" value=\""+escapeHtml(curView.getKey()+" "+curView.getTitle())+"\"></td>");
				html.addLine("      <td>"+nr+"</td>");
				html.addLine("      <td>"+escapeHtml(String.valueOf(curView.getOwner()))+"</td>");
				html.addLine("      <td>"+escapeHtml(String.valueOf(curView.getTitle()))+"</td>");
				html.addLine("      <td>"+escapeHtml(String.valueOf(curView.getKey()))+"</td>");
				html.addLine("      <td><div class='"+cssClassName(CSS_CLASS.PBAROUT)+"'><div class='"+cssClassName(CSS_CLASS.PBARIN)+"' style='width:"+perc+"%;'></div></div></td>");
				html.addLine("      <td>"+escapeHtml(scrKey)+"</td>");
				html.addLine("      <td>"+curView.getSavedData().toString()+"</td>");
				html.addLine("      <td>"+curView.getSessionData().toDisplayString()+"</td>");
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
		
		if (!dataAccess.hasEntry(surveyName))
		{
			html.addLine("  "+renderElement(DOM_ELEMENT.SPAN, "Survey is currently deactivated.", CSS_CLASS.TITLE_INFO));
		}
		
		LinkedList<String> stamps = dataAccess.listEntries(surveyName);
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
			dataAccess.setQuotaList(surveyName, allQuotas);
			// write again: 
			writeQuotaSection(out, user, surveyName);
		}
	}
	
	
	private void writeUserAssignment(PrintWriter out, String surveyName)
	{
		LineBuffer html = new LineBuffer();
		
		LinkedList<User> all = dataAccess.listDataRefs();
		LineBuffer currentAccess = dataAccess.loadFieldRaw(surveyName);
		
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
		
		LinkedList<User> all = dataAccess.listDataRefs();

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
	
}
