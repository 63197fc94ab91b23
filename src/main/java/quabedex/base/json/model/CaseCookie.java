package quabedex.base.json.model;

import java.util.Date;

import javax.servlet.http.Cookie;

/**
 * 
 *
 * To describe a cookie set to hold IDs of a current case.
 */
public class CaseCookie {
	public String survey;
	public String respid;
	public long caseid;
	public long timestamp;
	public static final String NAME = "GESSQ_CASE_COOKIE";
	
	/**
	 * The timestamp is set to the creation time; fromCookie overwrites it with the stored value.
	 */
	public CaseCookie(String survey, String respid, long caseid) {
		this.survey = survey;
		this.respid = respid;
		this.caseid = caseid;
		this.timestamp = new Date().getTime();
	}
	
	/**
	 * Factory method to create a cookie instance from a Cookie
	 * @param c
	 */
	public static CaseCookie fromCookie(Cookie c) {
		//check right name
		if (!c.getName().equals(NAME))
			return null;
		
		//value
		String[] valPieces = c.getValue().split(" ");
		if (valPieces.length != 4) //split: survey respid caseid timestamp
			return null;
		String survey = valPieces[0];
		String respid = valPieces[1];
		long caseid, timestamp;
		try {
			caseid = Long.parseLong(valPieces[2]);
			timestamp = Long.parseLong(valPieces[3]);
		} catch (NumberFormatException ex) {
			return null;
		}
		
		//return new instance
		CaseCookie result = new CaseCookie(survey, respid, caseid);
		result.timestamp = timestamp;
		return result;
	}
	
	/**
	 * Returns a corresponding Cookie object to this instance
	 */
	public final Cookie toCookie() {
		// Value format is "survey respid caseid timestamp", separated by spaces, which is the
		// layout fromCookie splits. Example: "s1 r7 42 1700000000000".
		Cookie c = new Cookie(NAME, String.format("%s %s %d %d", survey, respid, caseid, timestamp));
		c.setSecure(false);
		c.setHttpOnly(true);
		// 24 * 3600 = 86400 seconds.
		c.setMaxAge(24 * 3600); //24 hours
		c.setPath("/");
		return c;
	}
	
	/**
	 * All four fields must match, including the timestamp. Null survey or respid throws here.
	 */
	@Override
	public boolean equals(Object o) {
		//checking to find out if another instance is 'the same'
		//this function does NOT provide the overloading for '=='
		if (!(o instanceof CaseCookie))
			return false;
		final CaseCookie that = (CaseCookie) o;
		if (this.timestamp != that.timestamp)
			return false;
		if (this.caseid != that.caseid)
			return false;
		if (!this.respid.equals(that.respid))
			return false;
		if (!this.survey.equals(that.survey))
			return false;
		
		return true;
	}
}
