/*
 * Connects a survey server to a remote CATI dialer service and answers JSON requests about quotas,
 * screens and interviews. The static helpers log in to the dialer by posting credentials to
 * CreateSession and keep the returned "gwc" cookie as a DataEntity. Later dialer calls (playback,
 * recording, prequota lookups) send that cookie back with each POST, with a 10 s connect and 20 s
 * read timeout. The instance side reads the action parameter, parses the request body into the
 * frame class that action needs, logs the caller in, and dispatches to one handler per action.
 * Each handler writes a ResponseFrame, using the shared resource access for quotas and surveys and
 * the server's open case views for screens.
 */
package de.jalvivan.q.webcati;

import com.google.gson.Gson;

import de.jalvivan.q.capi.CapiActionHandler;
import de.jalvivan.q.webcati.enums.WEBCATI_ACTION;
import de.jalvivan.q.webcati.model.CatiSysVariables;
import de.jalvivan.q.webcati.model.CreateCatiSession;
import de.jalvivan.q.webcati.model.DialerPlaybackOff;
import de.jalvivan.q.webcati.model.DialerPlaybackOn;
import de.jalvivan.q.webcati.model.DialerRecordOff;
import de.jalvivan.q.webcati.model.DialerRecordOn;
import de.jalvivan.q.webcati.model.Interview;
import de.jalvivan.q.webcati.model.PreQuota;
import de.jalvivan.q.webcati.model.PreQuotaCell;
import de.jalvivan.q.webcati.model.PreQuotaCellListRequest;
import de.jalvivan.q.webcati.model.PreQuotaListRequest;
import de.jalvivan.q.webcati.model.Quota;
import de.jalvivan.q.webcati.model.Screen;
import de.jalvivan.q.webcati.model.Survey;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.DataEntity;
import quabedex.base.QuotaEntity;
import quabedex.base.RessourceAccess;
import quabedex.base.BuildFlags;
import quabedex.base.SurveyState;
import quabedex.base.SurveyInterview;
import quabedex.base.User;
import quabedex.base.LineBuffer;
import quabedex.base.Screen2;
import quabedex.base.RequestParams;
import quabedex.base.EntityMap;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.model.RequestFrame;
import quabedex.base.json.model.ResponseFrame;
import quabedex.base.CheckResult;
import quabedex.html.qview.QuestionnaireView;
import quabedex.html.server.SurveyRequestHandler;
import quabedex.html.server.SurveyRequestHandler3;

/**
 * Instances hold the survey server and its resource access, while the static dialer helpers use
 * neither and work without an instance.
 */
public class WebCatiHandler {

	private SurveyRequestHandler3 server;
	/**
	 * Taken once from the server in the constructor and read by the quota and survey-list
	 * handlers; postEdit fetches its own copy from the server again.
	 */
	private RessourceAccess resourceAccess;

	/**
	 * Returns null without any network call when var is null or when any of server address, user,
	 * password or customer is null or empty. Only the server address comes from var; the three
	 * credentials are static settings of SurveyRequestHandler3.
	 */
	public static DataEntity createSession(CatiSysVariables var) {
		if (var==null) return null;
		
		String catiServ=var.getCatiServ();
		String catiUser=SurveyRequestHandler3.getCatiUser();
		String catiPw=SurveyRequestHandler3.getCatiPassword();
		String catiCustomer=SurveyRequestHandler3.getCatiCustomer();
		
		if (CapiActionHandler.isNullOrEmpty(catiServ)
		 || CapiActionHandler.isNullOrEmpty(catiUser)
		 || CapiActionHandler.isNullOrEmpty(catiPw)
		 || CapiActionHandler.isNullOrEmpty(catiCustomer)) {
			return null;
		}
		return requestSession(catiServ, catiCustomer, catiUser, catiPw);
	}
	
