/*
 * Answers JSON requests for the action named in the "action" parameter: getsurveylist returns all
 * surveys with title and active flag, getidstates returns the stored state of each asked id.
 * handleRequest maps the parameter to MAILDISPATCHER_ACTION and parses the body with Gson into a
 * frame type chosen by the action. It then logs in with the frame's company, name and password,
 * falls back to the given session user, and requires a full user before dispatching. Each failure
 * ends with a ResponseFrame carrying an error text.
 */
package de.jalvivan.q.maildispatcher;

import com.google.gson.Gson;

import de.jalvivan.q.webcati.model.Survey;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.LineBuffer;
import quabedex.base.RessourceAccess;
import quabedex.base.User;
import quabedex.base.enums.IDSTATE;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.RequestFrame;
import quabedex.base.json.model.ResponseFrame;
import quabedex.html.server.SurveyRequestHandler;
import quabedex.html.server.SurveyRequestHandler3;

public final class MailDispatcherHandler {

	private SurveyRequestHandler3 server;
	private RessourceAccess resourceAccess;

	public MailDispatcherHandler(final SurveyRequestHandler3 server) {
		this.server = server;
		this.resourceAccess = server.getResourceAccess();
	}
	
	/**
	 * Returns null for actions without a frame type and when reading or parsing throws;
	 * handleRequest answers both with "Bad request.".
	 */
	private static RequestFrame parseRequest(HttpServletRequest request, MAILDISPATCHER_ACTION action) {
		RequestFrame rf = null;

		try {
			switch(action) {
			case getidstates:
				rf = new Gson().fromJson(request.getReader(), GetIdStatesRequestFrame.class);
				break;
			case getsurveylist:
				rf = new Gson().fromJson(request.getReader(), RequestFrame.class);
				break;
			default:
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return rf;
	}

	public final void handleRequest(HttpServletRequest request, HttpServletResponse response, User user) {
		String value = request.getParameter("action");
		MAILDISPATCHER_ACTION action;
		try {
			// A missing parameter makes toLowerCase throw and an unknown name makes valueOf throw;
			// both answer "Bad request.". Lower-casing lets "GetIdStates" match getidstates.
			action = MAILDISPATCHER_ACTION.valueOf(value.toLowerCase());
		} catch(Exception e) {
			SurveyRequestHandler.writeJson(response, new ResponseFrame("Bad request."));
			return;
		}
		
		RequestFrame rf = parseRequest(request, action);
		if(rf == null) {
			SurveyRequestHandler.writeJson(response, new ResponseFrame("Bad request."));
			return;
		}

		// fall back to the session user if the frame carries no valid login
		User loggedIn = SurveyRequestHandler3.loginAndStore(rf.getCompany(), rf.getName(), rf.getPassword(), request, resourceAccess);
		if(loggedIn == null)
			loggedIn = user;

		// Whichever user is chosen, it must be full; a session user that is not full is refused
		// too.
		if(loggedIn == null || !loggedIn.isFull()) {
			SurveyRequestHandler.writeJson(response, new ResponseFrame("Your transaction was cancelled because of an invalid login."));
			return;
		}

		switch(action) {
		case getsurveylist:
			sendSurveyList(response);
			break;
		case getidstates:
			// The cast holds because parseRequest built a GetIdStatesRequestFrame for this action.
			sendIdStates(response, (GetIdStatesRequestFrame) rf);
			break;
		default:
			SurveyRequestHandler.writeJson(response, new ResponseFrame("Bad request."));
			break;
		}
	}


	/**
	 * Lists the survey's ids through the RessourceAccess for that survey name, indexes them by id
	 * and returns id to state only for asked ids that exist. Unknown ids are left out, a repeated
	 * asked id appears once, and if listIds repeats an id the later entry wins.
	 */
	private void sendIdStates(HttpServletResponse response, GetIdStatesRequestFrame rf) {
		String survey = rf.getSurvey();
		Map<String, IDSTATE> res = new HashMap<>();
		Map<String, IDEntry> idTable = new HashMap<>();
		RessourceAccess ra = server.getResourceAccessByName(survey);
		List<IDEntry> entries = ra.listIds(survey, false);
		
		for(IDEntry e : entries)
			idTable.put(e.id, e);
		for(String id : rf.getIds())
			if(idTable.containsKey(id))
				res.put(id, idTable.get(id).state);
		
		SurveyRequestHandler.writeJson(response, new ResponseFrame(res));
	}

	/**
	 * Loads the survey names through a new User made full and turns each line into a Survey. The
	 * label becomes the title only when it is non-empty, and the survey is active when hasEntry is
	 * true for its name.
	 */
	private void sendSurveyList(HttpServletResponse response) {
		LineBuffer lb;
		List<Survey> surveys = new LinkedList<>();
		User u = new User();

		u.makeFull();
		lb = resourceAccess.loadValue(u);
		Survey survey;
		for(String s : lb.toArray()) {
			survey = new Survey(s);
			String label = resourceAccess.getLabel(s);
			if(label.length() > 0)
				survey.setTitle(label);
			survey.setActive(resourceAccess.hasEntry(s));
			surveys.add(survey);
		}

		SurveyRequestHandler.writeJson(response, new ResponseFrame(surveys));
	}
}
