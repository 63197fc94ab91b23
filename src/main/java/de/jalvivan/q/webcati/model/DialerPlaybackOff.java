/*
 * Carries the aqm, customer, study and queue ids copied from CatiSysVariables at construction, and
 * checks that all are present before use.
 */
package de.jalvivan.q.webcati.model;

import de.jalvivan.q.capi.CapiActionHandler;

import java.io.Serializable;

public class DialerPlaybackOff implements Serializable {
	private static final long serialVersionUID = 2856132043589367124L;
	protected String 
		aid,
		cid,
		sid,
		qid;
	
	public DialerPlaybackOff(CatiSysVariables csv) {
		aid = csv.getAqmId(); 
		cid = csv.getCustomer(); 
		sid = csv.getStudy();
		qid = csv.getQueueId();
	}
	
	/**
	 * True only when all four ids are neither null nor empty; a missing queue id alone makes it
	 * false.
	 */
	public final boolean isComplete() {
		return     !CapiActionHandler.isNullOrEmpty(aid) 
				&& !CapiActionHandler.isNullOrEmpty(cid) 
				&& !CapiActionHandler.isNullOrEmpty(sid) 
				&& !CapiActionHandler.isNullOrEmpty(qid);
	}
}