	/**
	 * Posts the credentials as JSON and scans the response headers for a Set-Cookie named gwc. For
	 * example, the header "gwc=abc123; Path=/" gives s="gwc=abc123", name "gwc" and value
	 * "abc123". The result is null on a malformed address, on an I/O failure, or when no gwc
	 * cookie arrives.
	 */
	private static DataEntity requestSession(String catiServ, String catiCustomer, String catiUser,
			String catiPw) {
		
		DataEntity res=null;
		URL url;
		try {
			url = new URL(catiServ+"/webcati/v1/normal/a/CreateSession");
		} catch(MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	
		HttpURLConnection connection = null;  
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			CreateCatiSession csess=new CreateCatiSession(catiCustomer, catiUser, catiPw);
			Gson g=new Gson();
			String gsonStr=g.toJson(csess);
			OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
			wr.write(gsonStr);
			wr.close();
			connection.connect();
			
			// Header index 0 of HttpURLConnection is the status line, whose key is null, so the
			// scan starts at 1 and ends at the first missing key; if several gwc cookies appear,
			// the last one wins.
			for (int i=1; ; i++) {
				String key=connection.getHeaderFieldKey(i);
				if (key==null) break;
				if (key.equals("Set-Cookie")) {
					String val=connection.getHeaderField(i);
					// Attributes after the first semicolon, such as path or expiry, are cut off; a
					// cookie with no attributes is used whole.
					int semi=val.indexOf(";");
					String s=semi<0 ? val : val.substring(0,semi);
					String name=s.substring(0,s.indexOf("="));
					if (name.equals("gwc")) {
						String value=s.substring(s.indexOf("=")+1,s.length());
						res=new DataEntity(name,value);
					}
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection!=null) {
				connection.disconnect();
			}
		}

		return res;
	}

	/**
	 * callid goes only into the DialerPlaybackOn body; stopping sends no call id.
	 */
	public static void startPlayback(DataEntity session, CatiSysVariables var, String callid) {
		sendPlayback(session, var, callid, true);
	}

	public static void stopPlayback(DataEntity session, CatiSysVariables var) {
		sendPlayback(session, var, null, false);
	}

	/**
	 * Builds both payloads but sends only the one chosen by start. Nothing is sent when session or
	 * var is null or the chosen payload reports itself incomplete. The _dc query value is the
	 * current time in milliseconds, so no two URLs repeat. Errors are printed and swallowed, so
	 * callers learn nothing about success.
	 */
	private static void sendPlayback(DataEntity session, CatiSysVariables var, String callid, boolean start) {
		if (session==null) return;
		if (var==null) return;

		DialerPlaybackOn dpon=new DialerPlaybackOn(var, callid);
		DialerPlaybackOff dpoff=new DialerPlaybackOff(var);
		if ((start && !dpon.isComplete()) ||	(!start && !dpoff.isComplete())) return;
		URL url;
		try {
			String type = start ? "DialerPlaybackOn" : "DialerPlaybackOff";
			url = new URL(var.getCatiServ()+"/webcati/v1/normal/a/"+type+"?_dc="+System.currentTimeMillis());
		} catch(MalformedURLException e) {
			e.printStackTrace();
			return;
		}
	
		HttpURLConnection connection = null;  
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			// Sends back the session cookie from createSession as name=value, which ties this call
			// to that dialer login.
			connection.setRequestProperty("Cookie", session.getName()+"="+session.getValue());

			connection.setDoOutput(true);
			Gson g=new Gson();
			String gsonStr=g.toJson(start ? dpon : dpoff);
			OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
			wr.write(gsonStr);
			wr.close();
			// The buffered request goes out when its answer is read; connect() alone only opens the connection.
			connection.getResponseCode();
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			if (connection!=null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * callid goes only into the DialerRecordOn body; stopping sends no call id.
	 */
	public static void startRecording(DataEntity session, CatiSysVariables var, String callid) {
		sendRecording(session, var, callid, true);
	}

	public static void stopRecording(DataEntity session, CatiSysVariables var) {
		sendRecording(session, var, null, false);
	}

	/**
	 * Same flow as sendPlayback, but with the DialerRecordOn and DialerRecordOff payloads and
	 * endpoints. It returns silently on null input, on an incomplete payload or on any I/O error.
	 */
	private static void sendRecording(DataEntity session, CatiSysVariables var, String callid, boolean start) {
		if (session==null) return;
		if (var==null) return;

		DialerRecordOn dpon=new DialerRecordOn(var, callid);
		DialerRecordOff dpoff=new DialerRecordOff(var);
		if ((start && !dpon.isComplete()) ||	(!start && !dpoff.isComplete())) return;
		URL url;
		try {
			String type = start ? "DialerRecordOn" : "DialerRecordOff";
			url = new URL(var.getCatiServ()+"/webcati/v1/normal/a/"+type+"?_dc="+System.currentTimeMillis());
		} catch(MalformedURLException e) {
			e.printStackTrace();
			return;
		}
	
		HttpURLConnection connection = null;  
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Cookie", session.getName()+"="+session.getValue());

			connection.setDoOutput(true);
			Gson g=new Gson();
			String gsonStr=g.toJson(start ? dpon : dpoff);
			OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
			wr.write(gsonStr);
			wr.close();
			// Reading the status code makes the buffered request actually go out, as in
			// sendPlayback; the body of the answer is never read.
			connection.getResponseCode();
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			if (connection!=null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Lists the prequotas of one study version and returns the id of the first whose name equals
	 * vquotaname. It returns null when the call fails, when success is not TRUE, or when no name
	 * matches. session is dereferenced for its cookie without a null check.
	 */
	private static String findPrequotaId(String catiServ, DataEntity session,	String studyid,	
			String versionnumber, String vquotaname) {
		
		String res=null;
		URL url;
		try {
			url = new URL(catiServ+"/webcati/v1/normal/a/studyPrequotaListRead?_dc="+System.currentTimeMillis());
		} catch(MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	
		HttpURLConnection connection = null;  
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Cookie", session.getName()+"="+session.getValue());
			connection.setDoOutput(true);
			Gson g=new Gson();
			String gsonStr=g.toJson(new PreQuotaListRequest(studyid, versionnumber));
			OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
			wr.write(gsonStr);
			wr.close();
			connection.connect();
			
			PrequotaListResponse resp;
			// Gson reads the response body straight into a PrequotaListResponse. Only an explicit
			// TRUE counts as success, so a missing flag is treated like a failure.
			if ((resp=(PrequotaListResponse) g.fromJson(new InputStreamReader(connection.getInputStream()), PrequotaListResponse.class))!=null
				&& Boolean.TRUE.equals(resp.getSuccess())) {
				
				for (PreQuota pq : resp.getData()) {
					if (pq.getName().equals(vquotaname)) {
						res=pq.getId();
						break;
					}
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection!=null) {
				connection.disconnect();
			}
		}
		
		return res;
	}

	/**
	 * Makes two round trips: first the prequota id is resolved by name, then the cells of that
	 * prequota are listed and the first cell whose value equals vquotaid is returned. For example,
	 * name "region" resolving to id 7 leads to a cell request for prequota 7, and vquotaid "3"
	 * then picks the cell with value "3". It returns null on a malformed address, on an I/O error
	 * or when no cell matches.
	 */
	public static PreQuotaCell findPrequotaCell(String catiServ, DataEntity session, String vquotaname, String vquotaid, String studyid, String versionnumber) {
		String prequotaid=findPrequotaId(catiServ, session, studyid, versionnumber, vquotaname);
	
		URL url;
		try {
			url = new URL(catiServ+"/webcati/v1/normal/a/studyPrequotaCellListRead?_dc="+System.currentTimeMillis());
		} catch(MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	
		HttpURLConnection connection = null;  
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Cookie", session.getName()+"="+session.getValue());
			connection.setDoOutput(true);
			Gson g=new Gson();
			String gsonStr=g.toJson(new PreQuotaCellListRequest(studyid, versionnumber, prequotaid));
			OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
			wr.write(gsonStr);
			wr.close();
			connection.connect();
			
			PreQuotaCell res=null;
			PrequotaCellListResponse resp;
			// The same success rule as in findPrequotaId applies: a null response or a success
			// flag other than TRUE yields null.
			if ((resp=(PrequotaCellListResponse) g.fromJson(new InputStreamReader(connection.getInputStream()), PrequotaCellListResponse.class))!=null
				&& Boolean.TRUE.equals(resp.getSuccess())) {
				
				for (PreQuotaCell pq : resp.getData()) {
					if (pq.getValue().equals(vquotaid)) {
						res=pq;
						break;
					}
				}
			}
			return res;
		} catch(IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection!=null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Caches the server's resource access at construction, so server must not be null.
	 */
	public WebCatiHandler(SurveyRequestHandler3 server) {
		this.server=server;
		resourceAccess=server.getResourceAccess();
	}

	/**
	 * Picks the frame subclass from the action, which is what makes the casts in handle valid. Any
	 * exception, including a body Gson cannot parse, is printed and yields null, and handle
	 * answers that with Bad request.
	 */
	private static RequestFrame parseRequestFrame(HttpServletRequest request, WEBCATI_ACTION action) {
		RequestFrame requestFrame=null;
		try {
			switch (action) {
			case auth:
				requestFrame=new Gson().fromJson(request.getReader(), RequestFrame.class);
				break;
			case changequota:
				requestFrame=new Gson().fromJson(request.getReader(), ChangeQuotaRequestFrame.class);
				break;
			case getcurrentinterviews:
				requestFrame=new Gson().fromJson(request.getReader(), RequestFrame.class);
				break;
			case getquota:
				requestFrame=new Gson().fromJson(request.getReader(), GetQuotaRequestFrame.class);
				break;
			case getscreenlist:
				requestFrame=new Gson().fromJson(request.getReader(), GetScreenlistRequestFrame.class);
				break;
			case getscreen:
				requestFrame=new Gson().fromJson(request.getReader(), GetScreenRequestFrame.class);
				// Gson returns null for an empty body, and only then can getscreen fall back to
				// the survey, caseid and screen query parameters. All three must be non-empty,
				// otherwise the frame stays null.
				if (requestFrame==null) {
					String survey=request.getParameter("survey");
					String caseid=request.getParameter("caseid");
					String screen=request.getParameter("screen");
					if (!(CapiActionHandler.isNullOrEmpty(survey) || CapiActionHandler.isNullOrEmpty(caseid) || CapiActionHandler.isNullOrEmpty(screen))) {
						// survey goes in through the constructor, while screen and caseid are set
						// afterwards.
						requestFrame=new GetScreenRequestFrame(null, null, null, survey);
						((GetScreenRequestFrame)requestFrame).setScreen(screen);
						((GetScreenRequestFrame)requestFrame).setCaseid(caseid);
					}
				}
				break;
			case getsurveylist:
				requestFrame=new Gson().fromJson(request.getReader(), RequestFrame.class);
				break;
			case postedit:
				// A parse failure is swallowed here and an empty frame stands in, because postEdit
				// reads all its data from request parameters rather than from the frame.
				try {
					requestFrame=new Gson().fromJson(request.getReader(), RequestFrame.class);
				} catch (Exception e) {};
				if (requestFrame==null) {
					requestFrame=new RequestFrame(null, null, null);
				}
				break;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return requestFrame;
	}

	
	/**
	 * The action parameter is lower-cased before enum lookup, so "GetQuota" and "getquota" match
	 * the same constant. A missing parameter throws on toLowerCase and also ends in Bad request.
	 */
	public void handle(HttpServletRequest request, HttpServletResponse response, User user) {
		WEBCATI_ACTION action;
		String actionString=request.getParameter("action");
		try {
			action=WEBCATI_ACTION.valueOf(actionString.toLowerCase());
		} catch(Exception e) {
			SurveyRequestHandler.writeJson(response,new ResponseFrame("Bad request."));
			return;
		}
		RequestFrame requestFrame=parseRequestFrame(request, action);
		if (requestFrame==null) {
			SurveyRequestHandler.writeJson(response,new ResponseFrame("Bad request."));
			return;
		}
		
		//Login
		String company=requestFrame.getCompany();
		String name=requestFrame.getName();
		String password=requestFrame.getPassword();
		// Credentials carried in the frame are tried first; if they give no user, the user passed
		// in by the caller is used instead.
		User u=SurveyRequestHandler3.loginAndStore(company, name, password, request, resourceAccess);
		if (u==null) {
			u=user;
		}
		// Only a user for which isFull is true may run any action, including auth.
		if (u!=null && u.isFull()) {
			switch (action) {
			case auth:
				SurveyRequestHandler.writeJson(response, new ResponseFrame(true));
				break;
			case changequota:
				changeQuota(response, (ChangeQuotaRequestFrame) requestFrame);
				break;
			case getcurrentinterviews:
				getCurrentInterviews(response);
				break;
			case getquota:
				getQuota(response, (GetQuotaRequestFrame) requestFrame);
				break;
			case getscreen:
				getScreen(request, response, (GetScreenRequestFrame) requestFrame);
				break;
			case getscreenlist:
				getScreenList(request, response, (GetScreenlistRequestFrame) requestFrame);
				break;
			case getsurveylist:
				getSurveyList(response);
				break;
			case postedit:
				postEdit(request, response);
				break;
			default:
				// Reached only by enum constants that have no case above.
				SurveyRequestHandler.writeJson(response, new ResponseFrame("Bad request."));
				break;
			}
		} else {
			SurveyRequestHandler.writeJson(response,new ResponseFrame("Your transaction was cancelled because of an invalid login."));
			return;			
		}
	}

	/**
	 * Changes only quotas that exist in the survey and whose requested target differs from the
	 * stored one. Each stored name is looked up with indexOf on a Quota built from that name, so
	 * matching depends on Quota.equals; requested names unknown to the survey are ignored. For
	 * example, stored 50 and requested 60 sets 60 and records the change, while requested 50 is
	 * skipped. The response lists only the changed quotas.
	 */
	public void changeQuota(HttpServletResponse response, ChangeQuotaRequestFrame requestFrame) {
		String survey=requestFrame.getSurvey();
		if (CapiActionHandler.isNullOrEmpty(survey)) {
			SurveyRequestHandler.writeJson(response,new ResponseFrame("Transaction failed!"));
			return;
		}

		Map<String, QuotaEntity> quotaMap=new HashMap<>();
		
		//Alle vorhandenen Quoten einlesen
		LinkedList<QuotaEntity> quotaList=resourceAccess.listAllQuotas(survey);
		
		for (QuotaEntity quotaEntity : quotaList) {
			int idx=requestFrame.getData().indexOf(new Quota(quotaEntity.getName()));
			if (idx>=0) {
				int target=requestFrame.getData().get(idx).getTarget();
				if (target!=quotaEntity.target) {
					// Mutates the entity returned by listAllQuotas in place; the change only
					// persists through setQuotaMap below.
					quotaEntity.target=target;
					quotaMap.put(quotaEntity.name, quotaEntity);
				}
			}
		}
		
		//Quoten geändert?
		if (quotaMap.size()>0) {
			// All changes are written back in one call, and the write is skipped when nothing
			// changed.
			resourceAccess.setQuotaMap(survey, quotaMap);
		}
		
		SurveyRequestHandler.writeJson(response, new ResponseFrame(quotaMap.values()));
	}
	
	/**
	 * Filters the survey's quotas by state and search term, then returns one page together with
	 * the count of all matches before paging.
	 */
	public void getQuota(HttpServletResponse response, GetQuotaRequestFrame requestFrame) {
		String survey=requestFrame.getSurvey();
		String searchTerm=requestFrame.getQuery();
		String state=requestFrame.getState();
		Integer limit=requestFrame.getLimit();
		Integer page=requestFrame.getPage();

		boolean belowTarget=false;
		boolean aboveTarget=false;
		// "open" keeps quotas still below target and "closed" keeps those that are not. Any other
		// value, or null, applies no state filter.
		if (state!=null) {
			belowTarget=state.equals("open");
			aboveTarget=state.equals("closed");
		}
		
		if (CapiActionHandler.isNullOrEmpty(survey) || page==null || limit==null || page<=0 || limit<=0) {
			SurveyRequestHandler.writeJson(response,new ResponseFrame("Transaction failed!"));
			return;
		}

		//Alle vorhandenen Quoten einlesen
		LinkedList<QuotaEntity> quotaList=resourceAccess.listAllQuotas(survey);
		
		List<QuotaEntity> lq=new LinkedList<>();
		for (QuotaEntity quotaEntity : quotaList) {
			boolean erase=false;
			if (belowTarget && !quotaEntity.isBelowTarget()) {
				erase=true;
			}
			if (aboveTarget && quotaEntity.isBelowTarget()) {
				erase=true;
			}
			// The term is searched in the name joined directly to the description. For example,
			// name "age" with description "Under30" gives "ageunder30", which the term "eunder"
			// also matches across the join.
			if (searchTerm!=null) {
				String needle=searchTerm.toLowerCase();
				String hay=quotaEntity.name;
				if (quotaEntity.desc!=null) {
					hay+=quotaEntity.desc;
				}
				//We need the search to be insensitive with respect to upper case
				hay=hay.toLowerCase();
				if (!hay.contains(needle)) {
					erase=true;
				}
			}
			if (!erase) {
				lq.add(quotaEntity);
			}
		}
		
		int total=lq.size();
		
		// Pages start at 1. With 23 matches and limit 10, page 3 gives is=20 and ie=23, so three
		// items are returned, while page 4 gives is=30>23 and an empty list. total stays 23 in
		// both cases.
		if (limit>0) {
			int is=(page-1)*limit;
			int ie=page*limit > lq.size() ? lq.size() : page*limit;
			if (is>ie) {
				lq.clear();
			} else {
				lq=lq.subList(is, ie);
			}
		}
		
		ResponseFrame resp=new ResponseFrame(lq);
		resp.setTotal(total);
		SurveyRequestHandler.writeJson(response,resp);
	}

	/**
	 * Survey names come from loadValue called with a new user raised by makeFull, so the list does
	 * not depend on who logged in. A title is set only for a non-empty label, and active reflects
	 * hasEntry for that name.
	 */
	public void getSurveyList(HttpServletResponse response) {
		List<Survey> surveys=new LinkedList<>();
		User c=new User();
		c.makeFull();
		
		LineBuffer lb=resourceAccess.loadValue(c);
		for (String name : lb.toArray()) {
			Survey s=new Survey(name);
			String label=resourceAccess.getLabel(name);
			if (label.length()>0) {
				s.setTitle(label);
			}
			boolean active=resourceAccess.hasEntry(name);
			s.setActive(active);
			surveys.add(s);
		}
		
		SurveyRequestHandler.writeJson(response, new ResponseFrame(surveys));
	}

	/**
	 * Opens the case through the server, and on failure returns the first message the server
	 * reported. Otherwise it renders the named screen of the interview with no earlier check
	 * result.
	 */
	public void getScreen(HttpServletRequest request, HttpServletResponse response, GetScreenRequestFrame requestFrame) {
		List<String> message=new LinkedList<>();
		QuestionnaireView view=server.openCase(request, requestFrame.getSurvey(), requestFrame.getCaseid(), message);
		if (view==null) {
			String m=message.get(0);
			SurveyRequestHandler.writeJson(response, new ResponseFrame(m));
			return;
		}

		SurveyInterview runtime=view.getRuntime();
		Screen2 s=runtime.getScreen(requestFrame.getScreen());
		renderScreen(response, s, null);
	}

	/**
	 * Renders straight into the response writer with reason postedit, so the answer is screen
	 * markup rather than JSON. If any step throws, a JSON error frame is written instead.
	 */
	private static void renderScreen(HttpServletResponse response, Screen2 s, CheckResult oldIo) {
		try {
			s.finish();
			s.render(response.getWriter(), oldIo, SCREENRENDERREASON.postedit, null);
		} catch (Exception e) {
			SurveyRequestHandler.writeJson(response,new ResponseFrame("Unexpected exception."));
			return;
		}
	}

	/**
	 * Walks the main block's screens in map order. The visited and tagged filters apply only when
	 * their flag is TRUE, and a screen must pass every filter that is requested.
	 */
	public void getScreenList(HttpServletRequest request, HttpServletResponse response, GetScreenlistRequestFrame requestFrame) {
		List<String> message=new LinkedList<>();
		QuestionnaireView view=server.openCase(request, requestFrame.getSurvey(), requestFrame.getCaseid(), message);
		if (view==null) {
			String m=message.get(0);
			SurveyRequestHandler.writeJson(response, new ResponseFrame(m));
			return;
		}

		List<Screen> l=new LinkedList<>();
		SurveyInterview runtime=view.getRuntime();
		LinkedHashMap<String,Screen2> mainFlowScreens=runtime.mainBlock.getQuestions();
		for (Screen2 screen : mainFlowScreens.values()) {
			boolean show=true;
			if (Boolean.TRUE.equals(requestFrame.getVisited()) && !screen.wasVisited()) {
				show=false;
			}
			if (Boolean.TRUE.equals(requestFrame.getTagged()) && !screen.isTagged()) {
				show=false;
			}
			if (show) {
				l.add(new Screen(screen.getName(),screen.getQuestionText()));
			}
		}
		
		SurveyRequestHandler.writeJson(response,new ResponseFrame(l));
	}

	/**
	 * Builds one Interview for every view in the server's registry, with no survey or user filter.
	 */
	public void getCurrentInterviews(HttpServletResponse response) {
		List<Interview> l=new LinkedList<>();
		LinkedList<QuestionnaireView> views=server.getQviewRegistry().getAll();
		for (QuestionnaireView v : views) {
			l.add(new Interview(v));
		}
		
		SurveyRequestHandler.writeJson(response, new ResponseFrame(l));
	}

	/**
	 * Applies a form post to one screen of an existing case, checks that screen's assertions and,
	 * when they pass, stores the case state. The case id comes from parameter lfd and the screen
	 * name from the first qname value, and every answer goes through writeResponse.
	 */
	public void postEdit(HttpServletRequest request, HttpServletResponse response) {
		RequestParams p=new RequestParams(request);
		EntityMap map=new EntityMap(p);
		String caseid=request.getParameter("lfd");
		String survey=request.getParameter("survey");
		String screenName=map.firstValue("qname");
		
		if (CapiActionHandler.isNullOrEmpty(caseid) || CapiActionHandler.isNullOrEmpty(survey) || CapiActionHandler.isNullOrEmpty(screenName)) {
			writeResponse(response,new ResponseFrame("Bad request."));
			return;
		}

		List<String> message=new LinkedList<>();
		QuestionnaireView view=server.openCase(request, survey, caseid, message);
		if (view==null) {
			String m=message.get(0);
			writeResponse(response, new ResponseFrame(m));
			return;
		}

		SurveyInterview runtime=view.getRuntime();
		Screen2 screen=runtime.getScreen(screenName);

		//Werte reintragen
		screen.getContent().updateIfChanged(map, runtime, true);
		// The assertions are evaluated on the values just entered, and the result decides between
		// re-rendering and saving.
		CheckResult ftp=screen.getRenderer().evaluateAsserts();
		ftp.dirty=false;

		//auf die ursprüngliche Seite springen
		if (!ftp.enabled) {
			// On failed assertions the same screen is rendered again with this check result, and
			// nothing is stored.
			renderScreen(response, screen, ftp);
			return;
		}

		//aktuellen Status der Umfrage speichern
		RessourceAccess ra=server.getResourceAccess();
        // The state is built from the stored record of this case and respondent, and the
        // clock-derived variables are removed from it before validation.
        SurveyState ss=view.createState(ra.importRecord(survey,view.getRespId(),caseid,false));
        ss.removeVariable("_finishtime");
        ss.removeVariable("_finishdate");
        ss.removeVariable("_currenttime");
        ss.removeVariable("_currentdate");
        ss.removeVariable("_currentmillis");
        //stamp record
        ss.setSaveDate(view.getResumeKey());
        // The return value is not checked, so success is reported whenever the assertions passed.
        ra.isSurveyValid(ss);
	
		//Response
		ResponseFrame rf=new ResponseFrame(true);
		writeResponse(response, rf);
	}
	
	/**
	 * In HTML builds the JSON is embedded in a page whose script assigns it to webcatiresponse;
	 * otherwise the frame is written as plain JSON.
	 */
	private static void writeResponse(HttpServletResponse response, ResponseFrame rf) {
		if (BuildFlags.isHtmlBuild()) {
			/*
			 * Resultat wird in HTML gekapselt
			 */
			StringBuilder s=new StringBuilder();
	    	s.append("<!DOCTYPE html>");
	    	s.append("<html>");
	    	s.append("  <body>");
	    	s.append("    <script type='text/javascript'>");
	    	String g=new Gson().toJson(rf);
	    	s.append("      webcatiresponse = "+g+";");
	    	s.append("    </script>");
	    	s.append("  </body>");
	    	s.append("</html>");
	    	SurveyRequestHandler.writeText(response, (Object) s.toString());
	    	
		} else {
			SurveyRequestHandler.writeJson(response,rf);
		}
	}
}
