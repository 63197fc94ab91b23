/*
 * Holds the aqm, customer, study, queue and user ids copied from CatiSysVariables, plus a
 * caller-given source, with background defaulting to false.
 */
package de.jalvivan.q.webcati.model;

import de.jalvivan.q.capi.CapiActionHandler;

import java.io.Serializable;

public class DialerPlaybackOn implements Serializable {
	private static final long serialVersionUID = 2856132043589367124L;
	protected String aqmID,  customerID,  queueID,  source,  studyID,  userID;
	protected Boolean background = false;
	
	public DialerPlaybackOn(CatiSysVariables csv, String s) {
		aqmID = csv.getAqmId(); 
		customerID = csv.getCustomer(); 
		studyID = csv.getStudy();
		queueID = csv.getQueueId();
		userID = csv.getUserId();
		source = s;
	}
	
	/**
	 * True only when all six strings, source included, are neither null nor empty; background is
	 * not checked.
	 */
	public final boolean isComplete() {
		return     !CapiActionHandler.isNullOrEmpty(aqmID) 
				&& !CapiActionHandler.isNullOrEmpty(customerID) 
				&& !CapiActionHandler.isNullOrEmpty(studyID) 
				&& !CapiActionHandler.isNullOrEmpty(queueID) 
				&& !CapiActionHandler.isNullOrEmpty(userID) 
				&& !CapiActionHandler.isNullOrEmpty(source);
	}
}
