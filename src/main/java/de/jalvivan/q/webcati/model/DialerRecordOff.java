/*
 * Reuses DialerPlaybackOff unchanged, with the same four ids and the same completeness check.
 */
package de.jalvivan.q.webcati.model;

public class DialerRecordOff extends DialerPlaybackOff {
	private static final long serialVersionUID = -293114234561053906L;

	public DialerRecordOff(CatiSysVariables csv) {
		super(csv);
	}

}
