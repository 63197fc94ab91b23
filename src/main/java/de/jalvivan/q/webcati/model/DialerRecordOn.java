/*
 * Reuses DialerPlaybackOn unchanged, with the same six fields, the background default and the same
 * check.
 */
package de.jalvivan.q.webcati.model;

public class DialerRecordOn extends DialerPlaybackOn {
	private static final long serialVersionUID = 3783245314372758605L;
	
	public DialerRecordOn(CatiSysVariables csv, String s) {
		super(csv, s);
	}	
}
