/*
 * Bundles a case's system values (case number, server, customer, study, terminal, user, queue, aqm
 * id) and address data. Getters expose six of them, and the dialer request classes copy theirs
 * from here, so a null getter makes those requests incomplete.
 */
package de.jalvivan.q.webcati.model;

import java.io.Serializable;
import java.util.Map;

public class CatiSysVariables implements Serializable {
	private static final long serialVersionUID = 4647508570924350360L;
	private String caseno,
		catiServ,
		customer,
		study,
		terminal,
		user,
		userId,
		queueId;
	private String aqmId;
	private Map<String, String> addressData;

	public final String getCatiServ() {
		return catiServ;
	}

	public final String getCustomer() {
		return customer;
	}

	public final String getStudy() {
		return study;
	}

	public final String getUserId() {
		return userId;
	}

	public final String getQueueId() {
		return queueId;
	}

	public final String getAqmId() {
		return aqmId;
	}

}
