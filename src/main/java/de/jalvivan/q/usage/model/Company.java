/*
 * Keeps a company's usage data as a persistent entity: a list of QServer objects, each holding
 * surveys that hold cases, plus account mode, info, license start and free units. addCase merges
 * an incoming server, survey and case into that tree, reusing nodes already present. sendUsage
 * serializes the whole object and posts it over HTTP, and uploadUsage wraps that call with
 * follow-up steps through RessourceAccess. A server reply of true empties the server list, which
 * drops the reported counts from the next upload. The public methods that touch the list
 * synchronize on the instance.
 */
package de.jalvivan.q.usage.model;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import quabedex.base.RessourceAccess;

@Entity
public class Company implements Serializable {
	private static final long serialVersionUID = -390460925126956373L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;
	private String name;

	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "company")
	private List<QServer> server; 
	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "company")
	private List<Object> invoices;
	
	private String accMode, info;
	@Transient
	private final List<String> accModes = ACC_MODE.getNames();
	@Transient
	private final List<String> accStates = ACC_STATE.getNames();
	@Temporal(TemporalType.TIMESTAMP)
	private Date licenseBegin;
	
	private long freeUnits;
	
	/**
	 * JPA needs a no-argument constructor; this one delegates with an empty name.
	 */
	public Company() {
		this("");
	}

	/**
	 * The server list starts empty and accMode starts as NA, while id, invoices and licenseBegin
	 * keep their defaults.
	 */
	public Company(String n) {
	    name = n;
	    server = new ArrayList<>();
	    accMode = ACC_MODE.NA.name();
	    freeUnits = 0;
	    info = "";
	}
	
	public final synchronized void addCase(QServer srv, Survey co, QCase ca) {
		String surID = co.getName(), srvUrl = srv.getUrl();
		// Without a server URL or a survey name, the case is dropped with no error.
		if (srvUrl == null || srvUrl.isEmpty() || surID == null || surID.isEmpty())
			return;

		QServer qSrv = null;
		// Servers are matched by URL, so a stored server with the same URL is used in place of
		// srv, and srv is linked only when its URL is new.
		for (QServer testSrv: server) {
			if (testSrv.getUrl().equals(srvUrl)){
				qSrv = testSrv;
				break;
			}
		}
		if (qSrv == null) {
			qSrv = srv;
			srv.setCompany(this);
			server.add(qSrv);
		}

		// Surveys are matched by name inside the chosen server, and co is attached only when no
		// survey of that name exists yet.
		Survey qSur = qSrv.getSurvey(surID);
		if (qSur == null) {
			qSur = co;
			co.setServer(qSrv);
			qSrv.getSurveys().add(qSur);
		}

		List<QCase> qCaseL = qSur.getCases();
		int idx;
		// An equal case, per QCase.equals, is updated in place with its code, date and result, and
		// the method returns without touching the survey's start or state.
		if ((idx = qCaseL.indexOf(ca)) >= 0) {
			QCase cx = qCaseL.get(idx);
			cx.setCode(ca.getCode());
			cx.setDate(ca.getDate());
			cx.setResult(ca.getResult());
			return;
		}
		
		ca.setSurvey(qSur);
		qCaseL.add(ca);
		// A new case dated before the survey start moves the start back: a start on day 5 and a
		// case on day 2 give a start on day 2.
		if (qSur.getStart().after(ca.getDate()))
			qSur.setStart(ca.getDate());
		// Adding a new case moves a SETTLED survey back to OPEN.
		if (qSur.getState() == ACC_STATE.SETTLED)
			qSur.setState(ACC_STATE.OPEN);
	}
	
	/**
	 * Returns true whenever sendUsage does not give -1, including 0 when nothing was counted, and
	 * then passes url to ra.removeItem. On -1 the server list is cleared if ra reports a license
	 * for this company; otherwise a failure text goes to ra.deleteEntry.
	 */
	public final synchronized boolean uploadUsage(String url, RessourceAccess ra) {
		int cnt;
		if ((cnt = sendUsage(url))==-1) {
			if (ra.isLicensedFor(this)) 
				server.clear();
			else
				ra.deleteEntry("USG2FILE failed");
			return false;
		}
		else {
			ra.removeItem(url);
			return true;
		}
	}
		
	/**
	 * Returns -1 on any failure and 0 without connecting when the summed count is zero or less;
	 * otherwise it returns the sum. For example, servers counting 3 and 5 post and return 8,
	 * whether or not the reply was true.
	 */
	public final synchronized int sendUsage(String url) {
		int cntAll = 0;
		for (QServer qS: server) {
			cntAll += qS.getCount();
		}
		
		if (cntAll<=0)
			return 0;
		URL url_;
		try {
			// The action goes into the query string, so a base of base becomes
			// base?action=sendusage.
			url_ = new URL(String.format("%s?action=sendusage", url));
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return -1;
		}
		
		HttpURLConnection connection = null;
		ObjectOutputStream oos = null;
	    try {
	        connection =  (HttpURLConnection) url_.openConnection();
	        // Let's set up for sending some serializable Java object...
	        connection.setDoInput(true);
	        connection.setDoOutput( true );
	        connection.setRequestProperty( "Content-Type", "application/octet-stream" );
	        connection.setRequestMethod( "POST" );
	        connection.setUseCaches(false);
	        
	        // The request body is this Company in Java serialization, so the servers and their
	        // surveys travel with it; a non-serializable object in that graph throws and yields
	        // -1.
	        oos = new ObjectOutputStream(connection.getOutputStream());

	        // Serialize...
	        oos.writeObject(this);
	        oos.flush();
	        oos.close();
	    } catch (Exception e) {
	    	return -1;
	    }
	    finally {
	        try {
	            oos.close();
	        } catch (Exception ee) {
	        }
	    }

	    BufferedReader in = null;
	    String inputLine;
	    boolean ret = false;
	    try {
	        in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	        // Only the first reply line is read, and parseBoolean turns anything but true
	        // (ignoring case) into false. Only true clears the server list.
	        if ((inputLine = in.readLine()) != null) {
	        	ret = Boolean.parseBoolean(inputLine);
	        	if (ret)
	        		server.clear();
	        }
	    } catch (Exception ee) {
	    	ee.printStackTrace();
	    	return -1;
	    }
	    finally {
	        try {
	            in.close();
	        } catch (Exception ee) {
	        }
	    }
		return cntAll;
	}
	
	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Company))
			return false;
		Company other = (Company) obj;
		return name.equals(other.name);
	}
}
