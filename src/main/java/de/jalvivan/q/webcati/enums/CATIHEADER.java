/*
 * Each constant carries a dotted key, such as cati.study, in its final value field. The _case
 * constant needs its underscore because case is a Java keyword.
 */
package de.jalvivan.q.webcati.enums;

public enum CATIHEADER {
	study("cati.study"),
	_case("cati.case"),
	cserv("cati.server.url"),
	customer("cati.customer"),
	terminal("cati.terminal"),
	user("cati.user"),
	aqmid("cati.aqmid"),
	queueid("cati.queueid"),
	userid("cati.userid"),;
	
	private final String value;
	
	private CATIHEADER(String cs) {
		value = cs;
	}
}
